/*
 * Plays one item at a time through a single MediaPlayer and reports what happens to a
 * ResultReceiver handed in through the start Intent. The item is either a Track, played from a
 * finished file, a stored path or a network link, or a TrackLocal, played from its path.
 * onStartCommand reads the extras and calls init or initDownloaded, which release the old player,
 * report the old item finished and build a new player. It then sets the data source and prepares.
 * From then on the player callbacks and a one-second progressUpdater loop on the main Handler send
 * result codes, and bound clients reach pause, resume, stop and seek through ServiceBinder.
 */
package com.ralvavia.euro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PlayerService extends Service implements
		OnErrorListener {
	/**
	 * Result codes sent to the receiver: the Track codes carry an int "id", and the TrackLocal
	 * codes carry a String "video_id".
	 */
	public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
	public static final int UPDATE_PLAY_STATE_STARTED = 8201;
	public static final int UPDATE_PLAY_BUFFER = 8202;
	public static final int UPDATE_PLAY_PROGRESS = 8203;
	/**
	 * Each downloaded-file code is its base code plus 70, e.g. 8203 + 70 = 8273, so a receiver can
	 * tell the two kinds of item apart.
	 */
	public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = UPDATE_PLAY_PROGRESS+70;
	public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = UPDATE_PLAY_STATE_FINISHED+70;
	public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = UPDATE_PLAY_STATE_STARTED+70;
	/**
	 * Sent instead of starting playback when a TrackLocal's path no longer exists, with its video
	 * id and title.
	 */
	public static final int MISSING_FILE_DOWNLOADED = 8274;

	/**
	 * Replaced on every new item, and set to null by stopMusic and onDestroy.
	 */
	MediaPlayer mPlayer;
	/**
	 * Taken from the "receiver" extra and kept for later starts; every report first checks it for
	 * null.
	 */
	ResultReceiver receiver;
	private final IBinder mBinder = new ServiceBinder();
	/**
	 * After a start only one of track and localTrack is set: init clears localTrack and
	 * initDownloaded clears track before the caller stores the new item.
	 */
	private Track track;
	private TrackLocal localTrack;

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Position in ms saved by pauseMusic and restored by resumeMusic.
	 */
	private int pausedPosition = 0;

	/**
	 * A Service is built on the main thread, so this Handler and progressUpdater run there.
	 */
	private Handler handler = new Handler();

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder, and its getService hands out this instance for
		// direct calls.
		return mBinder;
	}

	/** A class for the IBinder interface */
	public class ServiceBinder extends Binder {
		/** Returns this instance of the service */
		PlayerService getService() {
			return PlayerService.this;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		// Builds the first player with no item; receiver and track are still null here, so nothing
		// is reported.
		init(null);
	}

	/**
	 * Prepares for a new Track: tears down the current player, reports the item being replaced,
	 * clears the notification and builds a player wired to Track callbacks. The caller sets track
	 * only after this returns, so track here still names the old item.
	 */
	private void init(Track newTrack) {
		if (mPlayer != null) {
			try {
				// stop is only called while playing, because release alone ends a player in any
				// state; a failure is printed and a new player is still made.
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayer.release();
				mPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (receiver != null && track != null) {
			// A previous Track is reported finished only when the new one has a different id, so
			// restarting the same id sends nothing.
			if (newTrack != null&&newTrack.id!=track.id) {
				Bundle resultData = new Bundle();
				resultData.putInt("id", track.id);
				receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
			}
		} else if (receiver != null && localTrack != null) {
			Bundle resultData = new Bundle();
			resultData.putString("video_id", localTrack.videoId);
			receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
		}
		localTrack = null;
		if (mNotifyManager == null)
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is the only id this service posts, so this drops whatever was shown
		// for the old item.
		mNotifyManager.cancel(0);
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (receiver != null && track != null) {
					Bundle resultData = new Bundle();
					resultData.putInt("id", track.id);
					resultData.putString("title", track.title);
					// isNetwork is true only when the track is neither completed nor downloaded
					// before.
					resultData.putBoolean("isNetwork", !track.isCompleted()&&!track.isDownloadedBefore());
					receiver.send(UPDATE_PLAY_STATE_STARTED, resultData);
				}
				// Playback starts once preparation is done, and the progress loop is posted after
				// start so its first isPlaying check passes.
				mPlayer.start();

				handler.post(progressUpdater);
			}
		});
		mPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (receiver != null && track != null) {
					Bundle resultData = new Bundle();
					resultData.putInt("id", track.id);
					receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
				}
				// Completion reports finished and clears the notification, but the player is kept
				// and not released.
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.cancel(0);
			}
		});
		mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// percent is the buffered share of the stream, 0 to 100, passed on unchanged.
				if (receiver != null && track != null) {
					Bundle resultData = new Bundle();
					resultData.putInt("id", track.id);
					resultData.putInt("progress", percent);
					receiver.send(UPDATE_PLAY_BUFFER, resultData);
				}

			}
		});
	}
	/**
	 * Same steps as init for a TrackLocal: the old item is compared by videoId instead of id, and
	 * track is cleared so only localTrack is live afterwards.
	 */
	private void initDownloaded(TrackLocal newTrack) {
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayer.release();
				mPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (receiver != null && localTrack != null) {
			// Two null video ids count as the same item, so no finished result goes out; a null
			// new id against a set old one counts as different.
			if (newTrack != null&&(newTrack.videoId == null ? localTrack.videoId != null : !newTrack.videoId.equals(localTrack.videoId))) {
				Bundle resultData = new Bundle();
				resultData.putString("video_id", localTrack.videoId);
				receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
			}
		} else if (receiver != null && track != null) {
			Bundle resultData = new Bundle();
			resultData.putInt("id", track.id);
			receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
		}
		track = null;
		if (mNotifyManager == null)
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(0);
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (receiver != null && localTrack != null) {
					Bundle resultData = new Bundle();
					resultData.putString("video_id", localTrack.videoId);
					resultData.putString("title", localTrack.title);
					// Downloaded files are always played from disk, so isNetwork is fixed at
					// false.
					resultData.putBoolean("isNetwork", false);
					receiver.send(UPDATE_PLAY_STATE_STARTED_DOWNLOADED, resultData);
				}
				mPlayer.start();

				handler.post(progressUpdater);
			}
		});
		mPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (receiver != null && localTrack != null) {
					Bundle resultData = new Bundle();
					resultData.putString("video_id", localTrack.videoId);
					receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
				}
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.cancel(0);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				// The stop extra comes from the notification's PendingIntent; any other intent may
				// carry a receiver and one item to play.
				if (intent.hasExtra("stop")) {
					stopMusic();
					if (receiver != null && track != null) {
						Bundle resultData = new Bundle();
						resultData.putInt("id", track.id);
						receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
					}
				} else {
					if (intent.hasExtra("receiver")) {
						receiver = intent.getParcelableExtra("receiver");
					}
					if (intent.hasExtra("track")) {
						// init runs before track is replaced, so it can still compare against and
						// report the old track.
						init((Track)intent.getExtras().get("track"));
						track = (Track)intent.getExtras().get("track");
						Intent resultIntent = new Intent(this, PlayerService.class);
						resultIntent.putExtra("stop", true);
						// Touching the notification starts this service again with the stop extra,
						// which ends playback.
						PendingIntent contentIntent = PendingIntent.getService(this, 0, resultIntent, 0);
						mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mBuilder = new NotificationCompat.Builder(
								getBaseContext());
						mBuilder.setContentTitle(track.title)
								.setContentText(
										getString(R.string.playing_touch_to_stop))
								.setContentIntent(contentIntent)
								.setSmallIcon(R.drawable.ic_launcher);
						mNotifyManager.notify(0, mBuilder.build());
						boolean isNetwork = false;
						// Source order: a completed download whose file still exists, then the
						// path stored in Database for a track downloaded before, then
						// resolvedDownloadLink over the network.
						if (track.isCompleted()&&track.file!=null&&track.file.exists()) {
							mPlayer.setDataSource(track.file.getAbsolutePath());
						} else if (track.isDownloadedBefore()){
							try {
								// Any exception while looking up, logging or checking the stored
								// path falls back to the network link.
								String path = Database.getInstance(this).getPath(track.videoId);
								Log.e("PATH", path);

								File file = new File(path);
								if(file.exists()) {
									mPlayer.setDataSource(path);
								} else {
									mPlayer.setDataSource(track.resolvedDownloadLink);
									isNetwork = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
								mPlayer.setDataSource(track.resolvedDownloadLink);
								isNetwork = true;
							}
						} else {
							mPlayer.setDataSource(track.resolvedDownloadLink);
							isNetwork = true;
						}
						// onStartCommand runs on the main thread, so network sources use
						// prepareAsync to avoid blocking while buffering; local files use the
						// blocking prepare.
						if (isNetwork) {
							mPlayer.prepareAsync(); // might take long! (for
													// buffering, etc)
						} else {
							mPlayer.prepare(); // might take long! (for
												// buffering, etc)
						}
					}else if (intent.hasExtra("trackfile")) {
						// As with init, initDownloaded still sees the old localTrack before it is
						// replaced.
						initDownloaded((TrackLocal)intent.getExtras().get("trackfile"));
						localTrack = (TrackLocal)intent.getExtras().get("trackfile");
						Intent resultIntent = new Intent(this, PlayerService.class);
						resultIntent.putExtra("stop", true);
						PendingIntent contentIntent = PendingIntent.getService(this, 0, resultIntent, 0);
						String path = localTrack.path;
						File file = new File(path);
						// The notification and playback happen only when the file is on disk.
						// Otherwise the receiver gets MISSING_FILE_DOWNLOADED and the new player
						// stays unprepared.
						if(file.exists()) {
							mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							mBuilder = new NotificationCompat.Builder(
									getBaseContext());
							mBuilder.setContentTitle(localTrack.title)
							.setContentText(
									getString(R.string.playing_touch_to_stop))
									.setContentIntent(contentIntent)
									.setSmallIcon(R.drawable.ic_launcher);
							mNotifyManager.notify(0, mBuilder.build());
							mPlayer.setDataSource(path);
							mPlayer.prepare(); // might take long! (for
							// buffering, etc)
						} else {
							if (receiver != null && localTrack != null) {
								Bundle resultData = new Bundle();
								resultData.putString("video_id", localTrack.videoId);
								resultData.putString("title", localTrack.title);
								receiver.send(MISSING_FILE_DOWNLOADED, resultData);
							}
						}
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// A source that can not be set or prepared ends like a player error: finished is sent
			// and the notification goes.
			stopMusic();
		} catch (SecurityException e) {
			e.printStackTrace();
			stopMusic();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stopMusic();
		} catch (IOException e) {
			e.printStackTrace();
			stopMusic();
		}
		// If the process is killed, the service is not recreated until a new start intent arrives.
		return START_NOT_STICKY;
	}

	public void pauseMusic() {
		// The position is saved only while playing, so a second pause keeps the first saved
		// position.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			pausedPosition = mPlayer.getCurrentPosition();
		}
	}

	public void resumeMusic() {
		if (!mPlayer.isPlaying()) {
			// Seeks to the saved position first; if there was no earlier pause, this is 0.
			mPlayer.seekTo(pausedPosition);
			mPlayer.start();
			// The progress chain ended while paused; one chain runs again.
			handler.removeCallbacks(progressUpdater);
			handler.post(progressUpdater);
		}
	}

	/**
	 * Releases the player, reports the current item finished and clears notification 0. The item
	 * fields stay set.
	 */
	public void stopMusic() {
		try {
			if (mPlayer != null) {
				try {
					// mPlayer is nulled in finally, so a player that throws on stop is still
					// dropped. The outer catch then prints the error, and the report and cancel
					// below are skipped.
					mPlayer.stop();
					mPlayer.release();
				} finally {
					mPlayer = null;
				}
			}
			// Track takes precedence: a TrackLocal is reported only when no Track is set.
			if (receiver != null && track != null) {
				Bundle resultData = new Bundle();
				resultData.putInt("id", track.id);
				receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
			} else if (receiver!=null && localTrack!=null) {
				Bundle resultData = new Bundle();
				resultData.putString("video_id", localTrack.videoId);
				receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
			}
			// When the field is null, the manager is fetched locally just to cancel the
			// notification.
			if (mNotifyManager != null)
				mNotifyManager.cancel(0);
			else {
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.cancel(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * progress is a percentage, and the integer division runs first: a duration of 120,000 ms
	 * gives 1,200 × 25 = 30,000 ms. The seek is ignored unless the player is playing.
	 */
	public void setPosition(int progress) {
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.seekTo(mPlayer.getDuration() / 100 * progress);
	}

	/**
	 * Sends position as a percentage once a second, e.g. 30,000 of 120,000 ms gives 25. The chain
	 * ends when playback stops or no receiver or item is set. onPrepared and resumeMusic start it
	 * again.
	 */
	Runnable progressUpdater = new Runnable() {
        public void run() {
        	// Each pass reschedules itself only while playing, so a pause, a completion or
        	// stopMusic ends the loop.
        	if(receiver!=null&&track!=null&&mPlayer!=null&&mPlayer.isPlaying()){
        		Bundle resultData = new Bundle();
				resultData.putInt("id", track.id);
				resultData.putInt(
						"progress",
						(int) (100F * ((float) mPlayer.getCurrentPosition() / (float) mPlayer
								.getDuration())));
				receiver.send(UPDATE_PLAY_PROGRESS, resultData);
	            handler.postDelayed(progressUpdater, 1000);
        	} else if (receiver!=null&&localTrack!=null&&mPlayer!=null&&mPlayer.isPlaying()){
        		Bundle resultData = new Bundle();
				resultData.putString("video_id", localTrack.videoId);
				resultData.putInt(
						"progress",
						(int) (100F * ((float) mPlayer.getCurrentPosition() / (float) mPlayer
								.getDuration())));
				receiver.send(UPDATE_PLAY_PROGRESS_DOWNLOADED, resultData);
	            handler.postDelayed(progressUpdater, 1000);
        	}
        }
    };

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player only; the notification and receiver are not touched here.
		if (mPlayer != null) {
			try {
				mPlayer.stop();
				mPlayer.release();
			} finally {
				mPlayer = null;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any player error shows a short toast and ends playback the same way as a stop.
		Toast.makeText(this, "music player failed", Toast.LENGTH_SHORT).show();
		stopMusic();
		// Returning false tells MediaPlayer the error was not handled.
		return false;
	}

}
