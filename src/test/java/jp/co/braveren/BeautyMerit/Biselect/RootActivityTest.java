/*
 * Robolectric tests of RootActivity's WebView shell. They cover what start loads or posts, the tab
 * bar, logout from the options menu, the back key over recorded pages, the loading dialog, link
 * routing in shouldOverrideUrlLoading, and the "Android" JavaScript bridge. The helpers build and
 * resume the activity, reach its WebView and client, and read or write the "Auth" preferences that
 * hold the saved login. Those preferences belong to the shared Application, so a second start() in
 * one test sees what an earlier step saved. The PostingWebView shadow is registered through
 * @Config for every WebView here.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootActivityTest.PostingWebView.class)
public class RootActivityTest {
	/**
	 * Base address that every expected URL is built from.
	 */
	static final String ROOT = "https://salon-booking.example";

	/** Records postUrl, which Robolectric's WebView shadow does not. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both stay null until postUrl runs, which is how the tests tell a POST start from a GET
		 * start.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			// Decodes the body with the default charset, so the form body can be compared as text.
			postedData = new String(data);
		}
	}

	/**
	 * setup() runs create, start and resume, so the first load or post has already happened when
	 * this returns.
	 */
	static RootActivity start() {
		return Robolectric.buildActivity(RootActivity.class).setup().get();
	}

	static WebView web(RootActivity activity) {
		return activity.findViewById(R.id.web);
	}

	static WebViewClient client(RootActivity activity) {
		return shadowOf(web(activity)).getWebViewClient();
	}

	static void saveAuth(String shopId, String loginId, String password) {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes at once so the next start() reads it, and a null value removes that key,
		// which leaves a login without a password.
		app.getSharedPreferences("Auth", 0).edit().putString("shopId", shopId)
				.putString("loginId", loginId).putString("password", password).commit();
	}

	static Map<String, ?> savedAuth() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences("Auth", 0).getAll();
	}

	@Test
	public void startLoadsHomeWithAppHeaders() {
		WebView webView = web(start());
		// In a fresh test no token is saved, so both token headers are empty strings, not missing.
		assertEquals(ROOT + "/sp/", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Map.of("Registration-Identifier", "", "Push-Token", "", "App-Id", "jp.co.braveren.BeautyMerit.Biselect",
				"Android-Token", "true"), shadowOf(webView).getLastAdditionalHttpHeaders());
	}

	@Test
	public void savedLoginPostsToLoginPage() {
		// A space, "&" and "=" show that the body is form-URL-encoded: "s 1" becomes s+1, "a&b"
		// becomes a%26b, "p=w" becomes p%3Dw.
		saveAuth("s 1", "a&b", "p=w");
		PostingWebView webView = Shadow.extract(web(start()));
		assertEquals(ROOT + "/sp/login/", webView.postedUrl);
		assertEquals("shop_code=s+1&login_id=a%26b&password=p%3Dw", webView.postedData);
		// A saved login replaces the GET, so no URL is recorded as loaded.
		assertNull(webView.getLastLoadedUrl());
	}

	@Test
	public void incompleteLoginLoadsHome() {
		// With no password the login counts as incomplete, so nothing is posted and home is
		// loaded.
		saveAuth("s1", "a", null);
		PostingWebView webView = Shadow.extract(web(start()));
		assertNull(webView.postedUrl);
		assertEquals(ROOT + "/sp/", webView.getLastLoadedUrl());
	}

	@Test
	public void tabLoadsItsPageAndAloneIsOn() {
		RootActivity activity = start();
		activity.findViewById(R.id.tab3).performClick();
		assertEquals(ROOT + "/sp/shop/", shadowOf(web(activity)).getLastLoadedUrl());
		int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
		for (int tab : tabs) {
			// getCreatedFromResId gives the drawable the background came from, so only tab3 may
			// use the "on" shape.
			int shape = shadowOf(activity.findViewById(tab).getBackground()).getCreatedFromResId();
			assertEquals(tab == R.id.tab3 ? R.drawable.button_shape_on : R.drawable.button_shape_off, shape);
		}
	}

	@Test
	public void menuLogsOutAndClearsLogin() {
		saveAuth("s1", "a", "p");
		RootActivity activity = start();
		// Item id 1 is the logout entry, and it must exist before it is clicked.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(1));
		shadowOf(activity).clickMenuItem(1);
		assertEquals(ROOT + "/sp/logout/", shadowOf(web(activity)).getLastLoadedUrl());
		assertTrue(savedAuth().isEmpty());
		// A new activity after logout finds no saved login and loads home rather than posting.
		assertEquals(ROOT + "/sp/", shadowOf(web(start())).getLastLoadedUrl());
	}

	@Test
	public void backStepsThroughRecordedPages() {
		RootActivity activity = start();
		WebView webView = web(activity);
		// The shadow WebView reports canGoBack false unless told, so it is forced true here.
		shadowOf(webView).setCanGoBack(true);
		WebViewClient client = client(activity);
		// Each finished page is recorded, giving the history login, shop, my/top.
		for (String page : new String[] {"/sp/login/", "/sp/shop/", "/sp/my/top/"}) {
			client.onPageFinished(webView, ROOT + page);
		}
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back from my/top loads the page before it, shop, and reports the key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(ROOT + "/sp/shop/", shadowOf(webView).getLastLoadedUrl());
		client.onPageFinished(webView, ROOT + "/sp/shop/");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Back from shop reaches the recorded login page, which is loaded again with ?group=salon
		// added.
		assertEquals(ROOT + "/sp/login/?group=salon", shadowOf(webView).getLastLoadedUrl());
		client.onPageFinished(webView, ROOT + "/sp/login/?group=salon");
		// tab2 loads /sp/reserve1/, as the check after the back press shows.
		activity.findViewById(R.id.tab2).performClick();
		client.onPageFinished(webView, ROOT + "/sp/reserve1/");
		activity.dispatchKeyEvent(back);
		// A full press, down then up, loads nothing new (the last URL stays reserve1) and finishes
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(ROOT + "/sp/reserve1/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadingDialogShowsWhilePageLoads() {
		RootActivity activity = start();
		client(activity).onPageStarted(web(activity), ROOT + "/sp/shop/", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client(activity).onPageFinished(web(activity), ROOT + "/sp/shop/");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The finished page is put in the activity's history list.
		assertEquals(ROOT + "/sp/shop/", activity.history.get(0));
	}

	@Test
	public void linksGoWhereTheyBelong() {
		RootActivity activity = start();
		WebView webView = web(activity);
		WebViewClient client = client(activity);
		View tabBar = activity.findViewById(R.id.tab_bar);

		// The login link is handled here: true is returned, the tab bar is hidden, and the page is
		// loaded with ?group=salon.
		assertTrue(client.shouldOverrideUrlLoading(webView, ROOT + "/sp/login/"));
		assertEquals(View.GONE, tabBar.getVisibility());
		assertEquals(ROOT + "/sp/login/?group=salon", shadowOf(webView).getLastLoadedUrl());
		// Other own pages return false so the WebView loads them itself, and the tab bar shows
		// again.
		assertFalse(client.shouldOverrideUrlLoading(webView, ROOT + "/sp/shop/"));
		assertEquals(View.VISIBLE, tabBar.getVisibility());

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
		assertViewed(activity, "mailto:a@b.example");
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
		assertViewed(activity, "https://other.example/");
		// The host is foreign even though ROOT appears in the query, so it opens outside the app.
		String share = "https://social.example/share?u=" + ROOT + "/sp/shop/";
		assertTrue(client.shouldOverrideUrlLoading(webView, share));
		assertViewed(activity, share);
		// A maps link returns false and stays in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.google.com/maps?q=salon"));
		client.onPageStarted(webView, ROOT + "/sp/my/top/", null);
		assertTrue(client.shouldOverrideUrlLoading(webView, "line://x"));
		assertViewed(activity, ROOT + "/sp/my/top/");
	}

	static void assertViewed(RootActivity activity, String uri) {
		// getNextStartedActivity takes the intent from the queue, so each call checks the next one
		// started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	@Test
	public void javascriptBridge() {
		RootActivity activity = start();
		// The bridge is registered under the name "Android", and its object is a JsEvent.
		JsEvent android = (JsEvent) shadowOf(web(activity)).getJavascriptInterface("Android");
		android.showLoading();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		android.hideLoading();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		android.callTel("0123");
		assertViewed(activity, "tel:0123");

		android.saveAuth("s1", "a", "p");
		// A new activity posting to the login page shows that the bridge saved the login.
		PostingWebView next = Shadow.extract(web(start()));
		assertEquals(ROOT + "/sp/login/", next.postedUrl);
		android.clearAuth();
		assertTrue(savedAuth().isEmpty());

		android.finishApp();
		assertTrue(activity.isFinishing());
	}
}
