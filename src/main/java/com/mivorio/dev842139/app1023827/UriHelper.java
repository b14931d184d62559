package com.mivorio.dev842139.app1023827;

import android.net.Uri;

import java.util.UUID;

/** Prepares links that the web page hands to other apps. */
final class UriHelper {
	
	private UriHelper() {
	}
	
	/** The flag codes carry no meaning for the link itself, so the link is returned as it is. */
	static Uri applyFlags(Uri uri, int flags) {
		return uri;
	}
	
	/** The link with a one-off "token" query parameter; an opaque link has no query and stays as it is. */
	static Uri addToken(Uri uri) {
		if (uri.isOpaque()) {
			return uri;
		}
		
		return uri.buildUpon().appendQueryParameter("token", UUID.randomUUID().toString()).build();
	}
}
