package com.fenrimex.ad.view;

import android.webkit.WebChromeClient;

/**
 * Chrome client of a FenriMexWebView, made with the view it serves.
 */
public class ChromeClient extends WebChromeClient {

    private static final String TAG = ChromeClient.class.getSimpleName();

    private FenriMexWebView mWebView;

    /**
     * Only stores the view; every WebChromeClient callback keeps its default.
     */
    public ChromeClient(FenriMexWebView webView) {
        this.mWebView = webView;
    }
}
