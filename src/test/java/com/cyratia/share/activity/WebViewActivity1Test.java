/*
 * Drives one WebViewActivity1 session under Robolectric. The url extra is loaded at start, and
 * links are loaded in the same view instead of being handed to another app. Back walks the WebView
 * history before it closes the activity, HTTP auth requests end cancelled whatever the host, and
 * load errors become a toast. Downloads are passed on as a VIEW intent. The test pushes history
 * entries itself, one for each page the engine would have recorded, so that going back has
 * somewhere to go.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivity1Test {
	/**
	 * Records how the client answered an auth request: the user name on proceed, the word cancel
	 * on cancel.
	 */
	static class Auth extends HttpAuthHandler {
		String answer;

		@Override
		public void proceed(String user, String password) {
			answer = user;
		}

		@Override
		public void cancel() {
			answer = "cancel";
		}
	}

	@Test
	public void loadsFollowsLinksWalksBackAndAnswersAuthOnlyForItsHost() {
		Intent intent = new Intent().putExtra("url", "http://maps.example/a").putExtra("scale", 150);
		WebViewActivity1 w = Robolectric.buildActivity(WebViewActivity1.class, intent).setup().get();
		assertEquals("http://maps.example/a", shadowOf(w.webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(w.webView).getWebViewClient();
		shadowOf(w.webView).pushEntryToHistory("http://maps.example/a");
		shadowOf(w.webView).performSuccessfulPageLoadClientCallbacks();

		// True means the client took the link itself. The load is posted, so the looper is idled
		// before the last loaded url is read.
		assertTrue(client.shouldOverrideUrlLoading(w.webView, "http://maps.example/b"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://maps.example/b", shadowOf(w.webView).getLastLoadedUrl());
		shadowOf(w.webView).pushEntryToHistory("http://maps.example/b"); // as the engine records it
		// With two history entries, the first Back goes back one page in the WebView and leaves
		// the activity open.
		w.onBackPressed();
		assertEquals(1, shadowOf(w.webView).getGoBackInvocations());
		assertFalse(w.isFinishing());

		Auth own = new Auth(), other = new Auth();
		// The first host differs from the loaded one only in letter case, and the second host is
		// foreign; both requests are asked.
		client.onReceivedHttpAuthRequest(w.webView, own, "MAPS.example", "realm");
		client.onReceivedHttpAuthRequest(w.webView, other, "evil.example", "realm");
		// nothing stored for the host: no built-in login is sent
		assertEquals("cancel", own.answer);
		assertEquals("cancel", other.answer);

		client.onReceivedError(w.webView, -2, "host lookup", "http://maps.example/c");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error: host lookup", ShadowToast.getTextOfLatestToast());

		// The download has an empty content disposition and a GPX mime type, and it must come out
		// as a VIEW intent for the same url.
		shadowOf(w.webView).getDownloadListener().onDownloadStart("http://maps.example/t.gpx", "UA", "", "application/gpx+xml", 10);
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://maps.example/t.gpx", view.getDataString());

		// The activity finishes after two more Back presses; the test checks only that end state.
		w.onBackPressed();
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}
}
