/*
 * For each screen, show builds a ServiceHost, launches the activity and pumps its services. It
 * then lays out the window's decor view at its current size, prints the rows, the now-playing line
 * and the visible controls, and draws the view into a PNG named after the screen class. The host
 * is stopped last, so the next screen starts with fresh services and a fresh broadcast manager.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: launches each audio screen, lets the services
 * it starts run, prints what the screen shows and saves a screenshot in target/screens/. It asserts
 * nothing, so the plain test run leaves it out: run it with `mvn -B test -Dtest=StartScreens`
 * (one screen: -Dtest=StartScreens#audio609906).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens
{
	@Test
	public void audio609891() throws Exception
	{
		show(Audio609891.class);
	}

	@Test
	public void audio609906() throws Exception
	{
		show(Audio609906.class);
	}

	@Test
	public void audio609913() throws Exception
	{
		show(Audio609913.class);
	}

	private static void show(Class<? extends Activity> screen) throws Exception
	{
		// Built before the activity, so the service binders are registered when the screen binds.
		ServiceHost host = new ServiceHost();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		host.pump();
		View root = activity.getWindow().getDecorView();
		// Forces a layout pass at the window's current size, so the rows exist to be read and the
		// drawing below has content.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());

		StringBuilder text = new StringBuilder("\n== " + screen.getSimpleName() + ": " + activity.getTitle() + "\n");
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the list has laid out are printed, so tracks beyond the visible area are left
		// out.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// An activated row is marked with " > ".
			text.append(row.isActivated() ? " > " : "   ").append(textOf(row, R.id.track_name)).append(" | ").append(textOf(row, R.id.track_description)).append('\n');
		}
		text.append("Now: ").append(textOf(root, R.id.track_title)).append("  ").append(textOf(root, R.id.time_current)).append(" / ").append(textOf(root, R.id.time_total)).append("\nControls:");
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat})
		{
			View control = root.findViewById(id);
			// Controls are listed by content description, and hidden ones are skipped.
			if (control.getVisibility() == View.VISIBLE)
			{
				text.append(" [").append(control.getContentDescription()).append(']');
			}
		}
		System.out.println(text);

		File folder = new File("target/screens");
		folder.mkdirs();
		// The bitmap has the root view's size, so the PNG matches the laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(folder, screen.getSimpleName() + ".png")))
		{
			// PNG is lossless, so the quality value has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.stop();
	}

	private static CharSequence textOf(View parent, int id)
	{
		TextView view = parent.findViewById(id);
		// A missing view prints as an empty string instead of failing the whole summary.
		return view != null ? view.getText() : "";
	}
}
