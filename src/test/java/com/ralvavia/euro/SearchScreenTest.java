package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.RobolectricHost;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	private final Screen screen = new Screen();
	private final RobolectricHost host = screen.host;
	private final TrackAdapter results = screen.adapter;

	private void typeAndSearch(String query) {
		screen.typeAndSearch(query);
	}

	private String info(int position) {
		return screen.info(results.getItem(position)).getText().toString();
	}

	@Test
	public void searchShowsTheCatalogueRowsWithDurations() {
		typeAndSearch("rain");
		assertTrue(host.runUntil(() -> results.getCount() == 6 && info(5).startsWith("08:00"), 15000));
		assertEquals("Rain on the Window", results.getItem(0).title);
		assertEquals("04:13 - Euro Sessions", info(0));
		assertEquals("45:30 - Quiet Hours", info(3));
	}

	@Test
	public void anEmptyQueryAsksNothing() {
		typeAndSearch("rain");
		assertTrue(host.runUntil(() -> results.getCount() == 6, 15000));
		typeAndSearch("  ");
		host.runUntil(() -> false, 1500);
		assertEquals(6, results.getCount());
		assertEquals("Rain on the Window", results.getItem(0).title);
	}

	@Test
	public void moreResultsComePageByPageUntilTheLast() {
		typeAndSearch("sessions");
		assertTrue(host.runUntil(() -> results.getCount() == 24, 15000));
		assertEquals("Velvet Sky", results.getItem(21).title);
		screen.activity.loadMore();
		host.runUntil(() -> false, 1500);
		assertEquals(24, results.getCount());
	}
}
