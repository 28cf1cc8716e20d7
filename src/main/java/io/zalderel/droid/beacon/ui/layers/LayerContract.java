/*
 * Pairs the layer screen with its presenter. The view shows layers and accepts a listener, and the
 * listener fetches layers and, as a Logger, also takes logs.
 */
package io.zalderel.droid.beacon.ui.layers;

import io.zalderel.droid.beacon.base.Logger;
import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Layer;

import java.util.List;
import java.util.Set;

public class LayerContract {
	interface View {
		void showLayers(List<Layer> layers);

		void setListener(Listener listener);
	}

	interface Listener extends Presenter, Logger {
		void fetchLayers(Set<String> hiddenFilters);
	}
}
