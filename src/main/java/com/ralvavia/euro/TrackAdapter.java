/*
 * Shows a list of Track objects, one row per track with a title, a status line, download and
 * stream buttons, progress spinners and a progress background. Methods that change a track find it
 * by id, update its fields and call notifyDataSetChanged so that getView redraws the rows from
 * each track's state. Each button and text view carries its track's id as a tag. The shared click
 * listeners look the track up by that id and pass it to the AdapterListener. getView reuses row
 * views through ViewHolder, so every bind must reset all state that depends on the track.
 */
package com.ralvavia.euro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndetermininate;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class TrackAdapter extends BaseAdapter {
	/**
	 * Used only to read the unknown-channel string when the status line is built in getView.
	 */
	private Context c;
	private LayoutInflater mInflater;
	/**
	 * Backing list in display order; getData hands out this same list, so changes made through it
	 * are not shown until notifyDataSetChanged is called.
	 */
	private ArrayList<Track> mData;
	
	private AdapterListener listener;
		
	/**
	 * Text colours for the status line, chosen in getView from the download state.
	 */
	private static final int orange = Color.parseColor("#ff6600");
	private static final int gray = Color.parseColor("#909090");
	private static final int green = Color.parseColor("#50a050");
	private static final int red = Color.parseColor("#ff0000");
	
	/**
	 * Row background tints, chosen in getView from the download state.
	 */
	private static final int greenLight = Color.parseColor("#f0fff0");
	private static final int blueLight = Color.parseColor("#f0f7ff");
	private static final int grayLight = Color.parseColor("#f0f0f0");
	private static final int redLight = Color.parseColor("#fff0f0");
	
	public TrackAdapter(Context context, AdapterListener listener) {
		mData = new ArrayList<Track>();
		this.listener = listener;
		this.c = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Track getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when items are inserted or removed.
		return position;
	}
	
	/**
	 * Unlike addItems, this does not notify, so the caller must call notifyDataSetChanged before
	 * the new row appears.
	 */
	public void addItem(Track track) {
		mData.add(track);
	}
	
	public void addItems(ArrayList<Track> tracks) {
		for(Track track : tracks) {
			mData.add(track);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Linear scan that returns the first track with this id, or null when none matches.
	 */
	public Track getItemById(int id) {
		for(Track track : mData) {
			if(track.id == id) {
				return track;
			}
		}
		return null;
	}
	
	public ArrayList<Track> getData() {
		return mData;
	}
	
	/**
	 * Returns the first track whose videoId equals id, or null; TrackDetailsGetter uses it to
	 * match API results back to rows.
	 */
	public Track getItemByVideoId(String id) {
		for(Track track : mData) {
			if(track.videoId.equals(id)) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Updates every track with a matching id and notifies once per match; an unknown id changes
	 * nothing.
	 */
	public void setStatus(int id, String status) {
		for(Track track : mData) {
			if(track.id == id) {
				track.status = status;
				notifyDataSetChanged();
			}
		}
	}
	public void setDownloadStatus(int id, int status) {
		for(Track track : mData) {
			if(track.id == id) {
				track.downloadStatus = status;
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Also sets downloadStatus to converting and a non-null status. For example, progress 42 gives
	 * "Converting, please wait.. (42%)", which replaces the duration/channel line in getView.
	 */
	public void setConvertProgress(int id, int progress) {
		for(Track track : mData) {
			if(track.id == id) {
				track.downloadStatus = Track.STATUS_CONVERTING;
				track.convertProgress = progress;
				track.status = String.format("Converting, please wait.. (%d%%)", progress);
				notifyDataSetChanged();
			}
		}
	}
	public void setStreamStatus(int id, int status) {
		for(Track track : mData) {
			if(track.id == id) {
				track.streamStatus = status;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The tag is an Integer track id set in getView, so a click resolves to the row's current
	 * track; a track already removed gives null and the click is ignored.
	 */
	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			Track track = getItemById(id);
			if(track != null) {
				listener.download(track);
			}
		}
	};
	private View.OnClickListener streamListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			Track track = getItemById(id);
			if(track != null) {
				listener.play(track);
			}
		}
	};
	private View.OnClickListener infoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			Track track = getItemById(id);
			if(track != null) {
				listener.info(track);
			}
		}
	};
	

	/**
	 * Receives the track behind a clicked row: download button, stream button, or title/status
	 * text for info.
	 */
	public interface AdapterListener {
		public void download(Track track);
		public void play(Track track);
		public void info(Track track);
	}

	public TrackAdapter getAdapter() {
		return this;
	}

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder {
		public CustomProgressLayout root;
		public TextView title, downloadProgressText, status;
		public ImageButton downloadButton, streamButton;
		public ProgressBarCircularIndetermininate downloadProgressIndeterminate, streamProgressIndeterminate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; the listeners are attached
		// once here because they read the track id from the tag at click time.
		if (convertView == null) {
			holder = new ViewHolder();
			// attachToRoot is false because the ListView adds the row itself.
			convertView = mInflater.inflate(R.layout.layout_m, parent, false);
			holder.root = (CustomProgressLayout) convertView.findViewById(R.id.row_parent);
			holder.title = (TextView) convertView.findViewById(R.id.row_title);
			holder.downloadProgressText = (TextView) convertView.findViewById(R.id.row_d_text);
			holder.status = (TextView) convertView.findViewById(R.id.row_info);
			holder.downloadButton = (ImageButton) convertView.findViewById(R.id.row_d_button);
			holder.streamButton = (ImageButton) convertView.findViewById(R.id.row_play_button);
			holder.downloadProgressIndeterminate = (ProgressBarCircularIndetermininate) convertView.findViewById(R.id.row_d_progress);
			holder.streamProgressIndeterminate = (ProgressBarCircularIndetermininate) convertView.findViewById(R.id.row_play_progress);
			
			holder.downloadButton.setOnClickListener(downloadListener);
			holder.streamButton.setOnClickListener(streamListener);
			holder.title.setOnClickListener(infoListener);
			holder.status.setOnClickListener(infoListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Track track = mData.get(position);
		
		
		// Checks run in order: downloaded or completed, then downloading, then
		// preparing/converting/queued, then error. Otherwise opaque white.
		holder.root.setBackgroundColor(
				track.isDownloadedBefore() || track.isCompleted() ? 
				greenLight : track.isDownloading() ? 
				blueLight : track.isGettingDownloadReady() ||
				track.isConverting() || track.isQueued() ?
				grayLight : track.isError() ? redLight : Color.WHITE); 
		
		
		holder.title.setText(track.title);
		// Tags are refreshed on every bind because a recycled row still holds the previous track's
		// id.
		holder.downloadButton.setTag(track.id);
		holder.streamButton.setTag(track.id);
		holder.title.setTag(track.id);
		holder.status.setTag(track.id);
		
		// && binds tighter than ||, so the spinner shows when a download is being prepared without
		// a stream being prepared, or when the track is queued.
		holder.downloadProgressIndeterminate.setVisibility(
				track.isGettingDownloadReady() && !track.isGettingStreamReady() ||
				track.isQueued() ? 
				View.VISIBLE : View.GONE);

		holder.downloadProgressText.setVisibility(
				track.isDownloading() ?
				View.VISIBLE : View.GONE);
		
		// The button hides while preparing, downloading, queued, or converting without stream
		// preparation; a track that is converting while its stream is being prepared keeps the
		// button.
		holder.downloadButton.setVisibility(
				track.isGettingDownloadReady() ||
				track.isDownloading() ||
				track.isConverting() && !track.isGettingStreamReady() ||
				track.isQueued() ? View.GONE : View.VISIBLE);
		
		// A finished track gets the completed icon and an empty progress background.
		if(track.isCompleted() || track.isDownloadedBefore()) {
			holder.downloadButton.setImageResource(R.drawable.mircle);
			holder.root.setProgress(0);
		}
		else {
			holder.downloadButton.setImageResource(R.drawable.ucgen);

			// Progress is reset to 0 when not downloading, here and above, so a recycled row does
			// not show another track's progress.
			if(track.isDownloading()) {
				holder.root.setProgress(track.downloadProgress);
				holder.downloadProgressText.setText(String.format("%d%%", track.downloadProgress));
			}
			else {
				holder.root.setProgress(0);
				holder.downloadProgressText.setText("");
			}
		}
		

		holder.streamButton.setVisibility(
				track.isGettingStreamReady() ?
				View.GONE : View.VISIBLE);

		// With no status text, the line reads "<getDuration()> - <channel>", using "(...)" while
		// duration is still -1 (until TrackDetailsGetter fills it) and the unknown-channel string
		// when the channel is null or empty.
		holder.status.setText(track.status == null ? ((track.duration == -1 ? "(...)" : track.getDuration()) +
				" - " + (track.channelTitle != null && track.channelTitle.length() > 0 ? track.channelTitle : c.getString(R.string.unknown_channel))) : track.status);
		
		// Both failed statuses get the same orange as converting.
		holder.status.setTextColor(track.isConverting() ||
				track.downloadStatus == Track.STATUS_FAILED_WILL_AUTO_RETRY ||
				track.downloadStatus == Track.STATUS_FAILED_NO_AUTOMATIC_RETRY ?
				orange : track.isCompleted() || track.isDownloadedBefore() ? 
				green : track.isError() ? red : gray);
		
		// The stream button icon tracks play state on every bind, so recycled rows do not keep the
		// previous track's icon.
		if(track.isPlaying()) {
			holder.streamButton.setImageResource(R.drawable.hand);
		}
		else {
			holder.streamButton.setImageResource(R.drawable.no);
		}
		
		// While a stream is being prepared, the spinner takes the stream button's place.
		holder.streamProgressIndeterminate.setVisibility(track.isGettingStreamReady() ? View.VISIBLE : View.GONE);
		holder.streamButton.setVisibility(track.isGettingStreamReady() ? View.GONE : View.VISIBLE);
		
		return convertView;
	}
}
