package com.mivorio.dev842139.app1023827;

import android.app.Activity;
import android.content.pm.PackageManager;

final class ThemeResolver {
	
	private ThemeResolver() {
	}
	
	/** The theme the manifest gives the activity, or 0 when it cannot be read. */
	static int resolveThemeId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
