package com.zenvaria.hotsongs;

/**
 * Told of a download's progress: current bytes of total (-1 when the server sends no length).
 * Returning false stops the copy.
 */
public interface DownloadingCallback {
    boolean updateProgress(long current, long total);
}
