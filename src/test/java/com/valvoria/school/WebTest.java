/*
 * Robolectric tests run against both web screens, which behave the same. Helpers stand in for the
 * WebView itself: show() replays a page load through the screen's WebViewClient and the shadow's
 * history, tap() and fail() feed link and error callbacks, and install() registers outside
 * activities so intents resolve. Tests assert on the started intents, toasts, dialogs and the
 * shadow's last loaded URL. ShadowToast and ShadowDialog are reset between checks so each
 * assertion sees only what the current step produced.
 */
package com.valvoria.school;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two web screens (the same screen twice): page, links, refresh, back, errors, downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * Every test loops over both; appLinkOpensTheOtherScreenAtItsPage pairs them by index.
	 */
	private static final Class<?>[] SCREENS = { Htmlarchive_1592179488_38b76b299a.class, Htmlarchive_1592205029_3a0cf26d0b.class };
	private final Application app = RuntimeEnvironment.getApplication();

	private static String asset(Class<?> screen, String page) {
		// Each screen's pages sit in an asset folder named after its class's simple name.
		return "file:///android_asset/" + screen.getSimpleName() + "/" + page;
	}

	private Activity start(Class<?> screen, Intent intent) {
		// asSubclass gives buildActivity a Class<? extends Activity>; a null intent means the
		// default start intent.
		return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	/** What the WebView does when it shows a page: the client hears of it, the page joins the history. */
	private static void show(Activity activity, String url) {
		// The order of started, history push and finished matches a real load; the history entry
		// is what later lets Back go back.
		WebView view = webView(activity);
		client(activity).onPageStarted(view, url, null);
		shadowOf(view).pushEntryToHistory(url);
		client(activity).onPageFinished(view, url);
	}

	/** A tap on a link: true = the screen took it, false = the WebView loads it. */
	private static boolean tap(Activity activity, String url) {
		// Uses the WebResourceRequest overload with a main-frame request, as a user's link tap
		// would arrive.
		return client(activity).shouldOverrideUrlLoading(webView(activity), request(url, true));
	}

	private static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			// A GET with a user gesture and no headers is what a plain link tap looks like.
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	private static void fail(Activity activity, String url, boolean mainFrame) {
		// ERROR_HOST_LOOKUP with the matching description; mainFrame decides whether the failed
		// load was the page or one of its resources.
		client(activity).onReceivedError(webView(activity), request(url, mainFrame), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
	}

	/** An outside app that takes the action on URIs of the scheme (the given MIME type, if any). */
	private void install(String action, String scheme, String type) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The package name comes from the scheme, plus ".typed" when a MIME type is given, so
		// typed and untyped handlers of one scheme are separate apps.
		ComponentName other = new ComponentName("app." + scheme + (type == null ? "" : ".typed"), "App");
		pm.addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents resolve only to filters with CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		if (type != null) {
			filter.addDataType(type);
		}
		pm.addIntentFilterForActivity(other, filter);
	}

	/** Each web screen shows its bundled page from the app's assets, under its own title. */
	@Test
	public void showsTheBundledPage() throws Exception {
		String[] titles = { "About the School", "School News" };
		for (int i = 0; i < SCREENS.length; i++) {
			Activity activity = start(SCREENS[i], null);
			assertEquals(titles[i], activity.getTitle().toString());
			assertEquals(asset(SCREENS[i], "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
			// open throws if the asset is absent, so this also checks that the page is bundled.
			app.getAssets().open(SCREENS[i].getSimpleName() + "/index.html").close();
		}
	}

	/**
	 * Web and file links load in the view; the page's tel:, sms:, mailto:, geo:, market: and
	 * vnd.youtube: links start the matching app, or show a toast where no such app is installed.
	 */
	@Test
	public void linksLoadInTheViewOrStartTheMatchingApp() throws Exception {
		// link, intent action, scheme, scheme-specific part, toast without an app
		String[][] links = {
			{ "tel:+15550100", Intent.ACTION_DIAL, "tel", "+15550100", "No phone dialer is available." },
			{ "sms:+15550101", Intent.ACTION_SENDTO, "smsto", "+15550101", "No app found to open this link." },
			{ "mailto:office@example.org", Intent.ACTION_VIEW, "mailto", "office@example.org", "No email app is set up." },
			{ "geo:45.4642,9.1900", Intent.ACTION_VIEW, "geo", "45.4642,9.1900", "No app found to show this location." },
			{ "market://details?id=com.valvoria.school", Intent.ACTION_VIEW, "market", "//details?id=com.valvoria.school", "No app store found to open this link." },
			{ "vnd.youtube:ValvoriaSch1", Intent.ACTION_VIEW, "vnd.youtube", "ValvoriaSch1", "No app found to open this link." },
		};
		// With activity checking on, starting an unresolvable intent fails, so the screens' no-app
		// paths, which show a toast, are really exercised.
		shadowOf(app).checkActivities(true);
		Activity[] activities = new Activity[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			Activity activity = activities[i] = start(SCREENS[i], null);
			// http and asset links return false, so the WebView loads them and no activity is
			// started.
			assertFalse(tap(activity, "http://localhost:8765/podcast/feed.xml"));
			assertFalse(tap(activity, asset(SCREENS[i], "about.html")));
			assertNull(shadowOf(activity).getNextStartedActivity());
			for (String[] link : links) {
				// Reset per link so the toast checked is the one this tap produced.
				ShadowToast.reset();
				assertTrue(link[0], tap(activity, link[0]));
				assertEquals(link[0], link[4], ShadowToast.getTextOfLatestToast());
				assertNull(link[0], shadowOf(activity).getNextStartedActivity());
			}
		}
		for (String[] link : links) {
			// Registers one outside app per link, matching its action and scheme; smsto is
			// installed for the sms: link because that is the scheme the screen sends.
			install(link[1], link[2], null);
		}
		// The activities started before the install are reused, so resolution is checked at tap
		// time, not at screen start.
		for (Activity activity : activities) {
			for (String[] link : links) {
				ShadowToast.reset();
				assertTrue(link[0], tap(activity, link[0]));
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[0], link[1], started.getAction());
				assertEquals(link[0], link[2], started.getData().getScheme());
				assertEquals(link[0], link[3], started.getData().getSchemeSpecificPart());
				assertNull(link[0], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** An in-app link andromo://<screen>/<page> opens that screen, which shows that page. */
	@Test
	public void appLinkOpensTheOtherScreenAtItsPage() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			// 1 - i picks the other screen: 0 gives 1 and 1 gives 0.
			Class<?> other = SCREENS[1 - i];
			Activity activity = start(SCREENS[i], null);
			assertTrue(tap(activity, "andromo://" + other.getSimpleName() + "/about.html"));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(other.getName(), started.getComponent().getClassName());
			// The extra holds the path with its leading slash; starting the other screen with this
			// intent loads its asset about.html.
			assertEquals("/about.html", started.getStringExtra("com.valvoria.school.NAVIGATION_PAGE"));
			assertEquals(asset(other, "about.html"), shadowOf(webView(start(other, started))).getLastLoadedUrl());

			// A link with no path opens the screen without a NAVIGATION_PAGE extra.
			assertTrue(tap(activity, "andromo://Contact_1593376720_f6cacafc87"));
			started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Contact_1593376720_f6cacafc87.class.getName(), started.getComponent().getClassName());
			assertFalse(started.hasExtra("com.valvoria.school.NAVIGATION_PAGE"));
		}
	}

	/** Menu Refresh loads the page shown again; Back walks the page history, then leaves the screen. */
	@Test
	public void refreshReloadsAndBackWalksTheHistoryThenLeaves() throws Exception {
		for (Class<?> screen : SCREENS) {
			Activity activity = start(screen, null);
			ShadowWebView view = shadowOf(webView(activity));
			show(activity, asset(screen, "index.html"));
			assertFalse(tap(activity, asset(screen, "about.html")));
			// The history now holds index.html and about.html.
			show(activity, asset(screen, "about.html"));

			// Refresh reloads the page shown, about.html, not the first page.
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
			assertEquals(asset(screen, "about.html"), view.getLastLoadedUrl());

			back(activity);
			// With two history entries, the first Back calls goBack once and the screen stays
			// open.
			assertEquals(1, view.getGoBackInvocations());
			assertFalse(activity.isFinishing());
			back(activity);
			// Only one entry is left, so the second Back leaves the screen.
			assertTrue(activity.isFinishing());
		}
	}

	private static void back(Activity activity) {
		// Back is sent as a down and an up event, then the main looper runs what they posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Back still leaves the screen after the page's renderer has gone (the screen drops its WebView then). */
	@Test
	public void backLeavesAfterTheRendererIsGone() throws Exception {
		for (Class<?> screen : SCREENS) {
			Activity activity = start(screen, null);
			WebView view = webView(activity);
			// Returning true means the screen handled the crash itself; the null detail is
			// accepted.
			assertTrue(client(activity).onRenderProcessGone(view, null));
			back(activity);
			assertTrue(activity.isFinishing());
		}
	}

	/**
	 * A failed load of the page shown blanks it and offers "No Internet connection" with Retry
	 * and Cancel; Retry (and Refresh) load the failed page again. A failed image or script does not.
	 */
	@Test
	public void failedPageLoadOffersRetry() throws Exception {
		for (Class<?> screen : SCREENS) {
			Activity activity = start(screen, null);
			ShadowWebView view = shadowOf(webView(activity));
			String page = "http://localhost:8765/news.html";
			show(activity, page);

			// A failed image is not a main-frame load, so no dialog appears.
			fail(activity, "http://localhost:8765/logo.png", false);
			assertNull(ShadowDialog.getLatestDialog());

			fail(activity, page, true);
			// The failed page is replaced with about:blank.
			assertEquals("about:blank", view.getLastLoadedUrl());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
			assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// Retry reloads the page that failed and closes the dialog once the looper has run.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(page, view.getLastLoadedUrl());
			assertFalse(dialog.isShowing());

			// the blank page shown after a second failure is not what Refresh reloads
			fail(activity, page, true);
			// Reports about:blank starting after the second failure; Refresh must still reload the
			// failed page, not the blank one.
			client(activity).onPageStarted(webView(activity), "about:blank", null);
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			assertEquals(page, view.getLastLoadedUrl());
			// Clears the latest dialog so the next screen's null check at the image failure starts
			// from nothing.
			ShadowDialog.reset();
		}
	}

	/** A download goes to a viewer for its type, else to an app for the URL. */
	@Test
	public void downloadGoesToAViewer() throws Exception {
		String url = "http://localhost:8765/podcast/episode1.mp3";
		shadowOf(app).checkActivities(true);
		// Only an untyped http viewer exists, so the intent carries the URL alone, with no type.
		install(Intent.ACTION_VIEW, "http", null);
		for (Class<?> screen : SCREENS) {
			Activity activity = start(screen, null);
			shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "WebView", "attachment", "audio/mpeg", 1000);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
			assertNull(started.getType());
		}
		// Once a viewer for audio/mpeg exists, the intent carries the download's MIME type as
		// well.
		install(Intent.ACTION_VIEW, "http", "audio/mpeg");
		for (Class<?> screen : SCREENS) {
			Activity activity = start(screen, null);
			shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "WebView", "attachment", "audio/mpeg", 1000);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
			assertEquals("audio/mpeg", started.getType());
		}
	}

	/**
	 * The link rules the screens rest on: tel:// and smsto:// forms, an sms body, in-app links by
	 * screen name in any case, links to no screen, an empty link, WebView's own asset page.
	 */
	@Test
	public void linkRoutingRules() throws Exception {
		Activity activity = start(Htmlarchive_1592205029_3a0cf26d0b.class, null);

		assertTrue(tap(activity, "tel://5550100"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("tel:5550100", started.getDataString());

		assertTrue(tap(activity, "smsto://5550101"));
		assertEquals("5550101", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
		assertTrue(tap(activity, "sms:5550101?body=Hello%20school"));
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals("5550101", started.getData().getSchemeSpecificPart());
		// The body query is removed from the number and decoded into the sms_body extra, so %20
		// becomes a space.
		assertEquals("Hello school", started.getStringExtra("sms_body"));

		assertTrue(tap(activity, "andromo://contact_1593376720_F6CACAFC87"));
		assertEquals(Contact_1593376720_f6cacafc87.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Links naming no screen, a name that is not a screen, and a link without a host all show
		// "Could not open" and the link, and start nothing.
		String[] nowhere = { "andromo://Nowhere/page.html", "andromo://UriUtils", "andromo:/about.html" };
		for (String link : nowhere) {
			ShadowToast.reset();
			assertTrue(link, tap(activity, link));
			assertNull(link, shadowOf(activity).getNextStartedActivity());
			assertEquals(link, "Could not open " + link, ShadowToast.getTextOfLatestToast());
		}

		// The String overload with an empty link returns true, so the WebView loads nothing.
		assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), ""));
		// WebView's own asset path stays in the view and starts no activity.
		assertFalse(tap(activity, "file:///android_asset/webkit/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
