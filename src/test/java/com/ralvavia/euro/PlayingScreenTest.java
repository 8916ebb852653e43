/*
 * Plays through the screen: streaming a search result, playing a downloaded file, reporting a
 * missing one, and working the player bar against the PlayerService the activity binds.
 * withDownloadedSong writes one Database entry before the screen starts, so the music list loads
 * it.
 */
package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import apphost.RobolectricHost;

@RunWith(RobolectricTestRunner.class)
public class PlayingScreenTest {

	/** The app started with one downloaded song in Database, its file there or not. */
	private Screen withDownloadedSong(boolean fileThere) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RobolectricHost.newProcess();
		File file = new File(context.getFilesDir(), "River Song.mp3");
		// The Database entry points at the file either way; only whether the file exists differs.
		if (fileThere) {
			file.createNewFile();
		}
		Database.getInstance(context).addDownload("cD0eF1gH212", file.getAbsolutePath(), "River Song", "Euro Sessions");
		Screen screen = new Screen();
		assertTrue(screen.waitFor(() -> screen.music.getCount() == 1));
		return screen;
	}

	private String playerTitle(Screen screen) {
		return ((TextView) screen.activity.findViewById(R.id.player_title)).getText().toString();
	}

	@Test
	public void aResultIsStreamedThroughTheEngineAndStoppedByASecondPress() {
		Screen screen = new Screen();
		screen.search("rainbow", 1);
		Track t = screen.track("Rainbow Road");
		screen.press(t, R.id.row_play_button);
		// Buffering shows right after the press, set by OnStarted before the engine finishes.
		assertEquals(Track.STATUS_STREAM_BUFFERING, t.streamStatus);
		assertTrue(screen.waitFor(t::isPlaying));
		// The first engine's link is stored on the track by OnComplete before the player starts.
		assertEquals("http://www.youtubemp3pro.com/download.php?id=iJ2kL3mN426", t.resolvedDownloadLink);
		ImageButton stream = (ImageButton) screen.row(t).findViewById(R.id.row_play_button);
		assertEquals(R.drawable.hand, shadowOf(stream.getDrawable()).getCreatedFromResId());
		assertEquals("Rainbow Road", playerTitle(screen));

		// A second press on a playing track sends the stop request, and the end of the stream
		// empties the bar.
		screen.press(t, R.id.row_play_button);
		assertTrue(screen.waitFor(() -> !t.isPlaying()));
		assertEquals("", playerTitle(screen));
	}

	@Test
	public void aDownloadedFileIsPlayedFromTheMusicListAndHighlighted() throws Exception {
		Screen screen = withDownloadedSong(true);
		screen.tap(screen.music, 0);
		TrackLocal song = screen.file(screen.music, 0);
		// The tapped entry is marked playing through the video-id OnStreamStarted, and its row
		// gets the playing background.
		assertTrue(song.isPlaying);
		assertEquals(Color.parseColor("#2c626f"), ((ColorDrawable) screen.music.getAdapter()
				.getView(0, null, screen.music).findViewById(R.id.row_local_parent).getBackground()).getColor());
		assertEquals("River Song", playerTitle(screen));
	}

	@Test
	public void aMissingFileIsReportedAndMarked() throws Exception {
		Screen screen = withDownloadedSong(false);
		screen.tap(screen.music, 0);
		assertEquals("The file of River Song is missing", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.file(screen.music, 0).isMissing);
		// The bar stays empty because playback never started.
		assertEquals("", playerTitle(screen));
	}

	@Test
	public void thePlayerBarPausesResumesAndSeeksThroughTheBoundService() throws Exception {
		Screen screen = withDownloadedSong(true);
		screen.tap(screen.music, 0);
		PlayerService player = screen.host.playerService;
		TextView pause = (TextView) screen.activity.findViewById(R.id.player_pause);

		// The first click pauses and relabels the button; the second, two seconds later, resumes.
		pause.performClick();
		assertFalse(player.mPlayer.isPlaying());
		assertEquals("Resume", pause.getText().toString());
		screen.host.pass(Duration.ofSeconds(2));
		pause.performClick();
		assertTrue(player.mPlayer.isPlaying());

		SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.player_seek);
		// Calls the listener with fromUser true, since the activity forwards only user changes; 50
		// puts the player at half the media length.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		screen.host.idle();
		assertEquals(RobolectricHost.MEDIA_DURATION / 2, player.mPlayer.getCurrentPosition());
		screen.host.pass(Duration.ofSeconds(4));
		// As playback goes on, progress updates move the bar past 50.
		assertTrue(bar.getProgress() > 50);
	}
}
