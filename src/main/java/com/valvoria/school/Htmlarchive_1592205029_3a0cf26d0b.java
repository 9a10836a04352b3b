/*
 * Shows bundled HTML archive pages in a WebView inside a toolbar activity. The start page comes
 * from an intent extra, saved state or a string resource. The inner chrome client grants storage
 * quota and runs the location permission flow. It keeps its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers request code 1. The inner view client
 * sends each navigation by scheme to dialer, mail, map, store or other apps, keeps lastUrl and
 * lastPageUrl up to date, and drives the refresh animation through pageLoading. Lifecycle methods
 * pause and resume the WebView and cookie syncing, and set the resumed flag that the error dialog
 * checks.
 */
package com.valvoria.school;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1592205029_3a0cf26d0b extends AndromoActivity
{
	/**
	 * Requested together under request code 1; onRequestPermissionsResult reports location as
	 * allowed only if both come back granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so a single helper serves every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

	//Activity attributes
	int classIndex = -1;
	/**
	 * Set in onCreate and set to null by onRenderProcessGone, which is why later methods check it
	 * for null before use.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is created, so startRefreshAnimation and onPageFinished
	 * check it before changing its action view.
	 */
	MenuItem refreshItem;

	//Local members
	private int savedRequestCode = -1;
	/**
	 * When true, the sms branch of handleUrlScheme is skipped and urls that are not web urls are
	 * sent to external apps instead of the WebView.
	 */
	private boolean useExternalHandlers = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; lets onCreateOptionsMenu start the
	 * spinner when the menu is created while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt flow in the chrome
	 * client; while it is false every origin is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between a permission request and its result; the callback and its origin are stored as
	 * a pair.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	//Invokes a no-argument WebView method by name via reflection; failures are ignored.
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod with no parameter types matches only a public method that takes no
				// arguments.
				WebView.class.getMethod(methodName).invoke(webView);
			}

			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 means not yet resolved, so an index set before onCreate is kept.
		if (classIndex == -1)
			classIndex = ActivityUtils.getClassIndex(this);

		//Set app activity title
		setToolbarTitle(R.string.Htmlarchive_1592205029_3a0cf26d0b_activity_title);

		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		//Setup WebView
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ActivityWebChromeClient());

		// Read only here, so a later change to geolocationEnabled does not change this WebView's
		// setting.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new ActivityWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);


		//Database storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		//DOM Storage
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie acceptance only exist from Lollipop, hence the
		// version guard.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			// Do something for lollipop and above versions
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}


		//Enable plugins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//Enable various zoom functions
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		//Enable overview mode
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//Register download manager to handle download requests
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Hands the download to an app that views this url and mime type; if none is
				// registered, ActivityNotFoundException sends the url to ContactIntents.openUrl
				// instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					ContactIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent selfIntent = getIntent();
		if (selfIntent != null)
			navigationPage = selfIntent.getStringExtra("com.valvoria.school.NAVIGATION_PAGE");

		// The navigation extra wins over saved state, which wins over the default content string;
		// for example an extra of /b.html loads that file from this archive's asset folder, while
		// a recreated activity with no extra restores its saved history.
		if (navigationPage != null && !navigationPage.equals(""))
			webView.loadUrl("file:///android_asset/Htmlarchive_1592205029_3a0cf26d0b" + navigationPage);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Htmlarchive_1592205029_3a0cf26d0b_webview_content));


		//Load content ads
		findViewById(R.id.contentAdLayout);
		AdConfig.AdPlacement placement = AdConfig.AdPlacement.NONE;
		AdManager.loadContentAds();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdConfig.AdPlacement placement = AdConfig.AdPlacement.NONE;
		AdManager.loadContentAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Captured here so the page callbacks can swap its action view; if a page is already
		// loading, the spinner starts at once.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Uses lastPageUrl rather than reload because after a connection error the
					// WebView shows about:blank, which onPageStarted never stores.
					if (lastPageUrl != null)
						webView.loadUrl(lastPageUrl);

					else
						webView.reload();
				}

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Replaces the refresh icon with a progress layout; onPageFinished puts the icon back
			// by clearing the action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Htmlarchive_1592205029_3a0cf26d0b_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//Navigate back within the WebView history when possible
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			// Consumes the key so the activity stays open while history remains; once canGoBack is
			// false the base class handles back.
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for other request codes, or results that arrive with no pending location prompt,
		// go to the base class untouched.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		//Location is allowed only when every requested permission was granted
		boolean granted = grantResults.length > 0;
		// An empty result array counts as denied; results of granted then denied also give false,
		// because the loop stops at the first denial.
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}

		// The final false tells the WebView not to remember the decision; clearing both fields
		// ends the pending request.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Resolved by name, so the WebView's own onResume is called when the platform provides it,
		// and nothing happens otherwise.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		// Read by showConnectionErrorDialog so the error dialog only appears while the activity is
		// in the foreground.
		resumed = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// Stores the WebView history in the bundle that onCreate restores when no navigation
			// extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handles storage quota and location prompts for the WebView; the location path shares pending
	 * state with onRequestPermissionsResult.
	 */
	final class ActivityWebChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page asked for, so a page estimating 5 MB gets a 10 MB
			// quota and has room to grow before it asks again.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Fine and coarse permission must both already be granted to answer at once.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1592205029_3a0cf26d0b.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1592205029_3a0cf26d0b.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					//Location permissions are already granted
					callback.invoke(origin, true, false);
				}

				else
				{
					//User has not previously granted location access
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					//Check if we should show the user the information dialog first
					if (!(ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1592205029_3a0cf26d0b.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1592205029_3a0cf26d0b.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
					{
						// When no rationale is needed, the system request is made straight away,
						// and the answer arrives in onRequestPermissionsResult under request code
						// 1.
						ActivityCompat.requestPermissions(Htmlarchive_1592205029_3a0cf26d0b.this, locationPermissions, 1);
						return;
					}

					//Display dialog
					String message = getString(R.string.location_permission_request);
					// Yes asks the system for both permissions; No refuses the origin at once
					// without a system request.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Htmlarchive_1592205029_3a0cf26d0b.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};

					// Dismissing the dialog without choosing, by back or an outside touch, refuses
					// the origin just like No.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1592205029_3a0cf26d0b.this)
							.setMessage(message)
							.setPositiveButton("Yes", listener)
							.setNegativeButton("No", listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
				}
			}

			else
			{
				// With geolocation off, every origin is refused without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Last url whose load started, excluding about:blank; used by refresh, by the Retry button and
	 * to decide whether an error concerns the page itself.
	 */
	private String lastPageUrl;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;

	/**
	 * Routes navigations, reports connection errors for the main page and tracks load state for
	 * the refresh spinner.
	 */
	final class ActivityWebViewClient extends WebViewClient
	{
		/**
		 * Updated by every routing path, separately from lastPageUrl, and replayed when an
		 * about:blank navigation arrives in handleUrlScheme.
		 */
		String lastUrl = ""; //Keep track of last url opened

		private void showConnectionErrorDialog(final WebView webView, String url)
		{
			// Only a failure of the page itself is reported; an error whose url differs from
			// lastPageUrl, such as a failed image, is ignored.
			if (lastPageUrl != null && lastPageUrl.equals(url))
			{
				// Replaces the error page with a blank page; because onPageStarted skips
				// about:blank, lastPageUrl still holds the failed url for Retry.
				webView.loadUrl("about:blank");

				if (resumed && !Htmlarchive_1592205029_3a0cf26d0b.this.isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1592205029_3a0cf26d0b.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Retry loads the failed page again through the WebView handed to this
							// dialog.
							if (lastPageUrl != null)
								webView.loadUrl(lastPageUrl);
						}
					});

					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					dialogBuilder.create().show();
				}
			}
		}

		/**
		 * Older callback form that reports the failed url directly; both overloads end in
		 * showConnectionErrorDialog.
		 */
		@Override
		public void onReceivedError(final WebView webView, int errorCode, String description, String url)
		{
			showConnectionErrorDialog(webView, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error)
		{
			// The newer overload takes the failed url from the request.
			showConnectionErrorDialog(webView, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroys the activity's WebView and nulls the field, so the null checks in refresh,
			// back handling, reflection calls and state saving skip it afterward.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			// returns true to prevent app crash.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing the action view brings back the plain refresh icon.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			// Pushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();

			// Clearing history after a blank page leaves canGoBack false, so onKeyDown passes back
			// to the activity instead of returning to the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Both overloads share handleUrlScheme; returning true stops the WebView from loading
			// the url.
			return handleUrlScheme(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty url is not loaded; it is recorded in lastUrl and the navigation is
			// cancelled.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			else
			{
				return handleUrlScheme(view, Uri.parse(url));
			}
		}

		/**
		 * Checks in a fixed order: app uris first, then tel, sms (only when external handlers are
		 * off), mailto, geo, market and vnd.youtube, each sent to another app. Anything else goes
		 * to the external-handler branch or stays in the WebView. Returns true whenever the
		 * WebView must not load the url itself.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			boolean isSchemeUrl = false;
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri))
			{
				// A failed launch only shows a toast; the navigation is still cancelled.
				if (!ContactIntents.launchUri(Htmlarchive_1592205029_3a0cf26d0b.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			//tel
			if ("tel".equals(scheme))
			{
				// Checked before the useExternalHandlers test, so tel links always open the dialer
				// with the number rather than loading in the WebView.
				startIntentWithFallback(Intent.ACTION_DIAL, ExternalIntents.prepareUri(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			//sms
			else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// The scheme is passed along with the prepared uri so
				// ContactIntents.createSmsIntent receives both.
				launchExternalIntent(ExternalIntents.prepareUri(uri, 5432), scheme);
				return true;
			}

			//mailto
			else if ("mailto".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			//geo:
			else if ("geo".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			//market
			else if ("market".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			//vnd.youtube
			else if ("vnd.youtube".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			else
			{
				//If external handlers are enabled, try to open the url in an external app
				Uri originalUri = null;
				String originalUrl = null;

				// With external handlers on, web uris still load in the WebView, while other uris
				// are converted and opened elsewhere.
				if (useExternalHandlers)
				{
					try
					{
						//Urls that must stay in the WebView are loaded there
						if (UriUtils.isWebUri(uri))
						{
							lastUrl = url;
							return false;
						}

						originalUri = ExternalIntents.toExternalUri(uri);
						originalUrl = originalUri.toString();

						// Only ActivityNotFoundException is caught here; any other exception
						// reaches the outer catch and the failure toasts below.
						try
						{
							ContactIntents.openUrl(view.getContext(), originalUrl);
						}

						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = originalUrl;
						return true;
					}

					catch (Exception e)
					{
						//Falls through to the failure message below
					}

					//If we get to here, the url could not be handled externally, so show a failure message
					if (UriUtils.isWebUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))),
								Toast.LENGTH_SHORT).show();
					}

					else
					{
						// If conversion succeeded before the failure, the toast names the
						// converted uri and that url is recorded instead.
						if (originalUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(originalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = originalUrl;
							return true;
						}

						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
						}
					}

					//If we get to here, the url could not be handled externally, so just return true without loading the url in webview
					lastUrl = url;
					return true;
				}

				//Let the WebView handle the webkit asset url itself
				else if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}

				//Handle an about:blank load, check if it was for URL scheme
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// Replays the last routed url: if lastUrl had one of the listed schemes it is
					// routed again, otherwise it is reloaded in the WebView.
					Uri lastLoadedUri = Uri.parse(lastUrl);
					if (lastLoadedUri != null)
					{
						scheme = lastLoadedUri.getScheme();
						isSchemeUrl = ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme)
								|| "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
					}

					//If the last page load was any of the scheme urls, handle it again, otherwise load the last page again
					if (isSchemeUrl)
					{
						handleUrlScheme(view, lastLoadedUri);
					}

					else
					{
						view.loadUrl(lastUrl);
					}

					// The about:blank load itself is always cancelled.
					return true;
				}

				//Else load ALL other url's using the WebView from this point forward
				else
				{
					lastUrl = url;
					return false;
				}
			}
		}

		//Tries to start an intent with the specified uri and on failure, display a toast message with the specified toast message int
		private boolean startIntentWithFallback(String intentAction, Uri uri, int toastMessageInt)
		{
			// Records the url before trying, so an about:blank navigation can replay it even when
			// the launch fails; callers in handleUrlScheme ignore the returned value.
			lastUrl = uri.toString();
			try
			{
				startActivity(new Intent(intentAction, uri));
				return true;
			}

			catch (Exception e)
			{
				// A message id of 0 suppresses the toast.
				if (toastMessageInt != 0)
					Toast.makeText(getApplicationContext(), toastMessageInt, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		//Tries to launch an external intent for the specified uri and scheme. On failure, displays a toast message, returns false
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			// Records the url first, as startIntentWithFallback does, so an about:blank navigation
			// can route it again.
			lastUrl = uri.toString();
			try
			{
				startActivity(ContactIntents.createSmsIntent(uri, scheme));
				return true;
			}

			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			//Remember the last real page url for refresh and retry
			if (!url.equals("about:blank"))
				lastPageUrl = url;

			// Set before starting the spinner so a menu created during this load starts the
			// spinner too.
			pageLoading = true;
			startRefreshAnimation();
		}
	}
}
