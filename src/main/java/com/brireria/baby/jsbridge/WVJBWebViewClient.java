/*
 * Routes the page's bridge URLs to the owning WVJBWebView and lets every other URL go through the
 * default WebViewClient handling.
 */
package com.brireria.baby.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WVJBWebViewClient extends WebViewClient {
    private WVJBWebView mWVJBWebView;


    public WVJBWebViewClient(WVJBWebView webView) {
        this.mWVJBWebView = webView;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // Every wvjbscheme URL is consumed by returning true, even one that matches none of the
        // three cases. The checks run in order: bridge loaded, then return, then queued message.
        if (url.startsWith("wvjbscheme")) {
            if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                // Local JS execution is switched off before pending messages are sent.
                mWVJBWebView.setExecuteLocalJs(false);
                mWVJBWebView.executeMessage();
            } else if (url.startsWith("wvjbscheme://return/")) {
                mWVJBWebView.handlerReturnData(url);
            } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                mWVJBWebView.flushMessageQueue();
            }

            handled = true;

        }else{
      		handled = super.shouldOverrideUrlLoading(view, url);
      	}
        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
