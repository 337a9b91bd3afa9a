package com.fenrimex.ad.session;

/**
 * Process-wide holder of the id that FenriMexWebView puts into its page URL.
 */
public class Session {

    private static final String TAG = Session.class.getSimpleName();

    /**
     * Null until set; FenriMexWebView.run throws while it is null.
     */
    private String sessionId;

    public static Session getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getId() {
        return this.sessionId;
    }

    public void setId(String id) {
        this.sessionId = id;
    }

    private static class InstanceHolder {
        private static final Session INSTANCE = new Session();
    }
}
