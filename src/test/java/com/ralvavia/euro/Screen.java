package com.ralvavia.euro;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import apphost.RobolectricHost;

/** The app started on the host, and what a user does on its screen. */
class Screen {
	final RobolectricHost host = new RobolectricHost();
	final MainDLActivity activity = host.startApp();
	final ListView results = (ListView) activity.findViewById(R.id.results_list);
	final ListView music = (ListView) activity.findViewById(R.id.music_list);
	final ListView videos = (ListView) activity.findViewById(R.id.videos_list);
	final TrackAdapter adapter = (TrackAdapter) results.getAdapter();

	void typeAndSearch(String query) {
		((TextView) activity.findViewById(R.id.search_field)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
	}

	/** Searches and waits for the rows and their durations. */
	void search(String query, int rows) {
		typeAndSearch(query);
		assertTrue(waitFor(() -> adapter.getCount() == rows && adapter.getItem(rows - 1).duration != -1));
	}

	boolean waitFor(BooleanSupplier condition) {
		return host.runUntil(condition, 30000);
	}

	Track track(String title) {
		for (Track t : adapter.getData()) {
			if (t.title.equals(title)) {
				return t;
			}
		}
		throw new AssertionError(title);
	}

	View row(Track t) {
		return adapter.getView(adapter.getData().indexOf(t), null, results);
	}

	void press(Track t, int button) {
		row(t).findViewById(button).performClick();
	}

	/** Presses the row's download button and waits for the download to complete. */
	Track download(String title) {
		Track t = track(title);
		press(t, R.id.row_d_button);
		assertTrue(waitFor(t::isCompleted));
		return t;
	}

	/** Taps a row of a downloaded list. */
	void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
		host.idle();
	}

	TextView info(Track t) {
		return (TextView) row(t).findViewById(R.id.row_info);
	}

	TrackLocal file(ListView list, int position) {
		return (TrackLocal) list.getItemAtPosition(position);
	}
}
