package com.ralvavia.euro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apphost.RobolectricHost;

/** The classes that call the web services, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WebCallersTest {

	private final RobolectricHost host = new RobolectricHost();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();

	private final SuggestionsGetter.SearchSuggestionsListener suggestions = new SuggestionsGetter.SearchSuggestionsListener() {
		@Override
		public void onGetSearchSuggestionsSuccess(String query, String[] result) {
			heard.add(query + "=" + String.join("|", result));
		}

		@Override
		public void onGetSearchSuggestionsError() {
			heard.add("error");
		}
	};

	@Test
	public void suggestionsAreTheMatchingTitlesOrAnError() {
		new SuggestionsGetter("rain", suggestions).execute();
		assertTrue(host.runUntil(() -> heard.size() == 1, 10000));
		assertEquals("rain=Rain on the Window|Summer Rain Dance|Night Train|Study Session Rain Sounds|Rainbow Road|Thunder and Rain", heard.get(0));

		new SuggestionsGetter(new String(new char[101]).replace('\0', 'x'), suggestions).execute();
		assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
		assertEquals("error", heard.get(1));
	}

	@Test
	public void detailsFillDurationsOfKnownVideos() throws Exception {
		TrackAdapter adapter = new TrackAdapter(context, null);
		String[] ids = {"rN7vJx2aQ01", "unknown0000", "qR3sT4uV523"};
		for (String id : ids) {
			adapter.addItem(new Track(context, id, "c", "u", "www.youtube.com/watch?v=" + id, id, false));
		}
		assertEquals(Integer.valueOf(2), new TrackDetailsGetter(adapter).execute().get());
		assertEquals("04:13", adapter.getItem(0).getDuration());
		assertNull(adapter.getItem(1).getDuration());
		assertEquals("01:02:10", adapter.getItem(2).getDuration());
		assertTrue(adapter.getItem(2).isLong());
	}
}
