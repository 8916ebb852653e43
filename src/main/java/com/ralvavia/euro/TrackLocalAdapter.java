/*
 * Lists downloaded items of one kind: type 0 reads records from Database, type 1 from
 * DatabaseVideo. The constructor starts GetFilesTask at once. The task loads the records off the
 * UI thread and flags those whose file is gone. Its onPostExecute calls setData, which replaces
 * the contents and tells the listener which list finished loading. Each row's delete button asks
 * for confirmation, then deletes the file and the record, drops the row and reports onDelete.
 */
package com.ralvavia.euro;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackLocalAdapter extends ArrayAdapter<TrackLocal> {
	private LayoutInflater mInflater;
	private Context context;
	private DownloadedAdapterListener listener;
	/**
	 * Selects the store: 0 for Database and 1 for DatabaseVideo, both when loading and when
	 * deleting.
	 */
	private int type;
	private static final int COLOR_PLAYING = Color.parseColor("#2c626f");
	private static final int COLOR_NEW = Color.parseColor("#2c723f");
	private static final int COLOR_MISSING = Color.parseColor("#6c323f");
	
	/**
	 * Written on the background thread during loading and read through hasMissingFiles, so it
	 * reflects the last completed load.
	 */
	private boolean hasMissingFiles;

	public TrackLocalAdapter(Context context, DownloadedAdapterListener listener, int type) {
		super(context, 0);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listener = listener;
		this.type = type;
		
		startMyTask(new GetFilesTask());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void startMyTask(GetFilesTask asyncTask) {
		// On Honeycomb and later, plain execute runs AsyncTasks one at a time, so the thread pool
		// lets this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		else
			asyncTask.execute((Void)null);
	}	
	private class GetFilesTask extends AsyncTask<Void, Void, ArrayList<TrackLocal>> {
		@Override
		protected ArrayList<TrackLocal> doInBackground(Void... params) {
			// Reset at the start of each load so an earlier result does not linger.
			hasMissingFiles = false;
			ArrayList<TrackLocal> files = null;
			if(type == 0) {
				files = Database.getInstance(context).getDownloadedTracks();
			}
			else if(type == 1) {
				files = DatabaseVideo.getInstance(context).getDownloadedTracks();
			}
			for(TrackLocal f : files) {
				File file = null;
				try {
					file = new File(f.path);
					if(!file.exists()) {
						// A missing file only sets the flag; the entry stays in the list and
						// getView colours it.
						f.isMissing = true;
						hasMissingFiles = true;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			return files;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TrackLocal> result) {
			// Runs on the UI thread, where changing the adapter's contents is allowed.
			setData(result);
			super.onPostExecute(result);
		}
	}
	
	public boolean hasMissingFiles() {
		return hasMissingFiles;
	}

	public static class ViewHolder {
		public TextView title;
		public LinearLayout root;
		public ImageButton delete;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_r, null);
			holder.title = (TextView) convertView.findViewById(R.id.row_local_title);
			holder.delete = (ImageButton) convertView.findViewById(R.id.row_local_delete);
			holder.root = (LinearLayout) convertView.findViewById(R.id.row_local_parent);
			
			holder.delete.setOnClickListener(deleteListener);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final TrackLocal f = getItem(position);
		holder.title.setText(f.title);
	
		// The tag holds the row's position, which the delete listener reads at click time to find
		// the item.
		holder.delete.setTag(position);
		
		// Priority is missing, then playing, then new, else no background colour.
		if(f.isMissing) {
			holder.root.setBackgroundColor(COLOR_MISSING);
		}
		else if(f.isPlaying) {
			holder.root.setBackgroundColor(COLOR_PLAYING);
		}
		else if(f.isNew) {
			holder.root.setBackgroundColor(COLOR_NEW);
		}
		else {
			holder.root.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The item is looked up by the tagged position when the button is pressed, and its
			// title is shown in the confirmation message.
			final int position = (Integer) view.getTag();
			final TrackLocal t = getItem(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.sure_delete_x, t.title))
			.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					   // Type 0 deletes the file at the record's own path, while type 1 asks
					   // DatabaseVideo for the path by video id; both then delete the database
					   // record.
					   if(type == 0) {
						   File file = new File(t.path);
						   if(file.exists()) {
							   file.delete();
						   }
						   Database.getInstance(context).delete(t.videoId);
					   }
					   else if(type == 1) {
						   File file = new File(DatabaseVideo.getInstance(context).getPath(t.videoId));
						   if(file.exists()) {
							   file.delete();
						   }
						   DatabaseVideo.getInstance(context).delete(t.videoId);
					   }
					   // The row is removed only after the file and the record are gone, and the
					   // listener is told last with the video id and type.
					   remove(t);
					   notifyDataSetChanged();
					   
					   listener.onDelete(t.videoId, type);
				   }
			   })
			   .setNegativeButton(context.getString(R.string.no), null).show();
		}
	};

	/**
	 * Returns the first item with this video id, or null when none matches.
	 */
	public TrackLocal getItemByVideoId(String videoId) {
		for(int i = 0; i < getCount(); i++) {
			TrackLocal t = getItem(i);
			if(t.videoId.equals(videoId)) {
				return t;
			}
		}
		return null;
	}
	
	public void removeItemByVideoId(String videoId) {
		for(int i = 0; i < getCount(); i++) {
			TrackLocal t = getItem(i);
			if(t.videoId.equals(videoId)) {
				remove(t);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setData(List<TrackLocal> files) {
		// Clearing first makes this replace the contents; a null list leaves the adapter empty,
		// but the listener is still called.
		clear();
		if(files != null) {
			// addAll on ArrayAdapter exists only from Honeycomb on, so older versions add items
			// one at a time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				addAll(files);
			else
				for (TrackLocal f : files)
					add(f);
		}
		
		// The callback depends on type, so the listener can tell whether tracks or videos finished
		// loading.
		if(type == 0)
			listener.onDownloadedTracksLoaded();
		else if(type == 1)
			listener.onDownloadedVideosLoaded();
	}
	interface DownloadedAdapterListener {
		public void onDelete(String videoId, int type);
		public void onDownloadedVideosLoaded();
		public void onDownloadedTracksLoaded();
	}
}
