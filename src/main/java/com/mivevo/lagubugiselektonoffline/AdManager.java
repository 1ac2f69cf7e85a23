/*
 * Screens call loadBanner where a banner would sit, and it empties and hides the layout it is
 * given. refresh does nothing and no state is kept, so no ad ever shows.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: the app's ad service is not rebuilt in this project (no ad network is part of it), so
 * banners load nothing. The screens still call it where a banner would go; the banner layout
 * stays empty and hidden.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Leaves the banner layout (null when the screen has none) empty and hidden.
	 */
	public static void loadBanner(Activity activity, LinearLayout bannerLayout)
	{
		if (bannerLayout != null)
		{
			bannerLayout.removeAllViews();
			// GONE rather than INVISIBLE, so the empty layout takes no room on screen.
			bannerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to refresh: no banner is ever loaded.
	 */
	public static void refresh()
	{
	}
}
