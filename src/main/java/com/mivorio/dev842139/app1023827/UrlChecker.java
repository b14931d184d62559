package com.mivorio.dev842139.app1023827;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts the web page's links and names them for messages. */
final class UrlChecker {
	
	private static final int MAX_DISPLAY_NAME_LENGTH = 60;
	
	private UrlChecker() {
	}
	
	/** A link into this app (scheme "mivorio"). */
	static boolean isAppUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}
	
	/** The tel: link as the dialer takes it: the number alone, without separators. */
	static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
	}
	
	/** Web pages and the page's own content load in the WebView; other schemes go to other apps. */
	static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return scheme == null || "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) ||
			"about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}
	
	/** The link's host, or the whole link when it has none. */
	static String getDisplayName(Uri uri) {
		String host = uri.getHost();
		return host != null && host.length() > 0 ? host : uri.toString();
	}
	
	/** The name trimmed, and cut short with an ellipsis when it is too long to read in a toast. */
	static String formatDisplayName(String name) {
		String trimmed = name == null ? "" : name.trim();
		if (trimmed.length() > MAX_DISPLAY_NAME_LENGTH) {
			return trimmed.substring(0, MAX_DISPLAY_NAME_LENGTH - 1) + "\u2026";
		}
		
		return trimmed;
	}
}
