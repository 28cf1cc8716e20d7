/*
 * Pager adapter that shows one card for each UserLocation. Each card shows the user's initials on
 * a status-coloured background, the name with battery level, page numbering and a relative
 * last-update time. setLocations and setLocation replace the whole list, clear the view cache and
 * notify the pager. Because getItemPosition returns POSITION_NONE, every page is then rebuilt from
 * the new list.
 */
package io.zalderel.droid.beacon.ui.home.map;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationAdapter extends PagerAdapter {

    private List<UserLocation> locations = new ArrayList<>();
    private List<ViewGroup> views;
    private LayoutInflater inflater;
    private Context context;

    public UserLocationAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.views = new ArrayList<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup cardUserLocation;
        // A cached view is reused only when the cache reaches this position and holds a non-null
        // entry; otherwise the card is inflated and bound from locations.
        if (views.size() > position && views.get(position) != null) {
            cardUserLocation = views.get(position);
        } else {
            UserLocation location = locations.get(position);
            // The card is inflated with attachToRoot set to false because it is added to the
            // container explicitly below.
            cardUserLocation = (ViewGroup) inflater.inflate(R.layout.card_user_location, container, false);
            TextView pagination = cardUserLocation.findViewById(R.id.marker_info_pagination);
            if (pagination != null) {
                // The page counter is hidden when there is only one location. For example, the
                // second of three pages formats position + 1 = 2 and a count of 3.
                pagination.setVisibility(getCount() > 1 ? View.VISIBLE : View.GONE);
                pagination.setText(context.getString(R.string.map_info_box_pagination, position + 1, getCount()));
            }

            TextView initialsView = cardUserLocation.findViewById(R.id.status_user_initials);
            if (initialsView != null) {
                initialsView.setText(Utils.getNameInitials(location.name));
                int backgroundResource = UserLocation.determineBackgroundColor(
                        location.emergency,
                        location.staleOn,
                        location.ghosted == UserLocation.GHOST_ON);
                initialsView.setBackgroundResource(backgroundResource);
            }

            TextView nameView = cardUserLocation.findViewById(R.id.status_user_name_battery);
            if (nameView != null) {
                nameView.setText(context.getString(R.string.map_user_location_name,
                        location.name,
                        (int)location.batteryLevel));
            }

            // createdOn is treated as seconds and converted to milliseconds, and the span is
            // rounded to minutes.
            CharSequence message = DateUtils.getRelativeTimeSpanString((long)location.createdOn * 1000,
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

            TextView lastUpdatedView = cardUserLocation.findViewById(R.id.user_status_update_datetime);
            if (lastUpdatedView != null) {
                lastUpdatedView.setText(context.getString(R.string.map_snack_bar_message_user_location, message));
                lastUpdatedView.setVisibility(View.VISIBLE);
            }
        }

        // The view must be added to the container here. The same object is returned so that
        // isViewFromObject can match it to its page.
        container.addView(cardUserLocation);
        return cardUserLocation;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The page key is the view itself, so a view matches only the object returned for it.
        return view != null && view.equals(o);
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem added for this page.
        container.removeView((View) object);
    }

    public void setLocations(List<UserLocation> locations) {
        // Clearing first makes the new list replace the old one instead of appending to it. The
        // view cache is emptied as well, so old cards are not reused at new positions.
        clear();
        this.locations.addAll(locations);
        notifyDataSetChanged();
    }

    public void setLocation(UserLocation location) {
        clear();
        locations.add(location);
        notifyDataSetChanged();
    }

    private void clear() {
        locations.clear();
        views.clear();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // enables pager adapter views to rerender
        return POSITION_NONE;
    }
}
