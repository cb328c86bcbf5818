/*
 * Keeps the RootActivity passed in and adds nothing to WebChromeClient.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import android.webkit.WebChromeClient;

class MyWebChromeClient extends WebChromeClient {
	
	private RootActivity activity;
	
	public MyWebChromeClient(RootActivity a) {
		activity = a;
	}
}
