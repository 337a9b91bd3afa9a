/*
 * Adapts an OkHttp callback to the app's Callback, logging every outcome first. Network failures
 * and non-2xx replies both reach onFailure. Only the body of a successful reply reaches onSuccess.
 */
package com.fenrimex.ad;

import com.fenrimex.ad.Utils.Logger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The OkHttp callback of Fenrimex.init(url, callback): hands the response body, or the failure,
 * to the caller's Callback.
 */
public class AdCallback implements com.squareup.okhttp.Callback {

    private static final String TAG = AdCallback.class.getSimpleName();

    private Fenrimex fenrimex;
    private Callback mCallback;

    public AdCallback(Fenrimex fenrimex, Callback mCallback) {
        this.fenrimex = fenrimex;
        this.mCallback = mCallback;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        Logger.e(TAG, "Failure: %s", e.getMessage());
        if (mCallback != null) {
            mCallback.onFailure(e);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The body is read and logged before the null check, so it is consumed even when no caller
        // is listening.
        String body = response.body().string();
        Logger.d(TAG, "Response: %s", body);
        if (mCallback == null) {
            return;
        }
        if (response.isSuccessful()) {
            mCallback.onSuccess(body);
        } else {
            // An unsuccessful status becomes an IOException naming the code; for example, a 404
            // reply gives "HTTP 404".
            mCallback.onFailure(new IOException("HTTP " + response.code()));
        }
    }
}
