package com.ralvavia.euro;

import java.io.File;

/** A DownloadReceiver listener that ignores everything; tests override what they listen to. */
class ReceiverAdapter implements DownloadReceiver.ReceiverListener {
	public void OnStreamStarted(String video_id, String title, boolean isNetwork) {
	}

	public void OnBufferUpdate(int id, int progress) {
	}

	public void OnStreamFinished(int id) {
	}

	public void OnStreamStarted(int id, String title, boolean isNetwork) {
	}

	public void OnFailedWillRetry(int id) {
	}

	public void OnFailed(int id, boolean nospace) {
	}

	public void OnUpdateDownloadProgress(int id, int progress, File file, int download_type) {
	}

	public void OnDownloadStarted(int id) {
	}

	public void OnPlayProgressUpdate(int id, int progress) {
	}

	public void OnPlayProgressUpdate(String video_id, int progress) {
	}

	public void OnStreamFinished(String video_id) {
	}

	public void onMissingDownloadedFile(String video_id, String title) {
	}
}
