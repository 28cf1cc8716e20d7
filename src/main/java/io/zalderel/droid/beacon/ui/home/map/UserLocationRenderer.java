/*
 * Draws clustered user locations on a Google map. A single item gets a marker icon chosen from its
 * emergency, stale and ghost state, with the user's initials drawn on it. A cluster gets the
 * cluster icon labelled with its size. After an item's marker is rendered, an optional
 * RendererEventListener receives the marker and its UserLocation. Both click handlers return false
 * and leave clicks unconsumed.
 */
package io.zalderel.droid.beacon.ui.home.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.UserLocation;

public class UserLocationRenderer extends DefaultClusterRenderer<LocationItem>
        implements ClusterManager.OnClusterItemClickListener<LocationItem>,
        ClusterManager.OnClusterClickListener<LocationItem> {
    private Context context;
    /**
     * Null until setRendererEventListener is called; while it is null, the rendered-item callbacks
     * are skipped.
     */
    private RendererEventListener rendererEventListener;

    public UserLocationRenderer(Context context, GoogleMap map, ClusterManager<LocationItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(LocationItem item, MarkerOptions markerOptions) {
        UserLocation location = item.getUserLocation();

        LatLng position = new LatLng(item.getPosition().latitude, item.getPosition().longitude);

        // createdOn is read as seconds and scaled to milliseconds. The span is rounded to minutes
        // and abbreviated, and it becomes the marker snippet.
        CharSequence message = DateUtils.getRelativeTimeSpanString((long)location.createdOn * 1000,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        int color = ContextCompat.getColor(context, R.color.grey_dark);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        writeTextOnDrawable(
                                UserLocation.determineMapMarker(location.emergency, location.staleOn, location.ghosted),
                                Utils.getNameInitials(location.name),
                                color
                        )

                ))
                .title(location.name)
                .snippet(String.valueOf(message))
                .position(position);
    }

    @Override
    protected void onClusterItemRendered(LocationItem item, Marker marker) {
        // The superclass handling runs before the listener is told about the marker.
        super.onClusterItemRendered(item, marker);
        if (rendererEventListener != null) {
            rendererEventListener.onClusterItemRendered(marker, item.getUserLocation());
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<LocationItem> cluster, MarkerOptions markerOptions) {
        // Example: a cluster of 12 items shows "12" on the cluster drawable and as its title, and
        // the marker is placed at the cluster's position.
        markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(
                        writeTextOnDrawable(
                                R.drawable.ic_locatin_cluster,
                                Integer.toString(cluster.getSize()),
                                ContextCompat.getColor(context, R.color.grey_dark)
                        )))
                .title(Integer.toString(cluster.getSize()))
                .position(cluster.getPosition());
    }

    @Override
    public boolean onClusterClick(Cluster<LocationItem> cluster) {
        // Returning false leaves the click unconsumed, so the map's default click handling still
        // applies.
        return false;
    }


    @Override
    public boolean onClusterItemClick(LocationItem locationItem) {
        return false;
    }

    /**
     * Does the same drawing as MapUtils.writeTextOnDrawable but uses the renderer's stored
     * context. The decoded resource is copied into a mutable ARGB_8888 bitmap, and bold text at
     * the report_marker_text_size dimension is drawn centred on it.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text, int color) {

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);


        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        int textSize = context.getResources()
                .getDimensionPixelSize(R.dimen.report_marker_text_size);

        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        canvas.drawText(text, xPos, yPos, paint);

        return bm;
    }

    /**
     * Replaces any earlier listener; passing null turns the callbacks off.
     */
    public void setRendererEventListener(RendererEventListener rendererEventListener) {
        this.rendererEventListener = rendererEventListener;
    }

    public interface RendererEventListener {
        void onClusterItemRendered(Marker marker, UserLocation location);
    }

}
