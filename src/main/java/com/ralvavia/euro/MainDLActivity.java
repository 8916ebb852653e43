/*
 * Ties search, conversion, download and playback to one screen. Typing starts suggestion requests,
 * and a search loads pages of YouTube Data API results through SearchTask; the endless scroll
 * listener asks for further pages through loadMore. Row buttons call back into download, play and
 * info. A download or stream runs the engine chain, starting at DownloadEngine02. The link it
 * finds goes to DownloadService or PlayerService in an intent carrying the shared receiver, whose
 * callbacks update the result rows, the downloaded lists and the player bar. PlayerService is also
 * bound so the bar can pause and seek.
 */
package com.ralvavia.euro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one screen: search with suggestions, the results, the downloaded music and videos, and a
 * player bar. It is the listener of every part that it creates.
 */
public class MainDLActivity extends Activity implements TrackAdapter.AdapterListener,
		SuggestionsGetter.SearchSuggestionsListener, EndlessScrollListener.OnNeedMore,
		DownloadListener, DownloadReceiver.ReceiverListener,
		TrackLocalAdapter.DownloadedAdapterListener {

	/**
	 * The query is filled in through %s by SearchTask after Uri.encode; a page token, when there
	 * is one, is appended after the key, so the format string never holds it.
	 */
	private static final String SEARCH_URL = "https://www.googleapis.com/youtube/v3/search?"
			+ "part=snippet&type=video&maxResults=20&q=%s&key=YOUR_API_KEY";

	private AutoCompleteTextView searchField;
	private TrackAdapter adapter;
	private TrackLocalAdapter musicAdapter, videosAdapter;
	private EndlessScrollListener scrollListener;
	private DownloadReceiver receiver;
	/**
	 * The last query searched, kept so loadMore asks for further pages of that query even if the
	 * field text has changed since.
	 */
	private String query;
	/**
	 * Token for the page after the last one shown; null before page one arrives and after the last
	 * page, and either way loadMore then does nothing.
	 */
	private String nextPageToken;

	/**
	 * Non-null only while PlayerService is bound: null before onServiceConnected and after
	 * onServiceDisconnected, which is why the pause button and seek bar check it first.
	 */
	private PlayerService player;
	private TextView playerTitle;
	private Button pauseButton;
	private SeekBar seekBar;
	/** Something is loaded in the player, and whether it is paused. */
	private boolean playing, paused;

	/**
	 * The folder on external storage that DownloadService saves into.
	 */
	public static String getDefaultDirectory(Context context) {
		// Built from the external storage root plus the app_name string, so changing that string
		// moves where new downloads go; DownloadServiceTest expects saved files here.
		return new File(Environment.getExternalStorageDirectory(),
				context.getString(R.string.app_name)).getAbsolutePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_dl);
		// The receiver is made before the lists and buttons because every intent to
		// DownloadService and PlayerService carries it; its Handler is created here on the main
		// thread and so uses the main looper.
		receiver = new DownloadReceiver(new Handler(), this);

		adapter = new TrackAdapter(this, this);
		ListView results = (ListView) findViewById(R.id.results_list);
		results.setAdapter(adapter);
		scrollListener = new EndlessScrollListener(this);
		results.setOnScrollListener(scrollListener);

		musicAdapter = new TrackLocalAdapter(this, this, 0);
		videosAdapter = new TrackLocalAdapter(this, this, 1);
		// One click handler serves both downloaded lists: the clicked TrackLocal goes to
		// PlayerService, which answers through the receiver.
		AdapterView.OnItemClickListener playFile = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startService(new Intent(MainDLActivity.this, PlayerService.class)
						.putExtra("trackfile", (TrackLocal) parent.getItemAtPosition(position))
						.putExtra("receiver", receiver));
			}
		};
		ListView music = (ListView) findViewById(R.id.music_list);
		music.setAdapter(musicAdapter);
		music.setOnItemClickListener(playFile);
		ListView videos = (ListView) findViewById(R.id.videos_list);
		videos.setAdapter(videosAdapter);
		videos.setOnItemClickListener(playFile);

		searchField = (AutoCompleteTextView) findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit that leaves text starts its own SuggestionsGetter, so several can be
				// in flight at once; clearing the field starts none.
				if (s.length() > 0) {
					new SuggestionsGetter(s.toString(), MainDLActivity.this).execute();
				}
			}
		});
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion searches for it at once.
				search((String) parent.getItemAtPosition(position));
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves any other
				// action to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v.getText().toString());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchField.getText().toString());
			}
		});

		playerTitle = (TextView) findViewById(R.id.player_title);
		pauseButton = (Button) findViewById(R.id.player_pause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling needs a bound service and something loaded; paused flips only after the
				// call, and showPlayer sets it back to false whenever an item starts or playback
				// ends.
				if (player != null && playing) {
					if (paused) {
						player.resumeMusic();
					} else {
						player.pauseMusic();
					}
					paused = !paused;
					pauseButton.setText(paused ? R.string.resume : R.string.pause);
				}
			}
		});
		seekBar = (SeekBar) findViewById(R.id.player_seek);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only the user's drags are forwarded; OnPlayProgressUpdate also calls
				// setProgress, and without this check each of those updates would seek the player
				// to where it already is.
				if (fromUser && player != null) {
					player.setPosition(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		// Binding only gives the pause button and seek bar a handle on the service; playback
		// itself is started by startService intents, and BIND_AUTO_CREATE creates the service if
		// it isn't running.
		bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate.
		unbindService(connection);
		super.onDestroy();
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			player = ((PlayerService.ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			player = null;
		}
	};

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	// ---- search

	/**
	 * An empty query runs nothing. Page one replaces the results when it arrives.
	 */
	public void search(String q) {
		// Input made only of whitespace is ignored too, because it is trimmed before the length
		// check; the stored query keeps its spaces.
		if (q.trim().length() == 0) {
			return;
		}
		query = q;
		// Clearing the token before page one arrives means a loadMore fired in the meantime
		// requests nothing; the scroll listener's counters are reset for the new list as well.
		nextPageToken = null;
		scrollListener.previousTotal = 0;
		scrollListener.loading = true;
		new SearchTask(q, null).execute();
	}

	@Override
	public void loadMore() {
		// With no token (no page loaded yet, or the last page reached) no request is made.
		if (nextPageToken != null) {
			new SearchTask(query, nextPageToken).execute();
		}
	}

	/**
	 * One page of results; null when the request or its JSON fails.
	 */
	private class SearchTask extends AsyncTask<Void, Void, ArrayList<Track>> {
		/**
		 * next is written on the background thread and only read in onPostExecute, after
		 * doInBackground has returned.
		 */
		private String q, pageToken, next;

		SearchTask(String q, String pageToken) {
			this.q = q;
			this.pageToken = pageToken;
		}

		@Override
		protected ArrayList<Track> doInBackground(Void... params) {
			try {
				// For example, q "rock & roll" is sent as rock%20%26%20roll; a later page adds
				// &pageToken= with the encoded token.
				String url = String.format(SEARCH_URL, Uri.encode(q))
						+ (pageToken == null ? "" : "&pageToken=" + Uri.encode(pageToken));
				JSONObject json = new JSONObject(new Request().GetResponse(url, 10000, 10000));
				// A reply without nextPageToken gives null here, which ends endless loading after
				// this page.
				next = json.optString("nextPageToken", null);
				return parseYoutubeResponse(json);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Track> result) {
			// On failure nextPageToken is left as it was. After a failed later page, the next
			// scroll asks for the same page again; after a failed page one it is null and nothing
			// more loads.
			if (result == null) {
				toast(getString(R.string.search_failed));
				return;
			}
			// Only page one (no token) clears the list; later pages append.
			if (pageToken == null) {
				adapter.clear();
			}
			nextPageToken = next;
			adapter.addItems(result);
			new TrackDetailsGetter(adapter).execute();
		}
	}

	private ArrayList<Track> parseYoutubeResponse(JSONObject json) throws Exception {
		ArrayList<Track> tracks = new ArrayList<Track>();
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String videoId = item.getJSONObject("id").getString("videoId");
			JSONObject snippet = item.getJSONObject("snippet");
			tracks.add(new Track(this, snippet.getString("title"), snippet.getString("channelTitle"),
					snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"),
					"www.youtube.com/watch?v=" + videoId, videoId,
					Database.getInstance(this).isDownloaded(videoId)));
		}
		return tracks;
	}

	@Override
	public void onGetSearchSuggestionsSuccess(String query, String[] result) {
		// Replies for text the field no longer shows are dropped, since a request from an earlier
		// keystroke may finish last.
		if (query.equals(searchField.getText().toString())) {
			searchField.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, result));
			searchField.showDropDown();
		}
	}

	@Override
	public void onGetSearchSuggestionsError() {
	}

	@Override
	public void info(Track track) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + track.youtubeURL)));
	}

	// ---- converting and downloading

	@Override
	public void download(Track track) {
		// A duration of -1 skips the length check, so such a track still goes to the engines. A
		// track found too long is marked as an error on its row without any network call.
		if (track.duration != -1 && track.isLong()) {
			showError(track, DownloadEngineBase.ERR_TOO_LONG);
			return;
		}
		// Downloads always start with DownloadEngine02; OnError moves on to the others.
		new DownloadEngine02(track, this, false, this).execute();
	}

	private void showError(Track t, String error) {
		adapter.setDownloadStatus(t.id, Track.STATUS_ERROR);
		// Known error codes map to their strings; any other text, such as a conversion service's
		// own message, is shown as it came.
		adapter.setStatus(t.id, DownloadEngineBase.ERR_MAX.equals(error) ? getString(R.string.err_max)
				: DownloadEngineBase.ERR_NET.equals(error) ? getString(R.string.err_net)
				: DownloadEngineBase.ERR_RESP.equals(error) ? getString(R.string.err_resp)
				: DownloadEngineBase.ERR_UNK.equals(error) ? getString(R.string.err_unk)
				: DownloadEngineBase.ERR_TOO_LONG.equals(error) ? getString(R.string.err_too_long)
				: error);
	}

	@Override
	public void OnStarted(Track t, boolean isStreamRequest, int type) {
		// Streams and downloads keep separate row statuses, and conversion progress is shown only
		// for downloads.
		if (isStreamRequest) {
			adapter.setStreamStatus(t.id, Track.STATUS_STREAM_BUFFERING);
		} else {
			adapter.setDownloadStatus(t.id, Track.STATUS_PREPARING);
		}
	}

	@Override
	public void onConvertingProgressChanges(Track t, boolean isStreamRequest, int progress, int type) {
		if (!isStreamRequest) {
			adapter.setConvertProgress(t.id, progress);
		}
	}

	@Override
	public void OnComplete(Track t, boolean isStreamRequest, String url, int type) {
		// The resolved link is stored on the track in both cases.
		t.resolvedDownloadLink = url;
		if (isStreamRequest) {
			startPlayer(t);
		} else {
			// The row shows queued and its old status text is cleared; DownloadService then
			// reports back through OnDownloadStarted, OnUpdateDownloadProgress, OnFailedWillRetry
			// or OnFailed.
			adapter.setDownloadStatus(t.id, Track.STATUS_QUEUED);
			adapter.setStatus(t.id, null);
			startService(new Intent(this, DownloadService.class).putExtra("url", url)
					.putExtra("track", t).putExtra("download_type", type)
					.putExtra("receiver", receiver));
		}
	}

	/**
	 * Each engine falls back to the next; after the last, the row or the user is told.
	 */
	@Override
	public void OnError(Track t, boolean isStreamRequest, int engine, String error, int type) {
		// The number says which engine failed: 1 hands over to DownloadEngine03, 2 to
		// DownloadEngine04, and any other number ends the chain. EnginesTest shows
		// DownloadEngine02 reporting 1, DownloadEngine03 2 and DownloadEngine04 3, and the stream
		// flag is passed along unchanged.
		if (engine == 1) {
			new DownloadEngine03(t, this, isStreamRequest, this).execute();
		} else if (engine == 2) {
			new DownloadEngine04(t, this, isStreamRequest, this).execute();
		} else if (isStreamRequest) {
			// A failed stream only resets its row and tells the user; a failed download keeps its
			// error on the row through showError.
			adapter.setStreamStatus(t.id, Track.STATUS_DEFAULT);
			toast(getString(R.string.stream_failed_x, t.title));
		} else {
			showError(t, error);
		}
	}

	@Override
	public void OnDownloadStarted(int id) {
		adapter.setDownloadStatus(id, Track.STATUS_DOWNLOADING);
	}

	@Override
	public void OnUpdateDownloadProgress(int id, int progress, File file, int download_type) {
		// Updates for a track no longer in the results, for example after a new search replaced
		// them, are dropped.
		Track t = adapter.getItemById(id);
		if (t == null) {
			return;
		}
		t.downloadProgress = progress;
		// A null file means the download is still running. A file means it is finished, and the
		// file goes to the top of the music or videos list by download type, flagged new.
		if (file == null) {
			t.downloadStatus = Track.STATUS_DOWNLOADING;
		} else {
			t.file = file;
			t.downloadStatus = Track.STATUS_COMPLETED;
			t.status = getString(R.string.download_completed);
			TrackLocal local = new TrackLocal(t.title, file.getAbsolutePath(), t.videoId);
			local.isNew = true;
			(download_type == DownloadEngineBase.TYPE_AUDIO ? musicAdapter : videosAdapter).insert(local, 0);
		}
		// The fields are set on the Track itself, so one notify redraws the row.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void OnFailedWillRetry(int id) {
		adapter.setDownloadStatus(id, Track.STATUS_FAILED_WILL_AUTO_RETRY);
		adapter.setStatus(id, getString(R.string.download_failed_will_try_again));
	}

	@Override
	public void OnFailed(int id, boolean nospace) {
		// nospace picks the disk-space message; otherwise the row offers a manual retry.
		adapter.setDownloadStatus(id, Track.STATUS_FAILED_NO_AUTOMATIC_RETRY);
		adapter.setStatus(id, getString(nospace ? R.string.no_disk_space : R.string.download_failed_tap_to_retry));
	}

	// ---- the downloaded lists

	@Override
	public void onDownloadedTracksLoaded() {
		// Each list reports its own loading and warns when any of its entries has no file.
		if (musicAdapter.hasMissingFiles()) {
			toast(getString(R.string.files_missing));
		}
	}

	@Override
	public void onDownloadedVideosLoaded() {
		if (videosAdapter.hasMissingFiles()) {
			toast(getString(R.string.files_missing));
		}
	}

	@Override
	public void onDelete(String videoId, int type) {
		// Only a result that is listed now is reset; its row goes back to not downloaded and shows
		// its normal info again.
		Track t = adapter.getItemByVideoId(videoId);
		if (t != null) {
			t.isDownloadedBefore = false;
			t.file = null;
			t.downloadStatus = Track.STATUS_DEFAULT;
			t.status = null;
			adapter.notifyDataSetChanged();
		}
	}

	// ---- playing

	@Override
	public void play(Track track) {
		// Pressing play on a playing track stops it, and a track with a local file plays that
		// file. Otherwise the engine chain resolves a stream link, starting at DownloadEngine02
		// with the stream flag set, and OnComplete then starts the player.
		if (track.isPlaying()) {
			startService(new Intent(this, PlayerService.class).putExtra("stop", true));
		} else if (track.getFile(this) != null) {
			startPlayer(track);
		} else {
			new DownloadEngine02(track, this, true, this).execute();
		}
	}

	private void startPlayer(Track t) {
		startService(new Intent(this, PlayerService.class).putExtra("track", t)
				.putExtra("receiver", receiver));
	}

	/**
	 * The player bar: the title loaded, or nothing when title is null.
	 */
	private void showPlayer(String title) {
		// Each new item and each end of playback reset the bar: not paused, the button reads
		// pause, and both seek bar progresses are 0.
		playing = title != null;
		paused = false;
		playerTitle.setText(playing ? title : "");
		pauseButton.setText(R.string.pause);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
	}

	/**
	 * Marks the downloaded entries with this video id playing or not, and missing, in both lists.
	 */
	private void markLocal(String videoId, boolean isPlaying, boolean isMissing) {
		// The same video id may appear in music and in videos, so both lists are checked.
		for (TrackLocalAdapter a : new TrackLocalAdapter[] {musicAdapter, videosAdapter}) {
			TrackLocal local = a.getItemByVideoId(videoId);
			if (local != null) {
				local.isPlaying = isPlaying;
				// With |= an entry stays marked missing once marked; nothing here clears it.
				local.isMissing |= isMissing;
				a.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnStreamStarted(int id, String title, boolean isNetwork) {
		adapter.setStreamStatus(id, Track.STATUS_STREAM_PLAYING);
		showPlayer(title);
	}

	@Override
	public void OnStreamFinished(int id) {
		adapter.setStreamStatus(id, Track.STATUS_DEFAULT);
		showPlayer(null);
	}

	@Override
	public void OnStreamStarted(String video_id, String title, boolean isNetwork) {
		markLocal(video_id, true, false);
		showPlayer(title);
	}

	@Override
	public void OnStreamFinished(String video_id) {
		markLocal(video_id, false, false);
		showPlayer(null);
	}

	@Override
	public void onMissingDownloadedFile(String video_id, String title) {
		toast(getString(R.string.file_missing_x, title));
		markLocal(video_id, false, true);
	}

	@Override
	public void OnBufferUpdate(int id, int progress) {
		// Secondary progress shows buffering; the id isn't used, so every update goes to the one
		// player bar.
		seekBar.setSecondaryProgress(progress);
	}

	@Override
	public void OnPlayProgressUpdate(int id, int progress) {
		// Both progress overloads drive the same bar.
		seekBar.setProgress(progress);
	}

	@Override
	public void OnPlayProgressUpdate(String video_id, int progress) {
		seekBar.setProgress(progress);
	}
}
