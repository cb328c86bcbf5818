/*
 * Hosts the app's WebView and its bottom tab bar. On creation it wires up CustomWebViewClient,
 * MyWebChromeClient and JsEvent, then either posts the stored credentials to the login page or
 * loads the home tab. Every load through loadUrl attaches the stored FCM registration id as
 * headers; the id is saved by storeRegistrationId, which the messaging service also calls, and it
 * is discarded when the app version code changes. A history list filled by the WebView client
 * drives a custom back-key behaviour that keeps users off the bare login page.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RootActivity extends Activity {
	/** Loadingダイアログ */
	public static final int DIALOG_ID_LOADING = 0;
	/** ログイン情報 */
	public static final int DIALOG_ID_AUTH = 1;
	
	private static final String TAG = "jp.co.braveren";
	private static final String PROPERTY_REG_ID = "registrationId";
	/**
	 * Used only as a preferences key for the saved version code; the string is not compared with
	 * any version.
	 */
	public static final String PROPERTY_APP_VERSION = "1.0.0";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	private WebView webView;
	private String regid;
	
	/**
	 * URLs of finished pages in load order, appended by CustomWebViewClient and cleared whenever a
	 * tab is loaded.
	 */
	protected ArrayList<String> history;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		
        webView = findViewById(R.id.web);
        
        // WebViewキャッシュを消去
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new CustomWebViewClient(this));
       	webView.setWebChromeClient(new MyWebChromeClient(this));
        
        // JavaScriptの許可
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsEvent's methods as window.Android.
        webView.addJavascriptInterface(new JsEvent(this), "Android");

        // 自動認証あるか？
        if (autoLogin()) return;
        
        // ホーム画面表示
		loadWebView(R.id.tab1);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is active only between onStart and onStop, but the service also stores
		// tokens itself, so none are lost while the activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver,
				new IntentFilter("MyFCMToken"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
	}

	private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts on "MyFCMToken" come from the messaging service, which always puts a
			// "token" extra.
			String regId = intent.getExtras().getString("token");
			storeRegistrationId(RootActivity.this, regId);
		}
	};

	/**
	 * Gets the stored FCM registration ID.
	 *
	 * @return registration ID, or empty string if none is stored or the app
	 * version has changed since it was stored.
	 */
	private String getRegistrationId() {
		final SharedPreferences prefs = getFCMPreferences(this);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// A registration stored under another app version is not used.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(this);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static SharedPreferences getFCMPreferences(Context context) {
		return context.getSharedPreferences(
				RootActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package always exists, so the checked exception is wrapped rather than
			// declared.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Static so that the messaging service can store a token without an activity instance.
	 */
	static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getFCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// The version code is saved with the id so that getRegistrationId can reject the id after
		// an app update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * 画面表示
	 * @param actionId
	 */
	private void loadWebView(int actionId) {
		// initialization
		initHistory();
		
		// An id that is not one of the four tabs leaves the URL empty, and that empty string is
		// passed to loadUrl.
		String url = "";
		if (actionId == R.id.tab1) {
			url = getString(R.string.root_url) + "/sp/";
		}
		else if (actionId == R.id.tab2) {
			url = getString(R.string.root_url) + "/sp/reserve1/";
		}
		else if (actionId == R.id.tab3) {
			url = getString(R.string.root_url) + "/sp/shop/";
		}
		else if (actionId == R.id.tab4) {
			url = getString(R.string.root_url) + "/sp/my/top/";
		}
		
		loadUrl(url);
	}
	
	/**
	 * 自動認証
	 */
	private boolean autoLogin() {
        SharedPreferences sharedPref = getSharedPreferences("Auth", Context.MODE_PRIVATE);
        String shopId = sharedPref.getString("shopId", null);
        String loginId = sharedPref.getString("loginId", null);
        String password = sharedPref.getString("password", null);
        
        // 認証情報が取れたら自動認証
        if ((shopId != null) && (loginId != null) && (password != null)) {
        	// Each value is URL-encoded as a form field; postUrl sends the body without the
        	// registration headers that loadUrl adds.
        	String postData = "shop_code=" + URLEncoder.encode(shopId) + "&login_id=" + URLEncoder.encode(loginId) + "&password=" + URLEncoder.encode(password);
        	String authURL = getString(R.string.root_url) + "/sp/login/";
        	webView.postUrl(authURL, postData.getBytes());
        	return true;
        }
        return false;
	}
	
	/**
	 * 認証情報を破棄
	 */
	protected void clearAuth() {
		// 認証情報を削除
		SharedPreferences sharedPref = getSharedPreferences("Auth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("shopId");
        editor.remove("loginId");
        editor.remove("password");
		editor.commit();
	}
	
	/**
	 * メニュー選択
	 * @param v
	 */
	public void onClickMenu(View v) {
		// メニュー背景を元に戻す
		LinearLayout tabBar = findViewById(R.id.tab_bar);
		// Every tab loses its highlight first, so only the tapped one ends up highlighted.
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabBar.getChildAt(i).setBackgroundResource(R.drawable.button_shape_off);
		}
		// 押したボタンのみ背景変更
		v.setBackgroundResource(R.drawable.button_shape_on);
		
		// 画面表示
		loadWebView(v.getId());
	}
	
	protected void initHistory() {
		history = new ArrayList<String>();
	}
	
	public void loadUrl(String url) {
		// This is empty when no id is stored or the app version changed, and the headers still go
		// out with that empty value.
		String regIdentifier = getRegistrationId();
		
		
		Map<String, String> customHeaders = new HashMap<String, String>();
		customHeaders.put("Registration-Identifier", regIdentifier);
		Log.i(TAG, "Sending registrationID = " + regIdentifier);
		// The same id is sent under two header names.
		customHeaders.put("Push-Token", regIdentifier);
		customHeaders.put("App-Id", getPackageName());
		customHeaders.put("Android-Token", "true");
		
		webView.loadUrl(url, customHeaders);
	}
	
	/** メニュー作成 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// ルートURLに数字が含まれる場合はメニューを追加しない。
		String sitePublicUrl = getString(R.string.root_url);
		// Any digit anywhere matches; for example, a root URL that contains a port number skips
		// the extra menu item.
		if (sitePublicUrl.matches(".*\\d.*")) {
			return true;
		}
		boolean result = super.onCreateOptionsMenu(menu);
		menu.addSubMenu(Menu.NONE, Menu.FIRST, Menu.NONE, "\u5e97\u8217\u4e00\u89a7");
		return result;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item logs out; clearing the stored credentials stops autoLogin from signing in
		// again on the next start.
		loadUrl(getString(R.string.root_url) + "/sp/logout/");
		clearAuth();
		
	    return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * 各種ダイアログ表示
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Unknown ids fall through to the AUTH case and get a plain Dialog.
		switch (id) {
		
			/* ローディング */
			case DIALOG_ID_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Loading...");
				dialog = progressDialog;
				break;
				
	
			/* 認証情報 */
			default:
			case DIALOG_ID_AUTH:
				dialog = new Dialog(this);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Example: history [A, B, C] removes C, reads B, removes B to leave [A], then loads B,
			// and onPageFinished restores [A, B]. With one entry or none, the default back
			// behaviour applies.
			if (history.size() > 1) {
				// 履歴から戻る
	    		// 現在の履歴を削除する
	    		history.remove(history.size() - 1);
	    		// その前の履歴を引っ張り出す。
	    		String url = history.get(history.size() - 1);
	    		// 読み込み時に再登録されるので消す。
	    		history.remove(history.size() - 1);
	    		
	            // ログイン画面遮断
	            if ((url.indexOf("/login/") != -1) && (url.indexOf("group=") == -1)) {
					String forceUrl = getString(R.string.root_url) + "/sp/login/?group=" + getString(R.string.group_key);
					loadUrl(forceUrl);
					Log.i(TAG, "History back with login.");
	            }
	            else {
	            	loadUrl(url);
	            }
	        	return true;
			}
	    }
		return super.onKeyDown(keyCode, event);
	}
}
