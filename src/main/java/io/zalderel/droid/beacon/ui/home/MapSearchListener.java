/*
 * Runs a live map search on each query change or submit and hands the results to a
 * SearchResultListener. At most one search is in flight, because each new query cancels the
 * previous subscription. When typing "a" then "ab", only the "ab" results arrive. The layers and
 * team id given at construction are passed with every query.
 */
package io.zalderel.droid.beacon.ui.home;

import androidx.appcompat.widget.SearchView;

import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.ui.home.status.SearchResultListener;
import io.zalderel.droid.beacon.viewmodel.MapViewModel;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Search Listener for the SearchView in MapFragment.
 * Implements the Rx Queries for Live Search.
 */
public class MapSearchListener implements SearchView.OnQueryTextListener {

    private static final String TAG = "MapSearchListener";
    private Subscription subscription;
    private SearchResultListener listener;
    private MapViewModel viewModel = new MapViewModel();
    private String layers;
    private String teamId;

    public MapSearchListener(String layers, String teamId) {
        this.layers = layers;
        this.teamId = teamId;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        // Returning false leaves SearchView's own default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        search(query);
        return false;
    }

    private void search(String query) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // An empty query only cancels the pending search and makes no callback, so the listener
        // keeps its last results.
        if (!Utils.isEmpty(query)) {
            // Errors become null and are dropped below, so a failed search leaves the shown
            // results unchanged.
            subscription = viewModel.search(query, layers, teamId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> null)
                .subscribe(searchResultBeans -> {
                    // Results that arrive before setListener is called are discarded.
                    if (searchResultBeans != null && listener != null) {
                        listener.onResult(searchResultBeans);
                    }
                });
        }
    }

    /**
     * Sets the Result Listener for Live Search Result.
     * Only one reference allowed at a time.
     *
     * @param listener search result listener
     */
    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }
}
