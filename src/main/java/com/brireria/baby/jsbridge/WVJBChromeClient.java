package com.brireria.baby.jsbridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Injects the bridge script once per page load, when the load completes, unless the page asked for
 * the bridge itself (setExecuteLocalJs(false)).
 */
public class WVJBChromeClient extends WebChromeClient {
	private WVJBWebView mWVJBWebView;

	private boolean injected;

	public WVJBChromeClient(WVJBWebView webView) {
		this.mWVJBWebView = webView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Progress below 100 marks a new load, so the next 100 injects again; repeated 100s inject
		// only once.
		if (newProgress < 100) {
			injected = false;
		} else if (!injected && mWVJBWebView.isExecuteLocalJs()) {
			injected = true;
			mWVJBWebView.executeMessage();
		}
	}
}
