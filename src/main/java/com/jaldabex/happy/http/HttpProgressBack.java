/*
 * Download callback: byte progress updates, then the saved File or an error.
 */
package com.jaldabex.happy.http;

import java.io.File;

/**
 * 带进度的下载回调
 */
public interface HttpProgressBack {
    void progress(long total, long current, boolean isDownloading);

    void success(File result);

    void error(String error);
}
