/*
 * Backs the layer ListView. Each row shows a layer name and a check mark that is visible only
 * while the layer's id is in the selected set. Tapping a row toggles the id in that set and
 * updates the mark in place, with no data refresh. The activity seeds the set once and later reads
 * it back by reference.
 */
package io.zalderel.droid.beacon.ui.layers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Layer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LayerAdapter extends BaseAdapter {

	private List<Layer> layers;
	/**
	 * Owned by the adapter. setSelectedLayerIds copies ids into it, while getSelectedLayerIds
	 * hands out this same instance.
	 */
	private Set<String> selectedLayerIds;

	public LayerAdapter() {
		this.layers = new ArrayList<>();
		this.selectedLayerIds = new HashSet<>();
	}

	@Override
	public int getCount() {
		return layers.size();
	}

	@Override
	public Object getItem(int position) {
		return layers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so the ids change whenever setLayers replaces the list.
		return position;
	}

	@Override public View getView(int position, View convert, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
		// row is first inflated.
		if (convert == null) {
			convert = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card_team, parent, false);
			holder = new ViewHolder(convert);
			convert.setTag(holder);
		} else {
			holder = (ViewHolder) convert.getTag();
		}
		onBindViewHolder(holder, position);

		return convert;
	}

	private void onBindViewHolder(ViewHolder holder, int position) {
		Layer layer = layers.get(position);
		holder.nameTxt.setText(layer.name);
		boolean visible = selectedLayerIds.contains(layer.layerId);
		// INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not
		// a row is selected.
		holder.checkBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		// Set on every bind. It replaces a recycled row's old listener, so a click acts on the
		// layer now shown in that row.
		holder.root.setOnClickListener(view -> {
			if (selectedLayerIds.contains(layer.layerId)) {
				selectedLayerIds.remove(layer.layerId);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				selectedLayerIds.add(layer.layerId);
				holder.checkBox.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setLayers(List<Layer> layers) {
		// Keeps the caller's list by reference. The caller must then call notifyDataSetChanged, as
		// showLayers does.
		this.layers = layers;
	}

	public void setSelectedLayerIds(Set<String> selectedLayerIds) {
		// Adds to the existing set instead of replacing it, so two calls merge both sets of ids.
		this.selectedLayerIds.addAll(selectedLayerIds);
	}

	public Set<String> getSelectedLayerIds() {
		return selectedLayerIds;
	}

	static class ViewHolder {
		public View root;
		public TextView nameTxt;
		public ImageView checkBox;

		public ViewHolder(View root) {
			this.root = root;
			this.nameTxt = root.findViewById(R.id.team_name);
			this.checkBox = root.findViewById(R.id.team_check_box);
		}
	}
}
