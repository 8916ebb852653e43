/*
 * Downloads one track per queued intent to the default directory and reports each stage twice: as
 * a notification under the track's id and as result codes sent to the intent's ResultReceiver.
 * IntentService handles intents one at a time on a worker thread, so the t, mBuilder and
 * mNotifyManager set in onHandleIntent are the ones onFailed reads for that same intent. Any
 * exception during the transfer goes to onFailed, which either requeues the intent or leaves a
 * notification that re-sends it on tap. On success the file is scanned, recorded in a database and
 * offered for viewing.
 */
package com.ralvavia.euro;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class DownloadService extends IntentService {

	/**
	 * Compared against Track.retries in onFailed; a failure is requeued only while the incremented
	 * count stays below this.
	 */
	private static int NUM_MAX_RETRIES = 10;

	// Characters not allowed in file names
	private static final String ReservedChars = "[|\\?*<\":>+\\[\\]/'\\\\]";

	private Track t;
	public static final int FAILED_WILL_RETRY = 8322;
	public static final int FAILED = 8333;
	public static final int UPDATE_PROGRESS = 8344;
	public static final int STARTED = 8366;
	private int downloadType;

	public DownloadService() {
		super("DownloadService");
	}

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Placeholder content intent built once around an empty Intent and reused on the starting and
	 * will-retry notifications.
	 */
	PendingIntent fakeIntent;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (fakeIntent == null) {
			fakeIntent = PendingIntent.getService(this, 0, new Intent(), 0);
		}

		String urlToDownload = intent.getStringExtra("url");
		// The track and the receiver are both dereferenced before the try block, so a missing
		// "track" or "receiver" extra throws outside onFailed.
		t = (Track) intent.getSerializableExtra("track");
		downloadType = intent.getIntExtra("download_type", DownloadEngineBase.TYPE_AUDIO);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);

		File file = null;

		mBuilder.setContentTitle(t.title)
				.setContentText(getString(R.string.download_starting))
				.setContentIntent(fakeIntent).setProgress(100, 0, true)
				.setSmallIcon(R.drawable.ellipse);
		// Every notification here uses t.id as its id, so each update replaces the track's
		// previous one.
		mNotifyManager.notify(t.id, mBuilder.build());

		ResultReceiver receiver = (ResultReceiver) intent
				.getParcelableExtra("receiver");
		Bundle d = new Bundle();
		d.putInt("id", t.id);
		// STARTED goes out before connecting, so the listener hears of the download even if the
		// connection then fails.
		receiver.send(STARTED, d);

		try {
			URL url = new URL(urlToDownload);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(connection.getInputStream());
			String savePath = MainDLActivity.getDefaultDirectory(this);
			// Audio gives .mp3 and any other download_type gives .avi. Both extensions are 4
			// characters, which the substring calls below rely on.
			String fileName = t.title + (downloadType==DownloadEngineBase.TYPE_AUDIO?".mp3":".avi");
			// Example: an audio track titled "A: B" gives "A: B.mp3", which becomes "A_ B.mp3"
			// once reserved characters are replaced.
			fileName = fileName.replaceAll(ReservedChars, "_");
			file = new File(savePath + "/" + fileName);
			file.getParentFile().mkdirs();
			int i = 0;
			// Appends a counter until the name is free, e.g. "A_ B(1).mp3" and then "A_ B(2).mp3".
			// Each candidate is rebuilt from fileName, so counters never stack.
			while (file.exists()) {
				i++;
				file = new File(savePath + "/"
						+ fileName.substring(0, fileName.length() - 4) + "("
						+ i + ")" + (downloadType==DownloadEngineBase.TYPE_AUDIO?".mp3":".avi"));
			}
			if (i > 0) {
				fileName = fileName.substring(0, fileName.length() - 4) + "("
						+ i + ")"+(downloadType==DownloadEngineBase.TYPE_AUDIO?".mp3":".avi");
			}

			OutputStream output = new FileOutputStream(file);
			mBuilder.setContentTitle(t.title)
					.setContentText(getString(R.string.downloading, 0))
					.setProgress(100, 0, true).setSmallIcon(R.drawable.square);
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			int progressTmp = -1;
			// Starting at -50 lets the first percentage, 0 included, pass the broadcast check.
			int progressBroadcastTmp = -50;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress.... With no length given (-1: chunked, or over 2 GB) it
				// stays 0 until the completion update.
				int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
				// The notification and broadcast fire only when the percentage changes, not on
				// every read. Example: with fileLength 2048, a read that brings total to 1024
				// gives 50.
				if (progressTmp != progress) {
					mBuilder.setProgress(100, progress, false).setContentText(
							getString(R.string.downloading, progress));
					mNotifyManager.notify(t.id, mBuilder.build());
					if (progressBroadcastTmp <= progress - 1) {
						Bundle resultData = new Bundle();
						resultData.putInt("progress", progress);
						resultData.putInt("id", t.id);
						resultData.putInt("download_type", downloadType);
						receiver.send(UPDATE_PROGRESS, resultData);
						progressBroadcastTmp = progress;
					}
					progressTmp = progress;
				}
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			// The completion update always carries 100 and the File, even when fileLength was
			// unknown and the loop sent only 0.
			Bundle resultData = new Bundle();
			resultData.putInt("progress", 100);
			resultData.putInt("id", t.id);
			resultData.putSerializable("file", file);
			resultData.putInt("download_type", downloadType);
			receiver.send(UPDATE_PROGRESS, resultData);

			try {
				// API levels above 8 ask the scanner to scan this one file, while older ones
				// broadcast that external storage was mounted. A failure here is logged and does
				// not fail the download.
				if (Build.VERSION.SDK_INT > 8) {
					Intent mediaScannerIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri fileContentUri = Uri.fromFile(file);
					mediaScannerIntent.setData(fileContentUri);
					sendBroadcast(mediaScannerIntent);
				} else {
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
				}
				new MediaScanner(getApplicationContext(), file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (file != null) {
				try {
					// Only the audio and video types are recorded. A database error is logged and
					// the download still completes.
					if (downloadType == DownloadEngineBase.TYPE_AUDIO) {
						Database.getInstance(this).addDownload(t.videoId,
								file.getAbsolutePath(), t.title, t.channelTitle);
					} else if (downloadType == DownloadEngineBase.TYPE_VIDEO) {
						DatabaseVideo.getInstance(this).addDownload(t.videoId,
								file.getAbsolutePath(), t.title, t.channelTitle);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Must have already been initialized but just in case
			if (mBuilder == null || mNotifyManager == null) {
				mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setContentIntent(fakeIntent);
			}
			// When the loop is finished, updates the notification
			mBuilder.setContentText(getString(R.string.download_completed))
			// Removes the progress bar
					.setSmallIcon(R.drawable.handler).setProgress(0, 0, false);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (downloadType == DownloadEngineBase.TYPE_AUDIO) {
				viewIntent.setDataAndType(Uri.fromFile(file), "audio/mpeg");
			} else if (downloadType == DownloadEngineBase.TYPE_VIDEO) {
				viewIntent.setDataAndType(Uri.fromFile(file), "video/mpeg");
			}
			// Tapping the completed notification opens the file with ACTION_VIEW as audio/mpeg or
			// video/mpeg, and auto-cancel then dismisses it. Other types leave the view intent
			// without data.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true);

			mNotifyManager.notify(t.id, mBuilder.build());
		} catch (ProtocolException pe) {
			pe.printStackTrace();
			onFailed(file, intent, pe);
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			onFailed(file, intent, ste);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			onFailed(file, intent, ioe);
		} catch (Exception e) {
			e.printStackTrace();
			onFailed(file, intent, e);
		}
	}

	/**
	 * Counts the attempt, deletes any partial file, and chooses between an automatic retry and a
	 * tap-to-retry notification.
	 */
	private void onFailed(final File file, Intent intent, Exception e) {
		if (t != null) {
			t.retries++;
			if (file != null) {
				deleteFile(file);
			}
			boolean nospace = false;
			// A full disk is recognised only from an IOException message: "No space left on
			// device", once lowercased, contains "no space". A full disk blocks automatic retry.
			if (e != null && e instanceof IOException) {
				if (e.getMessage() != null
				// Example: No space left on device
				&& e.getMessage().toLowerCase(Locale.ENGLISH)
						.contains("no space")) {
					nospace = true;
				}
			}
			ResultReceiver receiver = (ResultReceiver) intent
					.getParcelableExtra("receiver");
			Bundle resultData = new Bundle();
			// Will retry
			if (isOnline() && t.retries < NUM_MAX_RETRIES && !nospace) {
				t.downloadStatus = Track.STATUS_FAILED_WILL_AUTO_RETRY;
				resultData.putInt("id", t.id);
				receiver.send(FAILED_WILL_RETRY, resultData);

				mBuilder.setContentText(
						getString(R.string.download_failed_will_try_again))

				.setContentIntent(fakeIntent).setProgress(0, 0, false)
						.setSmallIcon(R.drawable.brick);
				mNotifyManager.notify(t.id, mBuilder.build());
				// Re-sending the same intent queues it behind any pending ones, so the retry runs
				// later through onHandleIntent.
				startService(intent);
			} else {
				t.retries = 0;
				t.downloadStatus = Track.STATUS_FAILED_NO_AUTOMATIC_RETRY;
				resultData.putInt("id", t.id);
				resultData.putBoolean("nospace", nospace);
				receiver.send(FAILED, resultData);

				mBuilder.setContentText(nospace ? getString(R.string.no_disk_space)
						: getString(R.string.download_failed_tap_to_retry))
						.setProgress(0, 0, false)
						.setSmallIcon(R.drawable.ellipse);
				// Request code t.id gives each track its own PendingIntent, so FLAG_UPDATE_CURRENT
				// refreshes only this track's tap-to-retry. A tap re-sends the original intent to
				// this service.
				PendingIntent resultPendingIntent = PendingIntent.getService(
						this, t.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);

				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(t.id, mBuilder.build());
			}
		}
	}

	private void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

}
