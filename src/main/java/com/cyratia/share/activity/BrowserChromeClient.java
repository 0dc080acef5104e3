/*
 * Chrome client for the web view activity that ignores every page-load progress report.
 */
package com.cyratia.share.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient {

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}
}
