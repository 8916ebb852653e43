/*
 * Fetches search suggestions for one query on a background thread and hands them to a listener on
 * the main thread. The query is URL-encoded into a suggestion endpoint and fetched with 3 s
 * timeouts. The second element of the returned JSON array is then read as the list of strings.
 */
package com.ralvavia.euro;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionsGetter extends AsyncTask<Void, Void, String[]>{

	SearchSuggestionsListener listener;
	String query;
	public SuggestionsGetter(String query, SearchSuggestionsListener listener) {
		this.query = query;
		this.listener = listener;
	}
	
	@Override
	protected String[] doInBackground(Void... params) {
		try {
			String url = String.format("http://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=%s", Uri.encode(query));
			// A new Request per task keeps retry counts from earlier queries out of this one.
			String result = new Request().GetResponse(url, 3000, 3000);
			try {
				JSONArray json = new JSONArray(result);
				// A reply like ["abc",["abc x","abc y"]] gives two suggestions. Fewer than two
				// elements, bad JSON or any other failure falls through to null.
				if(json.length()>1) {
					JSONArray list = json.getJSONArray(1);
					String[] suggestions = new String[list.length()];
					for(int i=0;i<list.length();i++) {
						suggestions[i] = list.getString(i);
					}
					return suggestions;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Request.MaxRetriesException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(String[] result) {
		// null is the only error signal, so an empty suggestion list still counts as success.
		if(result!=null)
			listener.onGetSearchSuggestionsSuccess(query, result);
		else
			listener.onGetSearchSuggestionsError();
		super.onPostExecute(result);
	}
	
	/**
	 * Both callbacks arrive on the main thread from onPostExecute, and success also returns the
	 * query it answers.
	 */
	interface SearchSuggestionsListener{
		public void onGetSearchSuggestionsSuccess(String query, String[] result);
		public void onGetSearchSuggestionsError();
	}
}
