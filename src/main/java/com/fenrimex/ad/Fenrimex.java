/*
 * Holds one process-wide HTTP client and records the app id that the web view needs later. The
 * single-argument init only stores the id in Session, which FenriMexWebView.run reads. The
 * two-argument init instead treats its string as a request URL. It sends that request
 * asynchronously and hands this instance and the caller's callback to AdCallback.
 */
package com.fenrimex.ad;

import com.fenrimex.ad.session.Session;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

public class Fenrimex {

    private static final String TAG = Fenrimex.class.getSimpleName();

    private OkHttpClient httpClient;
    private CookieManager cookieManager;

    private Fenrimex() {
        this.httpClient = new OkHttpClient();
        this.httpClient.setConnectTimeout(10L, TimeUnit.SECONDS);
        this.httpClient.setFollowRedirects(true);
        // A single cookie store that accepts every cookie is attached to the client, so all calls
        // made through it share cookies.
        this.cookieManager = new CookieManager();
        this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        this.httpClient.setCookieHandler(this.cookieManager);
    }

    public static Fenrimex getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(String appId) {
        Session.getInstance().setId(appId);
    }

    public void init(String appId, final Callback mCallback) {
        Request.Builder mBuilder = new Request.Builder();
        mBuilder.addHeader("User-Agent", "bannerkit");
        mBuilder.url(appId);
        Request mRequest = mBuilder.build();

        Call call = this.httpClient.newCall(mRequest);
        call.enqueue(new AdCallback(this, mCallback));
    }

    private static class InstanceHolder {
        private static final Fenrimex INSTANCE = new Fenrimex();
    }
}
