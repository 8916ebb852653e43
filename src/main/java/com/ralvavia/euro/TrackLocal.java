/*
 * Serializable record of a downloaded file (title, path, video id) plus the flags
 * TrackLocalAdapter uses to colour its row.
 */
package com.ralvavia.euro;

import java.io.Serializable;

public class TrackLocal implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title, path, videoId;
	public boolean isMissing, isPlaying, isNew;
	
	public TrackLocal(String title, String path, String videoId) {
		this.title = title;
		this.path = path;
		this.videoId = videoId;
	}
	@Override
	public String toString() {
		// A null title shows as an empty string wherever the object is rendered as text.
		return this.title == null ? "" : this.title;
	}
}
