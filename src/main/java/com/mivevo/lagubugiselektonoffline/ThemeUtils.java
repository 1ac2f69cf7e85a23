/*
 * Looks up colours and resources from Android themes. getAttrColor and getAttrValue read the
 * context's own theme directly. resolveTheme reads disabledAlpha and textColorPrimary from a given
 * theme into two static caches keyed by theme id, and getThemeColor and getContrastColor later
 * read those caches without a Context. The caches last for the process, and resolving the same id
 * again overwrites its entries.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from the activity's theme and from themes it points to (the toolbar theme).
 * getThemeColor and getContrastColor take no Context: resolveTheme reads what they need from a
 * theme once and remembers it under the theme's id, so call resolveTheme with that id first.
 */
public final class ThemeUtils
{
	/**
	 * Per resolved theme id: its primary text colour, and its disabled alpha (0-255).
	 */
	private static final SparseIntArray textColors = new SparseIntArray();
	private static final SparseIntArray disabledAlphas = new SparseIntArray();

	private ThemeUtils()
	{
	}

	/**
	 * The colour an attribute of the context's theme gives (0 if none).
	 */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// A missing attribute gives 0, which is transparent black.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * The resource id an attribute of the context's theme points to, 0 if none.
	 */
	public static int getAttrValue(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the final resource
		// rather than an intermediate attribute.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Applies the theme over the context's own and remembers the colours getThemeColor and
	 * getContrastColor give for it. Returns the theme id to hand them.
	 */
	public static int resolveTheme(Context context, int themeId)
	{
		Context themed = new ContextThemeWrapper(context, themeId);
		// Attribute ids in ascending order, as obtainStyledAttributes wants them
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha, android.R.attr.textColorPrimary });
		// The theme's disabledAlpha fraction (0.5 when missing) becomes 0-255: 0.5 gives 127.5,
		// which rounds to 128.
		disabledAlphas.put(themeId, Math.round(255 * values.getFloat(0, 0.5f)));
		// White when the theme gives no primary text colour.
		textColors.put(themeId, values.getColor(1, Color.WHITE));
		values.recycle();
		return themeId;
	}

	/**
	 * The primary text colour of a theme given to resolveTheme; white for any other id.
	 */
	public static int getThemeColor(int themeResId)
	{
		return textColors.get(themeResId, Color.WHITE);
	}

	/**
	 * The colour at the theme's disabled alpha: what the theme shows an "off" control in, set apart
	 * from the colour itself, which shows it on.
	 */
	public static int getContrastColor(int themeResId, int color)
	{
		// Scales the colour's own alpha by the cached one. Opaque 0xFF112233 with 128 gives alpha
		// 255*128/255 = 128, so the result is 0x80112233. A theme never resolved uses 128.
		int alpha = Color.alpha(color) * disabledAlphas.get(themeResId, 128) / 255;
		// Keeps the RGB bits and replaces only the top byte.
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
