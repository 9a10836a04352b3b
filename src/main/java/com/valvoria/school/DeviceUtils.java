/*
 * Theme and screen helpers: a reference width scaled to the display's density, and colours and
 * style ids looked up in a context's theme.
 */
package com.valvoria.school;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class DeviceUtils
{
	/** Width in dp that the base column count of a grid was designed for. */
	private static final int REFERENCE_WIDTH_DP = 360;

	private DeviceUtils()
	{
	}

	/**
	 * Always true; the context is not consulted.
	 */
	public static boolean shouldAdjustColumns(Context context)
	{
		return true;
	}

	/** The reference width in pixels. */
	public static int getReferenceWidth(Context context)
	{
		// Converts dp to px with rounding: density 2.0 gives 720, and density 1.33 gives 478.8 +
		// 0.5, truncated to 479.
		return (int) (REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The style resource an attribute of the context's theme points at, or 0. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references down to the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The context with the given theme (overlay) applied on top of its own. */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the context's theme. */
	public static int getTextColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, 0xFF000000);
		// The colour is read before the TypedArray is recycled, as it can't be used after that. A
		// theme without the attribute gives opaque black.
		a.recycle();
		return color;
	}

	/** The colour of activated controls in the context's theme, else the given colour. */
	public static int getActiveTextColor(Context context, int defaultColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorControlActivated });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
