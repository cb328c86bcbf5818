/*
 * Exposes methods to page JavaScript under the name "Android", which RootActivity registers. Pages
 * use them to show or hide the AUTH dialog, store or erase login credentials in the "Auth"
 * preferences that RootActivity.autoLogin reads at startup, dial a number, or close the activity.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

class JsEvent {
	
	private RootActivity activity;
	
	public JsEvent(RootActivity a) {
		activity = a;
	}
	
	// ローディング表示
	@JavascriptInterface
	public void showLoading() {
		activity.showDialog(RootActivity.DIALOG_ID_AUTH);
	}
	
	// ローディング除去
	@JavascriptInterface
	public void hideLoading() {
		activity.dismissDialog(RootActivity.DIALOG_ID_AUTH);
	}
	
	// 認証保存
	@JavascriptInterface
	public void saveAuth(String shopId, String loginId, String password) {
		// 認証情報を保存
		SharedPreferences sharedPref = activity.getSharedPreferences("Auth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("shopId", shopId);
		editor.putString("loginId", loginId);
		editor.putString("password", password);
		// commit writes the values synchronously, so they are stored before the script call
		// returns.
		editor.commit();
	}
	
	// 認証廃棄
	@JavascriptInterface
	public void clearAuth() {
		activity.clearAuth();
	}
	
	// 電話
	@JavascriptInterface
	public void callTel(String tel) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The number is appended without any checks, so the dialer receives exactly the string
		// that the page passes in.
		intent.setData(Uri.parse("tel:" + tel));
	    activity.startActivity(intent);
	}
	
	// アプリ終了
	@JavascriptInterface
	public void finishApp() {
		activity.finish();
	}
}
