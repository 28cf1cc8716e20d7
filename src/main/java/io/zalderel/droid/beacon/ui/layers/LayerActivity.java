/*
 * Lets the user choose which map layers are selected and stores that choice in shared preferences
 * as a comma-separated id list. onCreate loads the stored ids into the adapter, and the presenter
 * refills the list on every resume. The done action writes the adapter's current set back, returns
 * RESULT_OK to the caller and reports which ids were added or removed. The presenter also serves
 * as the logger and is released in onDestroy.
 */
package io.zalderel.droid.beacon.ui.layers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Layer;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;

public class LayerActivity extends BaseActivity implements LayerContract.View {

	private static final String TAG = "LayerActivity";
	private ListView layersList;
	private LayerAdapter adapter;
	private LayerContract.Listener presenter;
	/**
	 * Holds the ids stored when the screen opened. The adapter receives a copy, so row taps never
	 * change this set and logLayers can compare against it.
	 */
	private Set<String> selectedIds = new HashSet<>();
	/**
	 * Filled when done is tapped with the adapter's own live set, not a copy.
	 */
	private Set<String> newSelectedIds = new HashSet<>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layer);

		// The presenter's constructor already registers itself through setListener, and this
		// assignment also makes it the logger that logLayers uses.
		logger = presenter = new LayerPresenter(this);

		layersList = findViewById(R.id.layers_list);
		adapter = new LayerAdapter();

		//populate selected layer ids
		String idstr = SharedPreferenceUtils.getSelectedLayerIds(this);
		if (idstr != null) {
			// For example "a,b" yields the ids a and b, the same format that saveSelectedLayerIds
			// receives from TextUtils.join.
			selectedIds.addAll(Arrays.asList(idstr.split(",")));
		}

		adapter.setSelectedLayerIds(selectedIds);
		layersList.setAdapter(adapter);

		setTitle(getString(R.string.layers_title));
		setAnalyticsScreenName("layers");
	}

	@Override protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen fetches the list again. The hidden
		// filters are copied into a new set before they go to the presenter.
		HashSet<String> hidden = new HashSet<>(getConfiguration().hiddenMapFilters);
		presenter.fetchLayers(hidden);
		saveLog("usage", "layers");
	}

	@Override protected void onDestroy() {
		// finish calls setListener(null) on this activity, so presenter is null after this line.
		presenter.finish();
		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.team, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_done) {
			//save selected layer ids
			newSelectedIds = adapter.getSelectedLayerIds();
			String idstr = TextUtils.join(",", newSelectedIds);
			SharedPreferenceUtils.saveSelectedLayerIds(idstr, this);

			//set result
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("LAYER_APPLIED", 1);
			setResult(Activity.RESULT_OK, intent);
			logLayers();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void logLayers() {
		if (logger != null) {
			String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
			Account account = SharedPreferenceUtils.getUserAccount(this);
			String accountId = account != null ? account.id : "";

			// Example: opened with {a, b} and done with {b, c} gives deselected {a} and selected
			// {c}. An id in both sets is not reported.
			Set<String> deselected = new HashSet<>(selectedIds);
			deselected.removeAll(newSelectedIds);
			Set<String> selected = new HashSet<>(newSelectedIds);
			selected.removeAll(selectedIds);

			// Observable.from with no scheduler emits on the calling thread, so every id reaches
			// saveLog before finish runs.
			Observable.from(deselected).subscribe(objectId -> {
				Log log = Log.makeLog("usage", "layer-deselected");
				log.objectId = objectId;
				logger.saveLog(log, userId, accountId);
			});
			Observable.from(selected).subscribe(objectId -> {
				Log log = Log.makeLog("usage", "layer-selected");
				log.objectId = objectId;
				logger.saveLog(log, userId, accountId);
			});
		}
	}

	@Override public void showLayers(List<Layer> layers) {
		adapter.setLayers(layers);
		adapter.notifyDataSetChanged();
	}

	@Override public void setListener(LayerContract.Listener listener) {
		this.presenter = listener;
	}
}
