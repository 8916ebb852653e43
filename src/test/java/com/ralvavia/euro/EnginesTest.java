/*
 * A listener turns each engine callback into a string, except starts, and heard() waits until the
 * last string is a complete or error line. The engine number in an error line is what
 * MainDLActivity.OnError uses to pick the next engine: DownloadEngine02 reports 1,
 * DownloadEngine03 2 and DownloadEngine04 3. Each video one engine refuses is converted by the
 * next, as in the app's fallback chain.
 */
package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apphost.RobolectricHost;

/** Each conversion engine against its service's stand-in, for a video it converts and one it refuses. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

	private final RobolectricHost host = new RobolectricHost();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();

	private final DownloadListener listener = new DownloadListener() {
		@Override
		public void OnComplete(Track t, boolean isStreamRequest, String url, int type) {
			heard.add("complete " + t.videoId + " " + url);
		}

		@Override
		public void OnError(Track t, boolean isStreamRequest, int engine, String error, int type) {
			heard.add("error " + t.videoId + " " + engine + " " + error);
		}

		@Override
		public void OnStarted(Track t, boolean isStreamRequest, int type) {
		}

		@Override
		public void onConvertingProgressChanges(Track t, boolean isStreamRequest, int progress, int type) {
			heard.add("progress " + t.videoId + " " + progress);
		}
	};

	private Track track(String videoId) {
		return new Track(context, videoId, "c", "u", "www.youtube.com/watch?v=" + videoId, videoId, false);
	}

	/** What the listener heard until the engine ended, in order. */
	private String heard() {
		// Progress lines alone never end the wait; if runUntil reaches its limit first, the
		// assertion fails.
		assertTrue(host.runUntil(() -> !heard.isEmpty() && !heard.get(heard.size() - 1).startsWith("progress"), 20000));
		String all = String.join("; ", heard);
		heard.clear();
		return all;
	}

	@Test
	public void engine02ReportsProgressThenLinkOrTheServicesMessage() {
		new DownloadEngine02(track("rN7vJx2aQ01"), context, false, listener).execute();
		assertEquals("progress rN7vJx2aQ01 50; complete rN7vJx2aQ01 http://www.youtubemp3pro.com/download.php?id=rN7vJx2aQ01", heard());

		new DownloadEngine02(track("aB3cD4eF503"), context, false, listener).execute();
		// The service's own refusal text is passed on as the error.
		assertEquals("error aB3cD4eF503 1 This video can not be converted", heard());
	}

	@Test
	public void engine03GivesLinkOrBadResponse() {
		new DownloadEngine03(track("aB3cD4eF503"), context, false, listener).execute();
		assertEquals("complete aB3cD4eF503 http://youtubeinmp3.com/files/aB3cD4eF503.mp3", heard());

		new DownloadEngine03(track("mN9oP0qR105"), context, false, listener).execute();
		// DownloadEngine03 reports an error code rather than text.
		assertEquals("error mN9oP0qR105 2 ERR_RESP", heard());
	}

	@Test
	public void engine04PollsUntilConvertedOrGivesUnknownError() {
		new DownloadEngine04(track("mN9oP0qR105"), context, false, listener).execute();
		assertEquals("complete mN9oP0qR105 http://www.ytconv.net/files/mN9oP0qR105.mp3", heard());

		new DownloadEngine04(track("sT2uV3wX406"), context, false, listener).execute();
		// DownloadEngine04 gives its unknown-error code when polling ends without a file.
		assertEquals("error sT2uV3wX406 3 ERR_UNK", heard());
	}
}
