/*
 * Two static helpers. One builds a TLS socket factory seeded with a fresh SecureRandom; the other
 * reports whether the device has a connected active network.
 */
package com.fenrimex.ad.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Use the platform's default trust managers
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    public static boolean isNetwork(Context ctx) {
        ConnectivityManager mManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays false when either the connectivity service or the active network info is null, so
        // both no network and an unavailable service read as offline.
        boolean mConnected = false;

        if (mManager != null) {
            NetworkInfo mInfo = mManager.getActiveNetworkInfo();

            if (mInfo != null) {
                mConnected = mInfo.isConnected();
            }
        }

        return mConnected;
    }
}
