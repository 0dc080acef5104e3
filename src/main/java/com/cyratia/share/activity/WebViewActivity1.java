/*
 * Activity that fills the screen with a WebView and loads the "url" extra at the initial zoom from
 * the "scale" extra, default 100. BrowserViewClient handles loads, auth and errors and reads this
 * activity's url field for host checks, so url is set before loading. Back steps through page
 * history before leaving.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * Simple WebView activity to load a remote url.
 */
public class WebViewActivity1 extends FragmentActivity {

    WebView webView;
    String url = "http://www.google.de";
    int scale = 200;
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        Intent intent = getIntent();
        // The field defaults are replaced here, and a missing "url" extra leaves url null.
        url = intent.getStringExtra("url");
        scale = intent.getIntExtra("scale", 100);

        // ----- WebView settings ----------
        webView.setWebViewClient(new BrowserViewClient(this));
        webView.setWebChromeClient(new BrowserChromeClient());

        final WebSettings webSettings = webView.getSettings();
        // JavaScript on, pinch zoom without on-screen buttons, no scrollbars, and downloads passed
        // to DownloadHandler.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setInitialScale(scale);
        webView.setDownloadListener(new DownloadHandler(this));

        webView.loadUrl(url);
    }
    
    @Override
    public final void onBackPressed() {
    	if(webView.canGoBack())
    		webView.goBack();
    	else {
    		super.onBackPressed();
    	}
    }

    @Override
	public final void onResume() {
		super.onResume();
	}
    
}
