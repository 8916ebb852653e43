package com.ralvavia.euro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

/**
 * Asks Android's media scanner to scan one file: connects, scans the file's path once connected,
 * and disconnects when the scan completes.
 */
public class MediaScanner implements MediaScannerConnectionClient {

	private MediaScannerConnection connection;
	private File file;

	public MediaScanner(Context context, File file) {
		this.file = file;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
