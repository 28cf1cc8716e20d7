/*
 * Builds what the home map needs. getMapFilters picks the set of layer ids to show, taken either
 * from the configuration's initial filters or from the comma-separated ids saved in shared
 * preferences, and then drops the hidden ones. makeLocationMarkerOptions turns a UserLocation into
 * marker options whose icon comes from writeTextOnDrawable. That method copies a drawable resource
 * into a mutable bitmap and draws the user's initials centred on it.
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

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.UserLocation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MapUtils {

    /**
     * The initial filters are used only when filtering is disabled and the list exists; in every
     * other case the saved selection is read. For example, a saved value "a,b" gives the set
     * {"a","b"}.
     */
    public static Set<String> getMapFilters(Context context, Configuration configuration) {
        Set<String> filters;
        if (!configuration.isFilterEnable() && configuration.initialMapFilters != null) {
            filters = new HashSet<>(configuration.initialMapFilters);
        } else {
            String selectedLayerIds = SharedPreferenceUtils.getSelectedLayerIds(context);
            // A missing preference becomes an empty string, and split then turns it into a set
            // holding a single empty string rather than an empty set.
            selectedLayerIds = selectedLayerIds == null ? "" : selectedLayerIds;
            String[] ids = selectedLayerIds.split(",");
            filters = new HashSet<>(Arrays.asList(ids));
        }
        // remove these
        // these may come with initial filters.
        if (configuration.hiddenMapFilters != null)
            filters.removeAll(configuration.hiddenMapFilters);
        return filters;
    }

    public static MarkerOptions makeLocationMarkerOptions(UserLocation location, Context context) {
        LatLng position = new LatLng(location.getLocation().getLatitude(),
                location.getLocation().getLongitude());

        // createdOn is taken as seconds and scaled to milliseconds. The cast to long comes before
        // the multiplication, so the product is computed in long arithmetic. The time span is
        // rounded to minutes and abbreviated, and it becomes the marker snippet.
        CharSequence message = DateUtils.getRelativeTimeSpanString((long)location.createdOn * 1000,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);


        MarkerOptions markerOptions = new MarkerOptions();
        // The icon drawable depends on the emergency, stale and ghost state through
        // determineMapMarker, and the initials are drawn in grey_dark.
        markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(
                        writeTextOnDrawable(UserLocation.determineMapMarker(location.emergency,
                                location.staleOn,
                                location.ghosted),
                                Utils.getNameInitials(location.name),
                                ContextCompat.getColor(context, R.color.grey_dark),
                                context))
                )
                .title(location.name)
                .snippet(String.valueOf(message))
                .position(position);
        return markerOptions;
    }

    public static Bitmap writeTextOnDrawable(int drawableId, String text, int color, Context context) {

        // decodeResource can return an immutable bitmap, so it is copied as a mutable ARGB_8888
        // bitmap before a Canvas draws on it.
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
}
