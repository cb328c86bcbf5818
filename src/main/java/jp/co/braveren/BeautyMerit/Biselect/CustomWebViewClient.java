/*
 * Hooks into a WebView's page lifecycle and link handling for RootActivity. Each page start shows
 * the loading dialog and records the URL, and each finish dismisses the dialog and appends the URL
 * to the activity's history list, which the back key uses. Link clicks either stay in the WebView,
 * are rerouted to a forced login page, or are handed to another app through an ACTION_VIEW intent.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

class CustomWebViewClient extends WebViewClient {
	
	private RootActivity activity;
	private String startUrl;
	
	private boolean isLoading = false;
	
	public CustomWebViewClient(RootActivity a) {
		activity = a;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Kept so that a later non-http link can open this page in an outside app instead.
		startUrl = url;
		
		activity.showDialog(RootActivity.DIALOG_ID_LOADING);
		// Set only after the dialog is shown, so onPageFinished dismisses it only when this client
		// actually showed it.
		isLoading = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// history can be null here if a page finishes before anything has called initHistory, so
		// it is created on demand.
		if (activity.history == null) {
			Log.i("jp.co.braveren", "History gone. And create.");
			activity.initHistory();
		}
		
		// Every finished load appends its URL, including reloads, so RootActivity.onKeyDown
		// removes entries before going back.
		activity.history.add(url);
		Log.i("jp.co.braveren", activity.history.toString());
		
		if (isLoading) {
			activity.dismissDialog(RootActivity.DIALOG_ID_LOADING);
			isLoading = false;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i("jp.co.braveren", "Call shouldOverrideUrlLoading : " + url);
		
		// mailto処理
		if (url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			return true;
		}
		
		// http以外のリンクは開始URLをブラウザで開く。
		if (url.startsWith("http:") || url.startsWith("https:")) {
			// RECOSALO領域でクリックした外部リンクでなければ、ブラウザで開く。
			// 判定はURLの一部ではなくホストとパスで行う(RECOSALO領域もサイトのホスト内に限る)。
			Uri uri = Uri.parse(url);
			// The leading dot makes a bare host match too: "google.com" becomes ".google.com" and
			// passes the suffix test, while a host that merely ends in "google.com" without a dot
			// boundary does not.
			String host = "." + uri.getHost();
			// String.valueOf turns a null path into "null", so startsWith below cannot throw.
			String path = String.valueOf(uri.getPath());
			// Links on the listed hosts stay in the WebView, and any other http or https link
			// opens outside it.
			if (
				(host.endsWith(".salon-booking.example")) || 
				(host.endsWith(".salon-booking.example") && path.startsWith("/recosalo/")) ||
				(host.endsWith(".google.com") && path.startsWith("/maps"))
			) {
				// ログイン画面にリダイレクトされる処理
				if (
					(url.indexOf("/login/") != -1) &&
					(url.indexOf("group=") == -1)
				) {
					// タブバー非表示
					LinearLayout tabBar = activity.findViewById(R.id.tab_bar);
					tabBar.setVisibility(View.GONE);
					
					// 強制送り画面に移す。
					String forceUrl = activity.getString(R.string.root_url) + "/sp/login/?group=" + activity.getString(R.string.group_key);
					// The forced URL contains "group=", so it does not match this login test
					// again; returning true cancels the original load.
					activity.loadUrl(forceUrl);
					return true;
				}
				else {
					// ログイン画面以外ならタブバー表示
					LinearLayout tabBar = activity.findViewById(R.id.tab_bar);
					tabBar.setVisibility(View.VISIBLE);
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
				return true;
			}
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The outside app gets the last started page, not the clicked URL.
			intent.setData(Uri.parse(startUrl));
			activity.startActivity(intent);
			return true;
		}
	}
	
	
}
