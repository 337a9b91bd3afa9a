/*
 * Web view that shows a banner page. Its constructors turn on JavaScript, turn off caching, make
 * the background transparent, and attach ChromeClient and ViewClient. run then loads a page whose
 * path is the Session id. That id must be stored through Fenrimex.init beforehand.
 */
package com.fenrimex.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenrimex.ad.Utils.Logger;
import com.fenrimex.ad.session.Session;

public final class FenriMexWebView extends WebView {

    private static final String TAG = FenriMexWebView.class.getSimpleName();

    private static final String URL_FORMAT = "https://html.bannerkit.example/app/%s.html";
    private static final String VERSION_PARAM = "version";
    private static final String PACKAGE_NAME_PARAM = "packagename";
    private static final String MODEL_PARAM = "model";
    private static final String DEVICE_PARAM = "device";

    public FenriMexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public FenriMexWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    @SuppressWarnings("all")
    private void initWebView() {
        WebSettings mSetting = getSettings();
        mSetting.setJavaScriptEnabled(true);
        mSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setWebChromeClient(new ChromeClient(this));
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new ViewClient(this));
    }

    /**
     * Requires Fenrimex.init(appId) to have run first, otherwise throws.
     */
    public void run(MODEL mModel) {
        if (Session.getInstance().getId() == null) {
            throw new RuntimeException("Session not set id !!");
        }

        if (mModel == null) {
            throw new RuntimeException("Model not set id !!");
        }

        Uri.Builder mBuilder = Uri.parse(String.format(URL_FORMAT, Session.getInstance().getId())).buildUpon();
        mBuilder.appendQueryParameter(PACKAGE_NAME_PARAM, this.getContext().getPackageName());
        // Removing every 'M' from the constant name leaves just the size, so M320x50 becomes
        // 320x50. The prefix is there because a Java enum constant cannot start with a digit.
        mBuilder.appendQueryParameter(MODEL_PARAM, mModel.toString().replace("M", ""));
        mBuilder.appendQueryParameter(VERSION_PARAM, "v1.0.0-20150525");
        mBuilder.appendQueryParameter(DEVICE_PARAM, Build.MODEL);
        String mUrl = mBuilder.build().toString();

        Logger.d(TAG, "Url: %s", mUrl);

        loadUrl(mUrl);
    }

    public enum MODEL {
        M320x50, M300x50, M300x250
    }
}
