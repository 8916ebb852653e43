/*
 * Calls DownloadService.onHandleIntent directly and records what its DownloadReceiver hears, to
 * check file names, database entries, progress order and the retry limit. The receiver posts on
 * the main looper, so run() idles it before the record is read. heard holds one string per
 * callback, in order.
 */
package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apphost.RobolectricHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private File saved;

	private final DownloadReceiver receiver = new DownloadReceiver(new Handler(Looper.getMainLooper()), new ReceiverAdapter() {
		@Override
		public void OnDownloadStarted(int id) {
			heard.add("started");
		}

		@Override
		public void OnUpdateDownloadProgress(int id, int progress, File file, int download_type) {
			// Progress is recorded as its number, with " file" added when a file comes with it, so
			// a finished download ends with "100 file".
			heard.add(progress + (file == null ? "" : " file"));
			saved = file;
		}

		@Override
		public void OnFailedWillRetry(int id) {
			heard.add("retry");
		}

		@Override
		public void OnFailed(int id, boolean nospace) {
			heard.add("failed");
		}
	});

	private Intent intent(String url, String videoId, String title, int type) {
		Track t = new Track(context, title, "Euro Sessions", "u", "www.youtube.com/watch?v=" + videoId, videoId, false);
		return new Intent(context, DownloadService.class).putExtra("url", url).putExtra("track", t)
				.putExtra("download_type", type).putExtra("receiver", receiver);
	}

	/**
	 * Returns heard itself, which is cleared on each call, so a result must be read before the
	 * next run.
	 */
	private List<String> run(DownloadService service, Intent intent) {
		heard.clear();
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void savesUnderAFreeNameAndRecordsTheDownload() {
		RobolectricHost.newProcess();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		String url = "http://www.ytconv.net/files/gH6iJ7kL804.mp3";

		List<String> got = run(service, intent(url, "gH6iJ7kL804", "Rock/Roll: Live?", 0));
		assertEquals("started", got.get(0));
		assertEquals("100 file", got.get(got.size() - 1));
		// Index 1 is the first progress number, and from index 2 on each must be higher than the
		// one before; the final "100 file" is left out of the loop.
		for (int i = 2; i < got.size() - 1; i++) {
			assertTrue(Integer.parseInt(got.get(i)) > Integer.parseInt(got.get(i - 1)));
		}
		// The title's /, : and ? each become _ in the file name, and the path is recorded in
		// Database.
		assertEquals(new File(MainDLActivity.getDefaultDirectory(context), "Rock_Roll_ Live_.mp3"), saved);
		assertEquals(saved.getAbsolutePath(), Database.getInstance(context).getPath("gH6iJ7kL804"));

		run(service, intent(url, "gH6iJ7kL804", "Rock/Roll: Live?", 0));
		// The same title again gets (1) because the first name is taken.
		assertEquals("Rock_Roll_ Live_(1).mp3", saved.getName());

		run(service, intent(url, "gH6iJ7kL804", "Rock/Roll: Live?", 1));
		// A video download (type 1) gets .avi with no suffix, as no .avi of that name exists yet,
		// and is recorded in DatabaseVideo.
		assertEquals("Rock_Roll_ Live_.avi", saved.getName());
		assertEquals(saved.getAbsolutePath(), DatabaseVideo.getInstance(context).getPath("gH6iJ7kL804"));
	}

	@Test
	public void aFileOfUnknownLengthReportsZeroUntilItIsSaved() {
		RobolectricHost.newProcess();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		String url = "http://youtubeinmp3.com/files/aB3cD4eF503.mp3";
		// With no known length a single 0 is reported before the file arrives.
		assertEquals(List.of("started", "0", "100 file"), run(service, intent(url, "aB3cD4eF503", "Morning Coffee Blues", 0)));
		assertTrue(saved.length() > 10000);
	}

	@Test
	public void aFailingUrlIsQueuedAgainUntilTheRetriesRunOut() {
		RobolectricHost.newProcess();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		Intent intent = intent("http://www.ytconv.net/files/missing0000.mp3", "missing0000", "Gone", 0);
		// Runs 1 to 9 each fail, report retry and start the very same intent again; the tenth run
		// reports failed and starts nothing.
		for (int i = 1; i < 10; i++) {
			assertEquals(List.of("started", "retry"), run(service, intent));
			assertSame(intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		}
		assertEquals(List.of("started", "failed"), run(service, intent));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
