/*
 * Gives every screen one creation sequence. Subclasses supply the content view and the flags that
 * decide whether the action bar shows, whether it offers Up, and who colours the status bar.
 * onPostCreate then passes the primary colour to onToolbarSwatchReady and posts onDelayedAdLoad to
 * run after the first layout pass. Up is handled in onOptionsItemSelected: NavigationHelper
 * resolves the first parent class name that loads, that screen is started above the back stack,
 * and this one is finished.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the content view hook, the action bar (title, Up to a parent
 * screen) and its colours, and the hooks for analytics names and the delayed banner load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Finds which of a screen's parent screens can be reached.
	 */
	public static class NavigationHelper
	{
		/**
		 * True when a parent screen of the activity is a class of this app. The style names the
		 * navigation style of the app ("material": Up in the action bar).
		 */
		public boolean isParentReachable(AndromoActivity activity, String style)
		{
			// Reachable means that at least one listed name loads as a class; getParentClass does
			// the search.
			return getParentClass(activity) != null;
		}

		/**
		 * Returns the first name, in array order, that loads, so the order of
		 * getParentClassNamesArray sets the priority. It returns null when no name loads or the
		 * array is empty.
		 */
		Class<?> getParentClass(AndromoActivity activity)
		{
			for (String className : activity.getParentClassNamesArray())
			{
				try
				{
					return Class.forName(className);
				}
				catch (ClassNotFoundException e)
				{
					// Not part of this app; try the next one
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the screen colours the status bar itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The class names of the screens that lead to this one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen is laid out, so a banner does not hold up the first frame.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Called once the screen is laid out with the toolbar's background and text colours; -1 for
	 * a colour that the theme does not give.
	 */
	protected void onToolbarSwatchReady(int background, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null, for example under a theme without an action bar, so
		// the bar setup is skipped then.
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
			{
				actionBar.hide();
			}
			// A detail screen shows Up even when no parent class resolves; pressing it then only
			// finishes the screen (see onOptionsItemSelected).
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		if (!getHandleCustomWindowColor())
		{
			// Screens that colour the status bar themselves skip this step, so colorPrimaryDark
			// does not overwrite their colour.
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// No text colour is derived here, so -1, the theme-gives-none value, is passed.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		// Posting to the decor view runs the banner load after the current layout pass. The
		// isFinishing check drops the load if the screen closed in between.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Ends the menu that a screen has inflated. The app has no menu items of its own to add, so
	 * the flag that asks for them changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the parent screen, or simply back when there is none.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = new NavigationHelper().getParentClass(this);
			// The isAssignableFrom check keeps a loaded class that is not an Activity out of the
			// Intent; Up then only finishes.
			if (parent != null && Activity.class.isAssignableFrom(parent))
			{
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP returns to an existing parent instance in the task and clears the
				// screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Finishing in both branches keeps this screen off the back stack after Up.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
