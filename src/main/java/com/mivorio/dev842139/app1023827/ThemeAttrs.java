package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours and theme ids that the current theme gives its attributes. */
final class ThemeAttrs {
	
	private ThemeAttrs() {
	}
	
	/** The resource id the theme gives attr, or 0 when it gives none. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
	
	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}
	
	/** The colour the theme gives attr, or 0 when it gives none. */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		
		return ContextCompat.getColor(context, value.resourceId);
	}
	
	/** The colour of icons on a toolbar themed by the given context. */
	static int getIconColor(Context toolbarContext) {
		return getAttrColor(toolbarContext, android.R.attr.textColorPrimary);
	}
	
	/** The active colour blended halfway into the toolbar's background colour. */
	static int getInactiveIconColor(Context toolbarContext, int activeColor) {
		return ColorUtils.blendARGB(activeColor, getAttrColor(toolbarContext, R.attr.colorPrimary), 0.5f);
	}
}
