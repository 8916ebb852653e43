package com.ralvavia.euro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackAdapterTest {

	@Test
	public void rowShowsDurationAndChannelOrDownloadedStatus() {
		Context context = RuntimeEnvironment.getApplication();
		TrackAdapter adapter = new TrackAdapter(context, null);
		Track fresh = new Track(context, "Lullaby", "", "thumb", "www.youtube.com/watch?v=a", "a", false);
		fresh.duration = 105000;
		Track before = new Track(context, "River Song", "Euro Sessions", "thumb", "www.youtube.com/watch?v=b", "b", true);
		adapter.addItem(fresh);
		adapter.addItem(before);

		FrameLayout parent = new FrameLayout(context);
		View row = adapter.getView(0, null, parent);
		assertEquals("Lullaby", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("01:45 - Unknown channel", ((TextView) row.findViewById(R.id.row_info)).getText().toString());

		row = adapter.getView(1, row, parent);
		assertEquals("Already downloaded", ((TextView) row.findViewById(R.id.row_info)).getText().toString());
	}
}
