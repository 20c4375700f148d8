/*
 * Callback for plain downloads: the saved File on success, a message on error.
 */
package com.jaldabex.happy.http;

import java.io.File;

public interface HttpDownBack {
    void success(File result);

    void error(String error);
}
