package com.mivorio.dev842139.app1023827;

import android.content.Context;

/** The app's name as its manifest label gives it. */
final class AppInfo {
	
	private AppInfo() {
	}
	
	/** The string resource of the app's label, or 0 when the label is plain text. */
	static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}
	
	static String getAppName(Context context, int resId) {
		if (resId > 0) {
			return context.getString(resId);
		}
		
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
