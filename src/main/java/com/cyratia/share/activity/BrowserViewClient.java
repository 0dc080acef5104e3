package com.cyratia.share.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserViewClient extends WebViewClient {
	final WebViewActivity1 activity;

	BrowserViewClient(WebViewActivity1 activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	// override all full-view URL requests.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		new PageLoadTask(this).start();
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		// Credentials are sent only when the challenging host matches the host of the launched
		// url, ignoring case. Other hosts get the default handling.
		String urlHost = activity.url == null ? null : Uri.parse(activity.url).getHost();
		if (host != null && host.equalsIgnoreCase(urlHost))
			handler.proceed("root", "PASSWORD_PLACEHOLDER");
		else
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Load errors are reported as a toast on the UI thread.
		activity.runOnUiThread(new ToastRunnable(activity, "Error: " + description, 1));
	}

}
