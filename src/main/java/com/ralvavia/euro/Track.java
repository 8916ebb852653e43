/*
 * Holds one video item that can be streamed or downloaded: its display fields, download and stream
 * state, and a playback file. It is Serializable so it can travel in Intent extras, where
 * PlayerService reads it. getFile, like PlayerService, falls back to the path stored in Database
 * for videoId when the file field is missing or gone.
 */
package com.ralvavia.euro;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The is* methods compare downloadStatus to preparing, downloading, converting, queued, error
	 * or completed, and streamStatus to buffering or playing; all statuses share one int space.
	 */
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_COMPLETED = 3;

	public static final int STATUS_FAILED_NO_AUTOMATIC_RETRY = 1;
	public static final int STATUS_FAILED_WILL_AUTO_RETRY = 2;
	
	public static final int STATUS_STREAM_BUFFERING = 4;
	public static final int STATUS_STREAM_PLAYING = 5;
	
	public static final int STATUS_PREPARING = 6;
	public static final int STATUS_DOWNLOADING = 7;
	public static final int STATUS_QUEUED = 8;
	public static final int STATUS_CONVERTING = 9;

	public static final int STATUS_ERROR = -1;

	public String title;
	public String channelTitle;
	public String thumbnailURL;
	public String videoId;
	public File file;
	public String youtubeURL;
	/**
	 * PlayerService uses this link when no local file is available; it is null until set.
	 */
	public String resolvedDownloadLink = null;
	public int retries = 0;
	public int downloadProgress = 0;
	public int convertProgress = 0;
	public int downloadStatus = STATUS_DEFAULT;
	public int streamStatus = STATUS_DEFAULT;
	public String status = null;
	/**
	 * Length in ms, where -1 means unknown and makes getDuration return null.
	 */
	public int duration = -1;
	/**
	 * Math.random is below 1, so ids fall in 0 to Integer.MAX_VALUE - 1, and two tracks share an
	 * id only by chance; PlayerService tells tracks apart by it.
	 */
	public int id = (int) (Math.random() * Integer.MAX_VALUE);
	public boolean isDownloadedBefore;

	public Track(Context context, String title, String channelTitle, String thumbnailURL,
			String youtubeURL, String videoId, boolean isDownloadedBefore) {
		super();
		this.title = title;
		this.channelTitle = channelTitle;
		this.thumbnailURL = thumbnailURL;
		this.youtubeURL = youtubeURL;
		this.videoId = videoId;
		this.isDownloadedBefore = isDownloadedBefore;
		// The status text is filled only for items downloaded before; otherwise it stays null.
		if(this.isDownloadedBefore) {
			this.status = context.getString(R.string.already_downloaded);
		}
	}
	
	/**
	 * An hour or more prints HH:mm:ss, otherwise mm:ss, e.g. 245,000 ms gives "04:05". The fields
	 * are read in UTC, so the device's time zone does not shift them.
	 */
	public String getDuration() {
		if (this.duration == -1)
			return null;
		else if (this.duration <= 0) {
			return (Math.abs(this.duration)>=3600000)?
					utc(new SimpleDateFormat("HH':'mm':'ss", Locale.US)).format(new Date(duration)) :
					utc(new SimpleDateFormat("mm':'ss", Locale.US)).format(new Date(duration));
		} else {
			return (duration>=3600000)?
					utc(new SimpleDateFormat("HH':'mm':'ss", Locale.US)).format(new Date(duration)) :
					utc(new SimpleDateFormat("mm':'ss", Locale.US)).format(new Date(duration));
		}
	}
	/**
	 * Sets UTC on the given format and returns it, so the caller can chain format straight away.
	 */
	private static SimpleDateFormat utc(SimpleDateFormat format) {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
	/**
	 * Reads the minute and hour fields of duration as a Date through a UTC Calendar. More than 20
	 * minutes, or any hour, counts as long.
	 */
	public boolean isLong() {
		// For example, 1,500,000 ms is 25 minutes, so MINUTE is 25 and the result is true; exactly
		// 20 minutes gives false.
		Date date = new Date(duration);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		return ((cal.get(Calendar.MINUTE)>20)||cal.get(Calendar.HOUR)>0);
	}

	/**
	 * Returns the file field if it exists, otherwise the path stored in Database for videoId if
	 * that exists, otherwise null. Any exception along the way also gives null.
	 */
	public File getFile(Context context) {
		try {
			if(this.file!=null&&this.file.exists()) {
				return this.file;
			} else {
				String path = Database.getInstance(context).getPath(this.videoId);
				File file = new File(path);
				if(file.exists()) {
					return file;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public boolean isGettingStreamReady() {
		return (this.streamStatus == STATUS_STREAM_BUFFERING);
	}
	public boolean isGettingDownloadReady() {
		return (this.downloadStatus == STATUS_PREPARING);
	}
	public boolean isDownloading() {
		return (this.downloadStatus == STATUS_DOWNLOADING);
	}
	public boolean isConverting() {
		return (this.downloadStatus == STATUS_CONVERTING);
	}
	public boolean isQueued() {
		return (this.downloadStatus == STATUS_QUEUED);
	}
	public boolean isError() {
		return (this.downloadStatus == STATUS_ERROR);
	}
	public boolean isCompleted() {
		return (this.downloadStatus == STATUS_COMPLETED);
	}
	public boolean isPlaying() {
		return (this.streamStatus == STATUS_STREAM_PLAYING);
	}
	public boolean isDownloadedBefore() {
		// Returns the flag given at construction; it is not derived from downloadStatus.
		return isDownloadedBefore;
	}
}
