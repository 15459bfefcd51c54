/*
 * Callbacks for one download: start, progress as finished out of total size, and finish with a
 * state and saved path.
 */
package com.bratalix.mobile.util;

public interface DownloadTaskListener {
    public void onProgress(long finished, long totalSize);
    public void onFinished(int state, String savePath);
    public void onStartDownload();
}
