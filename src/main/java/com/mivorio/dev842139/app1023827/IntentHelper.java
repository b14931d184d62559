package com.mivorio.dev842139.app1023827;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents that open the web page's links outside the WebView. */
final class IntentHelper {
	
	private IntentHelper() {
	}
	
	/** Opens a link into this app; false when no screen of the app takes it. */
	static boolean openAppUri(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * A message to the number of an sms: or smsto: link, sent through the given channel (the
	 * scheme). A "body" in the link's query becomes the message text.
	 */
	static Intent createIntent(Uri uri, String channel) {
		String number = uri.getEncodedSchemeSpecificPart();
		String body = null;
		
		int queryStart = number.indexOf('?');
		if (queryStart >= 0) {
			for (String parameter : number.substring(queryStart + 1).split("&")) {
				if (parameter.startsWith("body=")) {
					body = Uri.decode(parameter.substring("body=".length()));
				}
			}
			number = number.substring(0, queryStart);
		}
		
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(channel, Uri.decode(number), null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		
		return intent;
	}
	
	/** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		context.startActivity(intent);
	}
}
