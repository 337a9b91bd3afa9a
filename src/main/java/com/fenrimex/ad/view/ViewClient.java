package com.fenrimex.ad.view;

import android.webkit.WebViewClient;

/**
 * View client of a FenriMexWebView, made with the view it serves: the banner page loads in the
 * view itself.
 */
public class ViewClient extends WebViewClient {

    private static final String TAG = ViewClient.class.getSimpleName();

    private FenriMexWebView mWebView;

    /**
     * Only stores the view; no WebViewClient method is overridden, so the defaults apply.
     */
    public ViewClient(FenriMexWebView webView) {
        this.mWebView = webView;
    }
}
