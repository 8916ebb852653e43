/*
 * Fills in missing track durations with one YouTube Data API videos request, run on a background
 * thread. buildIdString picks tracks still at duration -1. doInBackground matches each returned
 * item to a track through the adapter's videoId lookup and writes the parsed duration into it.
 * onPostExecute then refreshes the list so rows replace "(...)" with the duration.
 */
package com.ralvavia.euro;

import android.os.AsyncTask;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDetailsGetter extends AsyncTask<Void, Void, Integer> {
	
	TrackAdapter mAdapter;

	public TrackDetailsGetter(TrackAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// Request.GetResponse performs the call; when it gives up with MaxRetriesException,
			// the task returns null and no refresh happens.
			String response = new Request().GetResponse(String.format("https://www.googleapis.com/youtube/v3/videos?"
					+ "id=%s&part=contentDetails&key=YOUR_API_KEY"
					, buildIdString()), 10000, 10000);
			int count = 0;
			try {
				JSONObject json = new JSONObject(response);
				// The count of tracks updated is returned, and it can be 0. A missing or null
				// items field falls through to return null.
				if(!json.isNull("items")) {
					JSONArray items = json.getJSONArray("items");
					for(int i = 0; i < items.length(); i++) {
						
						JSONObject item = (JSONObject) items.get(i);
						JSONObject contentDetails = (JSONObject) item.get("contentDetails");
						String duration = contentDetails.getString("duration");
						String videoId = item.getString("id");
						Track track = mAdapter.getItemByVideoId(videoId);
						// Items whose video id is no longer in the adapter are skipped and not
						// counted.
						if(track != null) {
							track.duration = parseTime(duration);
							count++;
						}
					}
					return count;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on a JSON error or when there is no items field; onPostExecute then skips
			// the refresh.
			return null;
		} catch (Request.MaxRetriesException e) {
			e.printStackTrace();
			return null;
		}	
	}

	/**
	 * Comma-separated video ids of the first 50 tracks with duration -1. Every appended id except
	 * the 50th is followed by a comma.
	 */
	private String buildIdString() {
		StringBuilder s = new StringBuilder();
		int count = 0;
		for(int i = 0; i < mAdapter.getCount() && count < 50; i++) {
			Track track = mAdapter.getItem(i);
			if(track.duration == -1) {
				count++;
				s.append(track.videoId);
				if(count < 50) s.append(",");
			}
		}
		return s.toString();
	}
	@Override
	protected void onPostExecute(Integer result) {
		Log.e("RESULT", ""+result);
        if(result != null)
        	mAdapter.notifyDataSetChanged();
        
        super.onPostExecute(result);
    }
	
	// Parses an ISO 8601 duration such as "PT4M13S"; returns -1 if it cannot be parsed
	private int parseTime(String x) {
		// The pattern holds only the units present, so "PT4M13S" gives 'PT'mm'M'ss'S' and "PT45S"
		// gives 'PT'ss'S'.
		final String PATTERN = "'PT'"
				+ (x.contains("H")?"HH'H'":"")
				+ (x.contains("M")?"mm'M'":"")
				+ (x.contains("S")?"ss'S'":"");
        DateFormat df = new SimpleDateFormat(PATTERN);
        // Parsed in UTC, so "PT4M13S" gives 253,000 ms whatever the device's time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try{
            Date d = df.parse(x);
            // The epoch offset of the UTC-parsed time is the duration in milliseconds, narrowed to
            // int.
            return (int) d.getTime();
        } catch (ParseException e) { e.printStackTrace(); return -1; }
    }
}
