/*
 * Shows a bundled HTML archive in a WebView screen with a toolbar. Ordinary web pages stay in the
 * view, while phone, SMS, mail, map, store and video links are sent to other apps. onCreate
 * configures the WebView, attaches the two inner client classes and picks the first page: a
 * navigation extra appended to the asset folder path, else saved state, else a URL from a string
 * resource. The clients share the activity's currentUrl, loading, resumed and geolocation fields.
 * Page start and finish drive the refresh menu's progress view, and a failed load of the current
 * page is blanked and offered for retry. Location prompts wait in pendingGeoCallback until the
 * permission result answers them.
 */
package com.valvoria.school;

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

public class Htmlarchive_1592179488_38b76b299a extends AndromoActivity {
  /**
   * Resolved once in onCreate through ActivityUtils; a value other than -1 set before onCreate is
   * kept.
   */
  int classIndex = -1;

  /**
   * Last URL passed to onPageStarted other than about:blank. Refresh and the retry dialog load it
   * again, and showLoadErrorDialog compares failing URLs against it.
   */
  private String currentUrl;
  private int pendingIndex = -1;
  /**
   * True only between onResume and onPause; the load error dialog is built only while this is
   * true.
   */
  private boolean resumed;
  /**
   * When true, sms and smsto links skip the SMS intent, and any other non-web URI not matched
   * earlier is converted and opened outside the view.
   */
  private boolean customSchemeEnabled = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still show
   * the progress view.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the permission prompt; while false,
   * every page request for location is denied at once.
   */
  private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

  /**
   * Both entries are checked separately, and a page gets location only when both are granted.
   */
  private static String[] LOCATION_PERMISSIONS = {
      "android.permission.ACCESS_FINE_LOCATION",
      "android.permission.ACCESS_COARSE_LOCATION"
  };

  /**
   * Shared by all instances of this screen and queried with "material" to decide whether the
   * parent screen can be reached.
   */
  private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

  /**
   * Holds the WebView's location request while a rationale or system permission dialog is open;
   * onRequestPermissionsResult answers it and then clears it.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Assigned in onCreate and set to null when the render process is gone, so the activity's later
   * uses of it check for null.
   */
  WebView webView;
  /**
   * Null until onCreateOptionsMenu runs; the code that toggles its progress view skips it while
   * null.
   */
  MenuItem refreshMenuItem;

  /**
   * Calls a public no-argument WebView method by name through reflection. It does nothing when
   * webView is null and ignores a missing method or one that throws. onPause and onResume use it
   * for "onPause" and "onResume".
   */
  private void invokeNoArgWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
      }
    }
  }

  /**
   * Analytics identify this screen by its title string and a fixed type label.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Htmlarchive_1592179488_38b76b299a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent screen class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Delegates unchanged; stepping back through page history is done in onKeyDown.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // -1 marks an index not yet resolved.
    if (classIndex == -1) {
      classIndex = ActivityUtils.getClassIndex(this);
    }

    setToolbarTitle(R.string.Htmlarchive_1592179488_38b76b299a_activity_title);

    // The sync manager must exist before getInstance() is used in onPageFinished, onPause and
    // onResume.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);

    webView.setWebChromeClient(new WebChromeClientImpl());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new WebViewClientImpl());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web databases are stored under this app's own package directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // On Lollipop and later, mixed content runs in compatibility mode and this view accepts
    // third-party cookies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Zoom gestures stay available when zoomEnabled is true, but the on-screen zoom buttons are
    // always hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is offered to any app that can view its URL and MIME type. If none can,
    // ContactIntents.openUrl is tried with the bare URL.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent viewDownloadIntent = new Intent(Intent.ACTION_VIEW);
        viewDownloadIntent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(viewDownloadIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
          ContactIntents.openUrl(webView.getContext(), url);
        }
      }
    });

      // The extra is appended directly to the asset folder path, so a value such as "/page.html"
      // yields that file inside the folder. A null or empty extra falls through to the else
      // branch.
      String navigationPage = "";
      Intent intent = getIntent();
      if (intent != null) {
        navigationPage = intent.getStringExtra("com.valvoria.school.NAVIGATION_PAGE");
      }
      if (navigationPage != null && !navigationPage.equals("")) {
          navigationPage = "file:///android_asset/Htmlarchive_1592179488_38b76b299a" + navigationPage;
          webView.loadUrl(navigationPage);
      } else {
          // Saved history is restored only when no navigation page was requested; a fresh start
          // loads the URL held in the string resource.
          if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
          } else {
            webView.loadUrl(getString(R.string.Htmlarchive_1592179488_38b76b299a_webview_content));
          }
      }
  }

  /**
   * Decides for each navigation whether the WebView loads it or another app handles it, and
   * reports page state and load errors back to the activity's fields.
   */
  final class WebViewClientImpl extends WebViewClient {

    /**
     * Most recent URL routed or passed through, starting empty. handleUrlLoading replays it when a
     * navigation to about:blank arrives.
     */
    String lastUrl = "";

    /**
     * Records the URI as lastUrl before trying, so even a failed launch can be replayed. Returns
     * whether an activity started; any exception shows the given message unless its resource id is
     * 0.
     */
    private boolean launchActionForUri(String action, Uri uri, int errorMessageRes) {
      lastUrl = uri.toString();
      try {
        startActivity(new Intent(action, uri));
        return true;
      } catch (Exception e) {
        if (errorMessageRes != 0) {
          Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Same pattern, but builds the intent with ContactIntents.createSmsIntent and always shows the
     * generic no-app message on failure.
     */
    private boolean launchIntentForUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
          startActivity(ContactIntents.createSmsIntent(uri, scheme));
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

        return false;
      }
    }

    @Override
    public void onLoadResource(WebView webview, String url) {
    }

    /**
     * Ends the loading state by removing the progress view and pushes cookies to storage.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      CookieSyncManager.getInstance().sync();

      // Reset the stack of pages
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * about:blank is kept out of currentUrl, so after an error blanks the page, refresh and retry
     * still target the failed page.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }

      loading = true;
      refreshMenuItemState();
    }

    /**
     * Older callback; both overloads pass the failing URL to showLoadErrorDialog.
     */
    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
      showLoadErrorDialog(view, failingUrl);
    }

    /**
     * The request URL must equal currentUrl for showLoadErrorDialog to act, so a failed resource
     * whose URL differs from the page's does not trigger the dialog.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
      showLoadErrorDialog(view, request.getUrl().toString());
    }

    /**
     * Destroys and drops the view and returns true, so the renderer's exit is reported as handled.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Newer overload; returning true keeps the WebView from loading the URI itself.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrlLoading(view, request.getUrl());
    }

    /**
     * Returns true when the URI was sent elsewhere or blocked, and false to let the view load it.
     * Checks run in order: app URIs, tel, sms/smsto unless customSchemeEnabled, mailto, geo,
     * market, vnd.youtube, then custom-scheme mode, the asset webkit URL, and finally about:blank
     * replay. Anything else loads normally and becomes lastUrl.
     */
    private boolean handleUrlLoading(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriStr = uri.toString();

      // A failed launch only shows a message; true is still returned, so the view never loads
      // these URIs.
      if (UriUtils.isAppUri(uri)) {
        boolean launched = ContactIntents.launchUri(Htmlarchive_1592179488_38b76b299a.this, uri);

        if (!launched) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // The phone URI opens in the dialer rather than placing a call. The launch result is
        // ignored because true is returned either way.
        launchActionForUri(Intent.ACTION_DIAL, ExternalIntents.prepareUri(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }

      if (!customSchemeEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntentForUri(ExternalIntents.prepareUri(uri, 5432), scheme);
        return true;
      }

      if ("mailto".equals(scheme)) {
        launchActionForUri(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        launchActionForUri(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        launchActionForUri(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        launchActionForUri(Intent.ACTION_VIEW, ExternalIntents.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // In this mode web URIs still load in the view. Other URIs are converted with
      // ExternalIntents.toExternalUri and opened outside; a missing handler only shows a message.
      if (customSchemeEnabled) {
        Uri intentUri = null;
        String intentUriStr = null;

        try {
          if (UriUtils.isWebUri(uri)) {
            lastUrl = uriStr;
            return false;
          }
          intentUri = ExternalIntents.toExternalUri(uri);
          intentUriStr = intentUri.toString();
          try {
            ContactIntents.openUrl(view.getContext(), intentUriStr);
          } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUriStr;
          return true;
        } catch (Exception e) {
          // fall through and report the failure below
        }

        // Reached when a step above threw something other than ActivityNotFoundException. A
        // non-null intentUri means conversion succeeded, so that form is shown and kept as
        // lastUrl; otherwise the original URI is shown.
        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
        } else if (intentUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
          lastUrl = intentUriStr;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uriStr;
        return true;
      }

      // This exact asset URL is always left to the view to load.
      if ("file:///android_asset/webkit/".equals(uriStr)) {
        return false;
      }

      // Instead of showing a blank page, lastUrl is replayed. A scheme handled above, such as
      // "tel:", is routed again through this method; anything else is loaded in the view. While
      // lastUrl is still empty its scheme is null, so the view is asked to load the empty string.
      if ("about:blank".equalsIgnoreCase(uriStr)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean isSchemeUrl = false;

        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          isSchemeUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
              "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }

        if (isSchemeUrl) {
          handleUrlLoading(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }

        return true;
      }

      lastUrl = uriStr;
      return false;
    }

    /**
     * Older overload. A null or empty URL is blocked and stored as lastUrl; anything else is
     * parsed and routed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      return handleUrlLoading(view, Uri.parse(url));
    }

    /**
     * Acts only when the failing URL is the current page. It blanks the view, then shows Retry and
     * Cancel only while the activity is resumed and not finishing. Retry reloads currentUrl, which
     * still names the failed page because onPageStarted ignores about:blank.
     */
    private void showLoadErrorDialog(final WebView view, String urlStr) {
      if ((currentUrl != null) && currentUrl.equals(urlStr)) {
        view.loadUrl("about:blank");

        if (resumed && !isFinishing()) {

          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1592179488_38b76b299a.this);
          builder.setTitle("No Internet connection").
              setMessage("Please check your connection and try again.").
              setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (currentUrl != null) {
                    view.loadUrl(currentUrl);
                  }
                }
              }).
              setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          builder.create().show();
        }
      }
    }
  }

  /**
   * Answers database quota and geolocation requests from page scripts.
   */
  final class WebChromeClientImpl extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {

      // Grants twice the estimated size on each overflow; for example, an estimate of 5 MB gives a
      // quota of 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Location flow: deny if the option is off, grant if both permissions are held, otherwise
      // store the request. The system request is then either shown at once or after a rationale
      // dialog; its Yes asks for the permissions, and No or cancel denies.
      final String messageText;

      if (!geolocationEnabled) {
        callback.invoke(origin, false, false); // Deny request if the Geolocation option is not enabled
        return;
      }

      if ((ContextCompat.checkSelfPermission(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) &&
        (ContextCompat.checkSelfPermission(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)) {
            // The final false means the WebView does not retain this grant.
            callback.invoke(origin, true, false);
      } else {
        // Stored before either branch so the dialog or onRequestPermissionsResult can answer it
        // later.
        pendingGeoCallback = callback;
        pendingGeoOrigin = origin;

        if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS[0]) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS[1])) {

            messageText = getString(R.string.location_permission_request);
        } else {

            // No rationale is needed, so the system dialog opens now; the answer arrives in
            // onRequestPermissionsResult under request code 1.
            ActivityCompat.requestPermissions(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS, 1);

            return;
        }

          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          //Yes button clicked
                            ActivityCompat.requestPermissions(Htmlarchive_1592179488_38b76b299a.this, LOCATION_PERMISSIONS, 1);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                          //No button clicked
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                          break;
                  }
              }
          };

          // Dismissing the dialog without a button counts as a denial, so the waiting page still
          // gets an answer.
          DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  //No button clicked
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
          };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1592179488_38b76b299a.this);
            builder.setMessage(messageText).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).setOnCancelListener(onCancelListener).create().show();
      }
    }
  }

  /**
   * The menu may be created after a load has started, so the progress view is applied here if
   * loading is already true; otherwise onPageStarted applies it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);

    refreshMenuItem = menu.findItem(R.id.refresh);
    if (loading) {
      refreshMenuItemState();
    }

    return super.onCreateOptionsMenu(menu);
  }

  // Shows the loading state on the refresh menu item
  protected final void refreshMenuItemState() {
    // Does nothing before the menu exists; onCreateOptionsMenu applies it then, and onPageFinished
    // removes it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Back first steps through WebView history. Only with no history, or once the view was dropped
   * after a renderer exit, does the key reach default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh uses loadUrl with currentUrl, so after an error has blanked the view the failed page
    // is fetched again; reload() is used only while no page has started yet.
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        } else {
          webView.reload();
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Pauses the WebView, stops cookie sync and clears resumed so that no error dialog is shown
   * while paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    invokeNoArgWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  /**
   * Only request code 1 with a stored location request is handled here; all other results go to
   * the base class. Location is allowed only if the result array is non-empty and every entry is
   * granted. For example, fine granted and coarse denied gives false. The stored request is then
   * cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
    }

    boolean allowed = true;

    if (grantResults.length > 0) { // If request is cancelled, the result arrays are empty.

        for (int res: grantResults) { // Check if user granted or not permissions

            allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
        }
    } else {

        allowed = false;
    }

    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

    pendingGeoCallback = null;

    pendingGeoOrigin = null;
  }

  /**
   * Mirrors onPause: resumes the WebView, restarts cookie sync and allows error dialogs again.
   */
  @Override
  public void onResume() {
    super.onResume();
    invokeNoArgWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  /**
   * WebView history goes into the same bundle that onCreate restores from when no navigation page
   * is given.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * The layout must provide the webView1 view that onCreate looks up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }
}
