/*
 * Drives the whole screen through Screen: searching, pressing row buttons and waiting on the
 * engines and DownloadService, then checking row text, track state, the downloaded lists and the
 * database. Each test follows one path through MainDLActivity's download callbacks: success,
 * engine fallback, retry, the length limit, deletion and loading saved videos.
 */
package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import apphost.RobolectricHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

	@Test
	public void downloadButtonSavesTheFileAndListsItUnderMusic() {
		Screen screen = new Screen();
		screen.search("rain", 6);
		Track t = screen.download("Rain on the Window");

		// A finished download shows its completion text, keeps its file under the plain title in
		// the default directory, and comes first in the music list, flagged new.
		assertEquals("Download completed", screen.info(t).getText().toString());
		assertEquals(new File(MainDLActivity.getDefaultDirectory(screen.activity), "Rain on the Window.mp3"), t.file);
		assertTrue(t.file.length() > 10000);
		TrackLocal first = screen.file(screen.music, 0);
		assertEquals(t.file.getAbsolutePath(), first.path);
		assertTrue(first.isNew);
	}

	@Test
	public void eachRefusingServiceFallsBackToTheNextUntilTheLastShowsTheError() {
		Screen screen = new Screen();
		screen.search("sessions", 24);
		Track onlyLast = screen.track("Night Train");
		Track refused = screen.track("City Lights");
		// Both downloads run at once; waitFor needs one completed and the other in error once the
		// engine chain in MainDLActivity.OnError has run out for it.
		screen.press(onlyLast, R.id.row_d_button);
		screen.press(refused, R.id.row_d_button);
		assertTrue(screen.waitFor(() -> onlyLast.isCompleted() && refused.isError()));
		assertEquals("The conversion failed", screen.info(refused).getText().toString());
		// The error text is drawn in red.
		assertEquals(Color.RED, screen.info(refused).getCurrentTextColor());
	}

	@Test
	public void aFailingDownloadRetriesThenOffersTheButtonAgain() {
		Screen screen = new Screen();
		screen.search("clocks", 1);
		Track t = screen.track("Broken Clocks");
		List<String> shown = new ArrayList<String>();
		// The observer records the status at every change, so the "will try again" text is still
		// seen after it is replaced.
		screen.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown.add(t.status);
			}
		});
		screen.press(t, R.id.row_d_button);
		assertTrue(screen.waitFor(() -> t.downloadStatus == Track.STATUS_FAILED_NO_AUTOMATIC_RETRY));
		assertTrue(shown.contains("Download failed, will try again"));
		assertEquals("Download failed, tap to retry", screen.info(t).getText().toString());
		// After the last failure the download button is visible again for a manual retry.
		assertEquals(View.VISIBLE, screen.row(t).findViewById(R.id.row_d_button).getVisibility());
	}

	@Test
	public void aVideoOverTwentyMinutesIsRefusedOnItsRow() {
		Screen screen = new Screen();
		screen.search("night mix", 1);
		Track t = screen.track("Night Mix");
		screen.press(t, R.id.row_d_button);
		// No waiting is needed: the length check in download() marks the error before any engine
		// starts.
		assertTrue(t.isError());
		assertEquals("Too long to convert (over 20 minutes)", screen.info(t).getText().toString());
	}

	@Test
	public void outsideUtcDurationsReadTheSameAndOnlyTheLongVideoIsRefused() {
		TimeZone zone = TimeZone.getDefault();
		// A default zone away from UTC must not shift the shown durations; the finally block
		// restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			Screen screen = new Screen();
			screen.search("live", 2);
			Track concert = screen.track("Full Concert Live");
			// 01:02:10 is over the limit and refused, while 02:45 passes and completes.
			assertEquals("01:02:10 - Euro Sessions", screen.info(concert).getText().toString());
			screen.press(concert, R.id.row_d_button);
			assertTrue(concert.isError());

			Track song = screen.track("Rock/Roll: Live?");
			assertEquals("02:45 - Euro Sessions", screen.info(song).getText().toString());
			screen.press(song, R.id.row_d_button);
			assertFalse(song.isError());
			assertTrue(screen.waitFor(song::isCompleted));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void deleteConfirmedRemovesFileAndPutsTheResultBackToNotDownloaded() {
		Screen screen = new Screen();
		screen.search("rain", 6);
		Track t = screen.download("Summer Rain Dance");
		File file = t.file;

		// Deletes the first music entry through its row button and confirms the dialog; host.idle
		// lets the deletion finish.
		screen.music.getAdapter().getView(0, null, screen.music).findViewById(R.id.row_local_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.host.idle();

		assertFalse(file.exists());
		assertEquals(0, screen.music.getCount());
		assertFalse(Database.getInstance(screen.activity).isDownloaded(t.videoId));
		assertNull(t.file);
		// The result row shows duration and channel again instead of a status.
		assertEquals("03:27 - Euro Sessions", screen.info(t).getText().toString());
	}

	@Test
	public void savedVideosAreListedAndMissingFilesReported() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RobolectricHost.newProcess();
		File kept = new File(context.getFilesDir(), "Golden Hour.avi");
		kept.createNewFile();
		// Two video entries are saved before the screen starts: one with a real file and one whose
		// path doesn't exist.
		DatabaseVideo.getInstance(context).addDownload("yZ5aB6cD707", kept.getAbsolutePath(), "Golden Hour", "Euro Sessions");
		DatabaseVideo.getInstance(context).addDownload("eF8gH9iJ008", "/gone/Ocean Drive.avi", "Ocean Drive", "Euro Sessions");

		Screen screen = new Screen();
		assertTrue(screen.waitFor(() -> screen.videos.getCount() == 2));
		assertEquals("Golden Hour", screen.file(screen.videos, 0).title);
		// The entry without a file is listed second and marked missing, and loading the videos
		// raises the missing-files toast.
		assertTrue(screen.file(screen.videos, 1).isMissing);
		assertEquals(0, screen.music.getCount());
		assertEquals("Some downloaded files are missing", ShadowToast.getTextOfLatestToast());
	}
}
