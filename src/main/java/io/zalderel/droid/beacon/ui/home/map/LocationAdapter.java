/*
 * Feeds a RecyclerView with one card per teammate location, held in an adapter-owned list that
 * setData replaces and moveLocation reorders. Each bind fills name, update time, a distance or
 * ghosting line, initials and a status colour, and routes the options button to the registered
 * popup listener. The device location and the listener are optional state set from outside;
 * binding reads both at bind time.
 */
package io.zalderel.droid.beacon.ui.home.map;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    // List of userlocations
    private List<UserLocation> locations = new ArrayList<>();
    /**
     * Device location, null until setUserLocation is called; rows show a distance only while it is
     * set.
     */
    private Location userLocation;
    private TeammatePopupListener listener;


    /**
     * Receives the tapped options button and the row's item, so a popup can be anchored to that
     * button.
     */
    public interface TeammatePopupListener {
        void showTeammatePopup(View v, UserLocation location);
    }

    /**
     * Caches the row's child views, looked up once per inflated card rather than on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView dateTxt;
        public TextView ghostingTxt;
        public TextView initialsTxt;
        public ImageButton optionsButton;

        public ViewHolder(View v) {
            super(v);
            init(v);
        }

        private void init(View v) {
            nameTxt = v.findViewById(R.id.teammate_name);
            dateTxt = v.findViewById(R.id.teammate_last_update);
            ghostingTxt = v.findViewById(R.id.teammate_ghosting);
            initialsTxt = v.findViewById(R.id.teammate_initials);
            optionsButton = v.findViewById(R.id.teammate_more_button);
        }
    }

    @Override
    public LocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_teammate_status, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserLocation userLoc = locations.get(position);
        holder.nameTxt.setText(userLoc.name);

        // The cast applies before the multiply, so seconds become milliseconds in long arithmetic;
        // for example createdOn 1700000000 gives 1700000000000 ms.
        Date date = new Date((long)userLoc.createdOn * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy,  h:mm a", Locale.getDefault());
        String dateRet = dateFormat.format(date);
        holder.dateTxt.setText(dateRet);

        // Distance is shown only once the device location has been set; until then a recycled row
        // shows no text left from another teammate.
        holder.ghostingTxt.setText(null);
        if (userLocation != null) {
            float[] result = new float[1];
            // The teammate's coordinates come from getLocation with the signed-in user's
            // contentKey.
            String contentKey = SharedPreferenceUtils.getUserCredentials(holder.ghostingTxt.getContext()).contentKey;
            Location.distanceBetween(userLoc.getLocation(contentKey).getLatitude(), userLoc.getLocation(contentKey).getLongitude(),
                    userLocation.getLatitude(), userLocation.getLongitude(), result);

            // Location.distanceBetween writes metres into result[0], which is passed through
            // Utils.meters2Miles into the string.
            String distance = holder.ghostingTxt.getContext().getString(R.string.teammate_distance, Utils.meters2Miles(result[0]));
            holder.ghostingTxt.setText(distance);
        }

        // Runs after the distance step, so a ghosted teammate shows the ghosting label instead of
        // a distance.
        if (userLoc.ghosted == UserLocation.GHOST_ON) {
            String ghosting = holder.ghostingTxt.getContext().getString(R.string.home_ghosting)+" "+
                    holder.ghostingTxt.getContext().getString(R.string.home_ghosting_on);
            holder.ghostingTxt.setText(ghosting);
        }

        holder.initialsTxt.setText(Utils.getNameInitials(userLoc.name));

        int bg  = UserLocation.determineBackgroundColor(userLoc.emergency, userLoc.staleOn, userLoc.ghosted==UserLocation.GHOST_ON);
        holder.initialsTxt.setBackgroundResource(bg);

        // Reset on every bind so a recycled holder's button opens the popup for its current item.
        holder.optionsButton.setOnClickListener(v -> showPopup(v, userLoc));
    }

    /**
     * Does nothing while no listener has been registered.
     */
    private void showPopup(View v, UserLocation userLoc) {
        if (listener!= null)
            listener.showTeammatePopup(v, userLoc);
    }
    @Override
    public int getItemCount() {
        return locations.size();
    }

    /**
     * remove relies on UserLocation equality; an item not already present is still inserted at the
     * front, so the list grows by one.
     */
    public void  moveLocation(UserLocation loc) {
        locations.remove(loc);
        locations.add(0, loc);
        notifyDataSetChanged();
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not reach it.
     */
    public void setData(List<UserLocation> userLocs) {
        locations.clear();
        locations.addAll(userLocs);
        notifyDataSetChanged();
    }

    /**
     * Does not notify; visible rows pick up the new distance only when they are bound again.
     */
    public void setUserLocation(Location location) {
        userLocation = location;
    }

    public void setShowPopupListener(TeammatePopupListener listener) {
        this.listener= listener;
    }
}
