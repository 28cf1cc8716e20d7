/*
 * Scroll listener for a RecyclerView with a linear layout that asks its callback for more items
 * when the user scrolls near the end of the list. A loading flag blocks repeat requests until the
 * item count grows past the count recorded last time, or until finishLoading clears it.
 */
package io.zalderel.droid.beacon.ui.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class OnEndlessScrollListener extends RecyclerView.OnScrollListener {
  private static final String TAG = "OnEndlessScrollListener";

  private int visibleItemCount, totalItemCount, firstVisibleItem;

  private boolean loading = false;
  private int previousTotal = 0;
  private int visibleThreshold = 20;
  private LinearLayoutManager layoutManager;
  private Callback callback;

  public OnEndlessScrollListener(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    visibleItemCount = recyclerView.getChildCount();
    totalItemCount = layoutManager.getItemCount();
    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

    if (loading) {
      if (totalItemCount > previousTotal) {
        loading = false;
        previousTotal = totalItemCount;
      }
    }
    // With the default threshold of 20, 100 items, 10 children on screen and first visible item 70
    // give 90 <= 90, so a load is requested; the flag is set even when no callback is registered.
    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
      if (callback != null) {
        callback.onLoadMore();
      }
      loading = true;
    }
  }

  public void setVisibleThreshold(int visibleThreshold) {
    this.visibleThreshold = visibleThreshold;
  }

  public void finishLoading() {
    this.loading = false;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public interface Callback {
    void onLoadMore();
  }
}
