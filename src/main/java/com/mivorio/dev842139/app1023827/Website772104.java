/*
 * Runs one screen around a WebView that opens a bundled asset page, a saved state or a default URL
 * from resources, and decides for each link whether it loads in the view or goes to another app.
 * The WebViewClient inner class routes URLs by scheme and keeps the last handled URL in its own
 * field, and it re-sends that URL when navigation reaches about:blank. The WebChromeClient inner
 * class answers geolocation prompts. While a runtime permission request or rationale dialog is
 * pending, it keeps the WebView callback in activity fields, and onRequestPermissionsResult
 * answers and clears them. Page start and finish set a loading flag and the refresh item's
 * spinner, and a failed main-page load shows about:blank and offers a retry dialog.
 */
package com.mivorio.dev842139.app1023827;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class Website772104 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means the theme is not resolved yet, and onCreate fills it in only in that case.
	 */
	int themeId = -1;
	/**
	 * Holds the last URL whose load started, never about:blank. Refresh and retry reload it, and
	 * handleLoadError compares failing URLs against it.
	 */
	private String pageUrl;
	private int loadId = -1;
	/**
	 * True only between onResume and onPause, so the error dialog never opens on a screen in the
	 * background.
	 */
	private boolean resumed;
	/**
	 * While false, sms/smsto links go out through launchExternalIntent and other URLs take the
	 * default branch of handleUrl.
	 */
	private boolean useCustomHandler = false;
	/**
	 * Lets onCreateOptionsMenu bring back the spinner when the menu is built after a load has
	 * already started.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * The pending callback and origin are set together by the chrome client and cleared together
	 * once the permission result is handled. A second prompt before that result overwrites both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Requested together with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();
	
	final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions must already be granted for an immediate allow, and
				// retain=false keeps the grant from being stored.
				if (ContextCompat.checkSelfPermission(Website772104.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website772104.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before any dialog or request so the later result can still answer the
					// page.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// A rationale dialog appears if either permission calls for one. Otherwise the
					// system request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website772104.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website772104.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining answers the page with a denial without asking the
									// system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the same request code 1 as the direct request, so both
									// paths end in the same result handler.
									ActivityCompat.requestPermissions(Website772104.this, locationPermissions, 1);
									break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap counts as a
								// denial, so the page is not left waiting.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						
						final AlertDialog dialog = new AlertDialog.Builder(Website772104.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickHandler)
							.setNegativeButton(android.R.string.cancel, clickHandler)
							.setOnCancelListener(cancelListener)
							.create();
						
						dialog.show();
						
					}
					else {
						ActivityCompat.requestPermissions(Website772104.this, locationPermissions, 1);
					}
				}
			}
			else {
				// With geolocation off, every origin is denied without a prompt.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView can be null here after onRenderProcessGone has destroyed it.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Holds the URL last consumed or allowed by this client, and starts empty. The branches
		 * that open an app link or load a page update it, and the about:blank branch reads it back.
		 */
		String lastLoadedUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing loads.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ overload sends its URL through the same handler as the string overload.
            return handleUrl(view, request.getUrl());
        }
		
		/**
		 * Returns true when the URL is consumed and false to let the WebView load it. App URIs are
		 * checked first, then fixed schemes, then either the custom-handler branch or the default
		 * branch.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			
			String urlString = url.toString();
			
			if (UrlChecker.isAppUri(url)) {
				if (!IntentHelper.openAppUri(Website772104.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(url)), Toast.LENGTH_SHORT).show();
				}
				
				// Recorded even when opening failed, so a later about:blank re-sends this URI.
				lastLoadedUrl = url.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Converts the tel link to a dial URI and opens the dialer, and launchIntent
				// records the URL.
				launchIntent(Intent.ACTION_DIAL, UriHelper.applyFlags(UrlChecker.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useCustomHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriHelper.applyFlags(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriHelper.applyFlags(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriHelper.applyFlags(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriHelper.applyFlags(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriHelper.applyFlags(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
	
			// URLs that UrlChecker accepts load in the view. Any other URL gets a token added and
			// is opened outside the app.
			if (useCustomHandler) {
				Uri urlWithToken = null;
				String tokenUrlString = null;
				
				try {
					if (UrlChecker.shouldLoadInWebView(url)) {
						lastLoadedUrl = urlString;
						return false;
					}
					urlWithToken = UriHelper.addToken(url);
					tokenUrlString = urlWithToken.toString();
					
					try {
						IntentHelper.openUrl(view.getContext(), tokenUrlString);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastLoadedUrl = tokenUrlString;
					return true;
				}
				catch (Exception e) {
					if (UrlChecker.shouldLoadInWebView(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatDisplayName(UrlChecker.getDisplayName(url))), Toast.LENGTH_SHORT).show();
					}
					else {
						if (urlWithToken != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(urlWithToken)), Toast.LENGTH_SHORT).show();
							lastLoadedUrl = tokenUrlString;
							return true;
						}
						
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(url)), Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = urlString;
					return true;
				}
			}
			else {
				// Only this exact asset directory URL is let through in the default branch without
				// being recorded.
				if ("file:///android_asset/webkit/".equals(url.toString())) {
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUrl = Uri.parse(lastLoadedUrl);
					
					boolean openedExternally = false;
					if (lastUrl != null) {
						String lastScheme = lastUrl.getScheme();
						
						// The same schemes the external branches above handle, plus one
						// app-specific scheme.
						openedExternally = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					
					if (openedExternally) {
						handleUrl(view, lastUrl);
					}
					else {
						view.loadUrl(lastLoadedUrl);
					}
					
					return true;
				}
				else {
					// Any other URL loads in the view and becomes the remembered URL.
					lastLoadedUrl = urlString;
					return false;
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the real page in pageUrl after the error handler swaps in
			// the blank page.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			
			pageLoading = true;
			startRefreshIndicator();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Removing the action view puts the plain refresh icon back.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Cookies are flushed after each load. The manager was created in onCreate.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Clearing history when the blank page finishes leaves no earlier entry for
				// onKeyDown's goBack.
				view.clearHistory();
			}
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Once the renderer is gone the view is unusable, so it is destroyed and nulled, and
			// the null checks elsewhere skip it. Returning true tells the system the app handled
			// the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}
		
		private void handleLoadError(final WebView view, String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website772104.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								// Retry reloads pageUrl, which onPageStarted kept through the
								// switch to about:blank.
								view.loadUrl(pageUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					dialogBuilder.create().show();
				}
			}
		}
		
		/**
		 * Records the URL before launching so about:blank can re-send it. An errorResId of 0
		 * suppresses the toast. The returned flag is ignored by the shown callers.
		 */
		private boolean launchIntent(String action, Uri url, int errorResId) {
			lastLoadedUrl = url.toString();
			
			try {
				Intent intent = new Intent(action, url);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}
		}
		
		/**
		 * The channel is the link's scheme and is passed on to IntentHelper to build the intent.
		 */
		private boolean launchExternalIntent(Uri url, String channel) {
			lastLoadedUrl = url.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(url, channel);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup and invocation
	 * failures are ignored, and nothing happens when the view is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website772104_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isParentReachable() {
		// The "material" argument is passed as it stands to the shared static helper.
		return parentNavigation.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1) {
			themeId = ThemeResolver.resolveThemeId(this);
		}
		
		setToolbarTitle(R.string.Website772104_activity_title);
		
		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
		
		// Relies on webview_main, set by setContentView() below, containing this view.
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new UrlWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the database path under the app's own data directory from its package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, mixed content runs in compatibility mode and third-party cookies
			// are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState is called only above ECLAIR_MR1 (API 7).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag drives every zoom setting. The on-screen zoom buttons stay hidden while pinch
		// zoom stays available.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads go to a viewer chosen by URL and MIME type. If no app handles that,
				// the helper opens the plain URL.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navPage = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be missing, which gives null, so the check below handles null.
			navPage = intent.getStringExtra("com.mivorio.dev842139.app1023827.NAVIGATION_PAGE");
		}
		
		if (navPage != null && !navPage.equals("")) {
			String baseUrl = "file:///android_asset/Website772104" + navPage;
			webView.loadUrl(baseUrl);
		}
		else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Website772104_webview_content));
		}
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Caught here for the spinner helpers. Before this runs, those helpers do nothing.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			startRefreshIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);
	}
	
	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history, and falls to the activity when there is none or
		// the view is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading pageUrl instead of reloading means refresh after an error swap fetches
				// the failed page, not about:blank.
				if (pageUrl == null) {
					webView.reload();
				}
				else {
					webView.loadUrl(pageUrl);
				}
			}
			
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the view through reflection and stops cookie syncing, then marks the screen as
		// not resumed.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override 
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        	{
	        	// The result is used only if a geolocation prompt is pending. Otherwise it goes to
	        	// the superclass.
	        	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
	        		boolean allPermissionsGranted = true;
	        		
	    			// An empty result array, as in an interrupted request, counts as a denial.
	    			if (grantResults.length > 0) {
	    				for (int result : grantResults) {
	    					if (result != PackageManager.PERMISSION_GRANTED) {
	    						allPermissionsGranted = false;
	    						break;
	    					}
	    				}
	    			}
	    			else {
	    				allPermissionsGranted = false;
	    			}
	    			
	    			// retain=false makes the page ask again on its next request. Clearing both
	    			// fields ends the pending prompt.
	    			pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
	    			pendingGeoCallback = null;
	    			pendingGeoOrigin = null;
	        	}
	        	else {
	        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	}
        	}
            break;
            
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the view through reflection and restarts cookie syncing before marking the
		// screen as resumed.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate expects to contain the WebView and the ad container.
		setContentView(R.layout.webview_main);
	}
}
