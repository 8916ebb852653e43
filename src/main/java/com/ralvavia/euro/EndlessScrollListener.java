/*
 * Asks a listener for more rows once scrolling comes within visibleThreshold rows of the list's
 * end. It then stays quiet until the row count grows past previousTotal.
 */
package com.ralvavia.euro;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold = 20;
	public int previousTotal = 0;
	public boolean loading = true;
	private OnNeedMore listener;

	public EndlessScrollListener() {
	}

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	public EndlessScrollListener(OnNeedMore onNeedMore) {
		this.listener = onNeedMore;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		// Built without a listener, it has nobody to ask for more.
		if (!loading && listener != null
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// Example with a threshold of 20: 100 rows, 10 visible and first visible 70 give 90 <=
			// 90, so more rows are requested. loading then holds until the total exceeds 100.
			listener.loadMore();
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public interface OnNeedMore {
		public void loadMore();
	}
}
