package com.cyratia.share.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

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
		// The WebView's stored credentials for host and realm are sent only when the challenging
		// host matches the host of the launched url, ignoring case. Otherwise, or with none
		// stored, the default handling applies.
		String urlHost = activity.url == null ? null : Uri.parse(activity.url).getHost();
		String[] login = WebViewDatabase.getInstance(activity).getHttpAuthUsernamePassword(host, realm);
		if (login != null && host != null && host.equalsIgnoreCase(urlHost))
			handler.proceed(login[0], login[1]);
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
