/*
 * Shows a list of feed entries as notification cards in a RecyclerView, each with title, formatted
 * creation time, distance, HTML description, a type label and an optional map image loaded by
 * Glide using the key given at construction. setData replaces the whole list and redraws every
 * card. Tapping a card sends entries typed "notification" to the registered listener and opens the
 * report detail screen for all other entries.
 */
package io.zalderel.droid.beacon.ui.home.feed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.FeedEntry;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.NotificationViewHolder> {

    /**
     * Owned by the adapter; setData copies entries into it, so later changes to the caller's list
     * don't show until setData is called again.
     */
    private List<FeedEntry> data = new ArrayList<>();

    private OnShowNotificationListener onShowNotificationListener;

    /**
     * Passed to each entry's getMapImageUrl when its card is bound.
     */
    private String googleApiKey;

    public FeedAdapter(String apiKey) {
        this.googleApiKey = apiKey;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_notification, viewGroup, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder notificationViewHolder, int i) {
        FeedEntry notification = data.get(i);
        notificationViewHolder.title.setText(Utils.null2String(notification.object.title));
        notificationViewHolder.timeElapsed.setText(Utils.formatDate(notification.object.createdOn, "MMM dd, yyyy, h:mm a"));
        notificationViewHolder.distance.setText(notification.getDistance(notificationViewHolder.getResources()));
        notificationViewHolder.description.setText(Utils.fromHtml(notification.object.description));

       // Visibility is set on every bind because holders are recycled, so a map hidden for one
       // entry must be shown again for the next.
       notificationViewHolder.mapView.setVisibility(notification.showMapImage()
               ? View.VISIBLE
                : View.GONE);

        // Glide ties the request to this view, so a recycled card's earlier image load is replaced
        // by this one.
        Glide.with(notificationViewHolder.itemView.getContext()).load(notification.getMapImageUrl(googleApiKey))
                .apply(new RequestOptions().fitCenter())
                .into(notificationViewHolder.mapView);
        notificationViewHolder.type.setText(notificationViewHolder.itemView.getContext().getString(notification.getTypeName()));
        // The click listener is reset on each bind so a recycled card always acts on the entry it
        // currently shows.
        notificationViewHolder.itemView.setOnClickListener(v -> showDetail(notification, notificationViewHolder.itemView.getContext()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * A null list is ignored and the current list is kept, while an empty list clears the feed.
     */
    public void setData(List<FeedEntry> data) {
        if (data != null) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView distance;
        public TextView timeElapsed;
        public TextView description;
        public TextView type;
        public AppCompatImageView mapView;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.notification_title);
            this.distance = itemView.findViewById(R.id.notification_distance);
            this.timeElapsed = itemView.findViewById(R.id.notification_time);
            this.description = itemView.findViewById(R.id.notification_description);
            this.type = itemView.findViewById(R.id.notification_type);
            this.mapView = itemView.findViewById(R.id.notification_map_image);
        }

        /**
         * Gives binding code access to resources for formatting the distance text.
         */
        public Resources getResources() {
            return itemView.getResources();
        }
    }


    public void setOnShowNotificationListener(OnShowNotificationListener listener) {
        this.onShowNotificationListener = listener;
    }

    private void showDetail(FeedEntry notification, Context context) {
        if (notification == null) return;
        // A null type falls through to the report screen; notification taps are silently dropped
        // when no listener is set.
        if ("notification".equals(notification.type)) {
            if (onShowNotificationListener != null) {
                onShowNotificationListener.onShowNotification(notification);
            }
        } else {
            gotoReport(notification, context);
        }
    }

    private void gotoReport(FeedEntry notification, Context context) {
        // Opens the report by the id of the entry's object, not of the entry itself.
        ReportDetailActivity.launch(context, notification.object.id);
    }
}
