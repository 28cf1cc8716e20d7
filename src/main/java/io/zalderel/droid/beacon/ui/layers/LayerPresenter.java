/*
 * Loads layers for the layer screen, first from the local database and then from the API, with the
 * same hidden filters passed to both. It sorts each list and pushes it to the view on the main
 * thread. It registers itself with the view when constructed and unregisters in finish.
 */
package io.zalderel.droid.beacon.ui.layers;

import io.zalderel.droid.beacon.domain.user.FetchAPILayersUseCase;
import io.zalderel.droid.beacon.domain.user.FetchDBLayersUseCase;
import io.zalderel.droid.beacon.entities.Layer;
import io.zalderel.droid.beacon.entities.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;

public class LayerPresenter implements LayerContract.Listener {

	private LayerContract.View view;

	public LayerPresenter(LayerContract.View view) {
		this.view = view;
		view.setListener(this);
	}

	@Override
	public void init() {

	}

	@Override
	public void fetchLayers(Set<String> hiddenFilters) {
		final FetchDBLayersUseCase fetchDBLayersUseCase = new FetchDBLayersUseCase(hiddenFilters);
		final FetchAPILayersUseCase fetchAPILayersUseCase = new FetchAPILayersUseCase(hiddenFilters);

		// Cached layers are shown first, then replaced by the API result only when that result is
		// non-empty. A failed read shows none and still asks the API.
		fetchDBLayersUseCase.execute()
				.onErrorReturn(throwable -> Collections.<Layer>emptyList())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(layers -> {
					// Sorts the cached list in place by name before it is shown.
					Collections.sort(layers, new LayerComparator());
					view.showLayers(layers);
					// Any error from the API call becomes null just below, and the subscriber
					// skips null, so the cached list stays on screen.
					return fetchAPILayersUseCase.execute();
				}).onErrorReturn(throwable -> null)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(layers -> {
					// An empty API result is also skipped, so it never clears the cached layers.
					if (layers != null && !layers.isEmpty()) {
						Collections.sort(layers, new LayerComparator());
						view.showLayers(layers);
					}
				});
	}

	@Override
	public void saveLog(Log log, String userID, String accountID) {

	}

	@Override
	public void finish() {
		view.setListener(null);
	}

	private class LayerComparator implements Comparator<Layer> {
		@Override
		public int compare(Layer left, Layer right) {
			// A layer without a name compares equal to any other. Otherwise String.compareTo
			// orders by character code, so "Zeta" sorts before "alpha".
			if (left.name == null || right.name == null) {
				return 0;
			}
			return left.name.compareTo(right.name);
		}
	}

}
