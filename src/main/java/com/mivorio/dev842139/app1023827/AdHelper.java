package com.mivorio.dev842139.app1023827;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad SDK here, so show() hides the ad container and
 * reset() does nothing.
 */
final class AdHelper {
	
	private AdHelper() {
	}
	
	static void show(Activity activity, LinearLayout adContainer) {
		if (adContainer != null) {
			adContainer.setVisibility(View.GONE);
		}
	}
	
	static void reset() {
	}
}
