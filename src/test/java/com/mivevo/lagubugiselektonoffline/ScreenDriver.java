/*
 * Pairs an ActivityController for one screen class with a single ServiceHost. Every action (open,
 * close, click, tap, context or options menu pick) ends with host.pump(), so the service starts
 * and broadcasts it caused have run before the test reads any view. The screen class is fixed at
 * construction, but tests may replace controller and activity to show another screen on the same
 * host.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives an audio screen as a user would, with the services it starts run by ServiceHost.
 */
class ScreenDriver
{
	/**
	 * One host for the driver's whole life, so the long-lived services and their state outlive
	 * close and open.
	 */
	final ServiceHost host = new ServiceHost();
	final Class<? extends Audio609891> screen;
	ActivityController<? extends Audio609891> controller;
	Audio609891 activity;

	ScreenDriver(Class<? extends Audio609891> screen) throws Exception
	{
		this.screen = screen;
		open();
	}

	void open() throws Exception
	{
		// setup takes the activity through create, start and resume and makes it visible. The pump
		// then runs the service starts that this caused.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		host.pump();
	}

	void close() throws Exception
	{
		// Tears the activity down in lifecycle order, then runs whatever the teardown started.
		controller.pause().stop().destroy();
		host.pump();
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	View row(int index)
	{
		// Only rows the layout manager currently holds are found; any other index gives null, and
		// tap or contextItem on it throws.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
	}

	void click(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		host.pump();
	}

	void tap(int index) throws Exception
	{
		row(index).performClick();
		host.pump();
	}

	/**
	 * Long-presses a row and picks the context menu entry of the group.
	 */
	void contextItem(int index, int group) throws Exception
	{
		// Builds the menu that a long press would show, straight from the row, without the
		// gesture.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				host.pump();
				return;
			}
		}
		// No entry in that group ends the test with a failure instead of silently doing nothing.
		throw new AssertionError("no context menu entry of group " + group);
	}

	Menu optionsMenu()
	{
		// A fresh menu on every call, created and then prepared, so its items reflect the screen's
		// current state.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void menu(int id) throws Exception
	{
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		host.pump();
	}

	String sharedText()
	{
		// Takes the next started activity from the shadow's queue, so each call consumes one
		// start, and that start must be a send.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * A field of the dialog on top, or null when it has none.
	 */
	TextView dialogField(int id)
	{
		// The lookup is made on the most recently shown dialog, even if it has since been
		// dismissed.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}
}
