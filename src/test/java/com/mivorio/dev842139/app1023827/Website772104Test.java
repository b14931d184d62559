/*
 * Drives the Website772104 screen under Robolectric: the page it loads first, how its
 * WebViewClient routes links to other apps, the error dialog and refresh, Back through the page
 * history, and geolocation prompts. Each test builds the screen through setup(), which takes it to
 * the resumed state. The WebView and its installed clients are then read from Robolectric's
 * shadows.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website772104Test {
	private static final String CONTENT_PAGE = "file:///android_asset/Website772104/index.html";
	
	private Website772104 activity;
	private WebView webView;
	
	/**
	 * Replaces activity and webView, so a second start in a test works on the new screen.
	 */
	private void start(Intent intent) {
		activity = Robolectric.buildActivity(Website772104.class, intent).setup().get();
		webView = (WebView)activity.findViewById(R.id.webView1);
	}
	
	private void start() {
		start(new Intent(RuntimeEnvironment.getApplication(), Website772104.class));
	}
	
	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}
	
	/**
	 * Asserts the client claims the url, then returns the next started activity intent, or null
	 * when none was started.
	 */
	private Intent linkOpens(String url) {
		assertTrue(client().shouldOverrideUrlLoading(webView, url));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
	
	@Test
	public void opensWithTitleAndLoadsTheContentPageOrTheNavigationPage() {
		start();
		String title = activity.getString(R.string.Website772104_activity_title);
		assertEquals(title, ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(CONTENT_PAGE, shadowOf(webView).getLastLoadedUrl());
		
		// A NAVIGATION_PAGE extra is appended to the asset folder in place of index.html.
		start(new Intent(RuntimeEnvironment.getApplication(), Website772104.class)
			.putExtra("com.mivorio.dev842139.app1023827.NAVIGATION_PAGE", "/about.html"));
		assertEquals("file:///android_asset/Website772104/about.html", shadowOf(webView).getLastLoadedUrl());
	}
	
	@Test
	public void linksOpenTheirAppsAndWebLinksStayInTheView() {
		start();
		Intent dial = linkOpens("tel:+1-555-0100");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Dashes are stripped from the number: +1-555-0100 becomes +15550100.
		assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
		
		// These schemes go out unchanged as ACTION_VIEW data.
		for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=51.5,-0.12", "market://details?id=x" }) {
			Intent view = linkOpens(url);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		
		// The sms query is split off: its body is decoded into the sms_body extra and only the
		// number stays in the data.
		Intent sms = linkOpens("sms:+15550100?body=Hello%20there");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("+15550100", sms.getData().getSchemeSpecificPart());
		assertEquals("Hello there", sms.getStringExtra("sms_body"));
		
		// Web links return false so the WebView loads them itself.
		assertFalse(client().shouldOverrideUrlLoading(webView, "https://www.example.com/"));
	}
	
	@Test
	public void aLinkWithNoAppShowsItsToast() {
		start();
		// With activity checking on, starting an intent that nothing resolves throws, so no
		// activity is recorded and the screen shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(linkOpens("mailto:info@example.com"));
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void aLoadErrorBlanksTheViewAndRetryOrRefreshLoadsThePageAgain() {
		start();
		// The error is reported for the page that started loading, which blanks the view with
		// about:blank.
		client().onPageStarted(webView, CONTENT_PAGE, null);
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", CONTENT_PAGE);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any work the click posted run before the url is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CONTENT_PAGE, shadowOf(webView).getLastLoadedUrl());
		
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", CONTENT_PAGE);
		// The refresh menu item is handled, returning true, and reloads the content page.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(CONTENT_PAGE, shadowOf(webView).getLastLoadedUrl());
	}
	
	@Test
	public void backWalksThePageHistoryBeforeLeaving() {
		start();
		// Two history entries, so Back can go back exactly once.
		shadowOf(webView).pushEntryToHistory(CONTENT_PAGE);
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Website772104/about.html");
		
		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		
		pressBack();
		// With no earlier page left, the second Back finishes the screen without another goBack.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(activity.isFinishing());
		
		// Once the renderer has died, Back leaves at once.
		start();
		client().onRenderProcessGone(webView, null);
		pressBack();
		assertTrue(activity.isFinishing());
	}
	
	private void pressBack() {
		// Back is sent as a down and an up event, as a key press would arrive.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	
	@Test
	public void geolocationIsAllowedWithThePermissionsAndRefusedWhenTheyAreDenied() {
		start();
		Application application = RuntimeEnvironment.getApplication();
		// Holds the last allow value; null means the callback has not been called.
		final Boolean[] allowed = new Boolean[1];
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		};
		
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// With both location permissions held, the prompt is answered at once with allow true.
		assertTrue(allowed[0]);
		
		shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		allowed[0] = null;
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// With them denied, the prompt asks for permissions instead of answering.
		assertNull(allowed[0]);
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// One of the two permissions denied is enough for the callback to get allow false.
		activity.onRequestPermissionsResult(1, permissions,
			new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertFalse(allowed[0]);
	}
}
