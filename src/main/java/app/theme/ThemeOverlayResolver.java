/*
 * Wraps a Context in a c_2 theme overlay when the view's attributes name one, then layers the
 * view's android:theme or app theme attribute onto it. Otherwise the original context is returned
 * unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import i.c_2;

public abstract class ThemeOverlayResolver
{
	// android:theme first, then the app's own theme attribute (raw attribute id)
	public static final int[] themeAttrs = {
		android.R.attr.theme,
		2130969775
	};

	// the app's theme overlay attribute (raw attribute id)
	public static final int[] overlayAttrs = {
		2130969370
	};

	public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray array = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
		int themeOverlayId = array.getResourceId(0, 0);
		array.recycle();
		// No new wrapper is made when no overlay is set (id 0) or when the context is already a
		// c_2 with the same overlay id.
		boolean sameOverlay = context instanceof c_2
				&& ((c_2)context).a == themeOverlayId;
		boolean resolveTheme = themeOverlayId != 0 && !sameOverlay;
		if (!resolveTheme) return context;
		c_2 themeOverlay = new c_2(context, themeOverlayId);
		array = context.obtainStyledAttributes(attrs, themeAttrs);
		int android_theme = array.getResourceId(0, 0);
		int app_theme = array.getResourceId(1, 0);
		array.recycle();
		// android:theme takes priority over the app attribute when both are set.
		int theme = android_theme != 0 ? android_theme : app_theme;
		if (theme != 0) themeOverlay.getTheme().applyStyle(theme, true);
		return themeOverlay;
	}
}
