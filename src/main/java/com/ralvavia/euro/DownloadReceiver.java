/*
 * Sits between the download and player services and a UI-side listener. A service calls send with
 * one of the codes below and a Bundle, and onReceiveResult reads the keys that code carries and
 * makes a single listener call. The listener is fixed at construction, and with a non-null Handler
 * each call runs on that Handler's thread. Playback codes name an item either by int id or by
 * video_id, and that choice picks the matching overload.
 */
package com.ralvavia.euro;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

/**
 * Translates result codes sent by DownloadService and PlayerService into listener calls. Codes
 * with no case are ignored. The 827x stream codes carry a string video_id instead of the int id.
 */
public class DownloadReceiver extends ResultReceiver {
	private ReceiverListener listener;

	public DownloadReceiver(Handler handler, ReceiverListener listener) {
		super(handler);
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		// The Bundle is read unconditionally, so every sender must pass one. "id" is fetched for
		// every code and reads as 0 where the sender put none, as with the video_id codes, which
		// ignore it.
		int id = resultData.getInt("id");

		switch (resultCode) {
		case PlayerService.UPDATE_PLAY_STATE_FINISHED:
			listener.OnStreamFinished(id);
			break;

		case PlayerService.UPDATE_PLAY_STATE_STARTED:
			String title = resultData.getString("title");
			boolean isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(id, title, isNetwork);
			break;

		case PlayerService.UPDATE_PLAY_BUFFER:
			int progress = resultData.getInt("progress");
			listener.OnBufferUpdate(id, progress);
			break;

		case PlayerService.UPDATE_PLAY_PROGRESS:
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(id, progress);
			break;

		case PlayerService.UPDATE_PLAY_PROGRESS_DOWNLOADED:
			String video_id = resultData.getString("video_id");
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(video_id, progress);
			break;

		case PlayerService.UPDATE_PLAY_STATE_FINISHED_DOWNLOADED:
			video_id = resultData.getString("video_id");
			listener.OnStreamFinished(video_id);
			break;

		case PlayerService.UPDATE_PLAY_STATE_STARTED_DOWNLOADED:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(video_id, title, isNetwork);
			break;
		case PlayerService.MISSING_FILE_DOWNLOADED:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			listener.onMissingDownloadedFile(video_id, title);
			break;

		case DownloadService.FAILED_WILL_RETRY:
			listener.OnFailedWillRetry(id);
			break;

		case DownloadService.FAILED:
			boolean nospace = false;
			// Senders may omit "nospace"; the failure is then reported as not caused by disk
			// space.
			if (resultData.containsKey("nospace")) {
				nospace = resultData.getBoolean("nospace");
			}
			listener.OnFailed(id, nospace);
			break;

		case DownloadService.UPDATE_PROGRESS:
			// An update without "progress" produces no call. The file is read only at 100, so
			// intermediate updates hand the listener a null file; DownloadService attaches the
			// file only to its completion update.
			if (resultData.containsKey("progress")) {
				progress = resultData.getInt("progress");
				File file = null;
				if (progress == 100) {
					if (resultData.containsKey("file")) {
						file = (File) resultData.getSerializable("file");
					}
				}
				// A missing download_type is treated as audio, which DownloadService saves as mp3.
				listener.OnUpdateDownloadProgress(id, progress, file,
						resultData.getInt("download_type", DownloadEngineBase.TYPE_AUDIO));
			}
			break;

		case DownloadService.STARTED:
			listener.OnDownloadStarted(id);
			break;
		}

	}

	/**
	 * Each method matches one case of onReceiveResult. The int and String overloads separate items
	 * keyed by numeric id from those keyed by video_id.
	 */
	interface ReceiverListener {

		public void OnStreamStarted(String video_id, String title,
				boolean isNetwork);

		public void OnBufferUpdate(int id, int progress);

		public void OnStreamFinished(int id);

		public void OnStreamStarted(int id, String title, boolean isNetwork);

		public void OnFailedWillRetry(int id);

		public void OnFailed(int id, boolean nospace);

		public void OnUpdateDownloadProgress(int id, int progress, File file,
				int download_type);

		public void OnDownloadStarted(int id);

		public void OnPlayProgressUpdate(int id, int progress);

		public void OnPlayProgressUpdate(String video_id, int progress);

		public void OnStreamFinished(String video_id);

		public void onMissingDownloadedFile(String video_id, String title);
	}
}
