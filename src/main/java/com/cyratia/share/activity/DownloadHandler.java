package com.cyratia.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download the web view cannot show to the app that views its url.
 */
final class DownloadHandler implements DownloadListener {
	final WebViewActivity1 activity;

	DownloadHandler(WebViewActivity1 activity) {
		this.activity = activity;
	}

	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
