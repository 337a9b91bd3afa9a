package com.fenrimex.ad;

/**
 * Receives the outcome of Fenrimex.init(url, callback): the response body, or the failure.
 */
public interface Callback {

    /**
     * Gets the full body of a 2xx reply.
     */
    void onSuccess(String response);

    void onFailure(Exception e);
}
