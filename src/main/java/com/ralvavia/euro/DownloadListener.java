package com.ralvavia.euro;

/**
 * Receives a conversion's lifecycle on the UI thread: a start, progress updates, then either a
 * link or an engine id with an error code.
 */
public interface DownloadListener {

    public void OnComplete(Track t, boolean isStreamRequest, String url, int type);
    public void OnError(Track t, boolean isStreamRequest, int engine, String error, int type);
    public void OnStarted(Track t, boolean isStreamRequest, int type);
    public void onConvertingProgressChanges(Track t, boolean isStreamRequest, int progress, int type);
}
