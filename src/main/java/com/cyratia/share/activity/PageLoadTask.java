package com.cyratia.share.activity;

import task.BackgroundTask;

/**
 * Background task started after each page load. run hands a ScrollTask back to the UI thread.
 */
final class PageLoadTask extends BackgroundTask {

	final BrowserViewClient client;

	PageLoadTask(BrowserViewClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		client.activity.runOnUiThread(new ScrollTask(4, this));
	}
}
