/*
 * Names a colour by converting it to HSV. Value and saturation are checked against thresholds
 * first; otherwise the name comes from the first hue bound above the colour's hue. The class also
 * supplies the app's accent colour.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

public final class AppColors
{
	/**
	 * Upper hue bounds (degrees) of the named hues below, red wrapping round at both ends.
	 */
	private static final float[] HUE_LIMITS = { 15, 45, 70, 165, 195, 255, 290, 335, 360 };
	/**
	 * Same length as HUE_LIMITS; entry i names the hues from HUE_LIMITS[i-1] up to, but not
	 * including, HUE_LIMITS[i].
	 */
	private static final int[] HUE_NAMES = { R.string.color_name_red, R.string.color_name_orange, R.string.color_name_yellow, R.string.color_name_green, R.string.color_name_cyan, R.string.color_name_blue, R.string.color_name_purple, R.string.color_name_pink, R.string.color_name_red };

	private AppColors()
	{
	}

	/**
	 * The app's accent colour.
	 */
	public static int getDefaultColor(Context context)
	{
		return ContextCompat.getColor(context, R.color.accent);
	}

	/**
	 * A plain name for a colour: black, grey or white for the dark and the unsaturated ones, else
	 * the name of its hue (the accent #FF8F00 is "orange").
	 */
	public static String getColorName(Context context, int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Value is tested before saturation, so any colour with value under 0.15 is black whatever
		// its hue or saturation.
		if (hsv[2] < 0.15f)
		{
			return context.getString(R.string.color_name_black);
		}
		if (hsv[1] < 0.15f)
		{
			return context.getString(hsv[2] > 0.85f ? R.string.color_name_white : R.string.color_name_grey);
		}
		// Example: #FF8F00 has hue 60·143/255 ≈ 33.6, which is not below 15 but is below 45, so
		// the loop stops at i = 1.
		int i = 0;
		// Hues run from 0 to under 360, so the last bound is never passed
		while (hsv[0] >= HUE_LIMITS[i])
		{
			i++;
		}
		return context.getString(HUE_NAMES[i]);
	}
}
