/*
 * Callback for text requests: the response body on success, a message on error.
 */
package com.jaldabex.happy.http;

public interface HttpCallBack {
    void success(String result);

    void error(String error);
}
