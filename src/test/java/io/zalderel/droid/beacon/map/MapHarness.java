/*
 * Drives Home on its map tab for Robolectric tests. openMapAt signs in, stores an account, builds
 * Home, reads the fragment's private GoogleMap once a layer choice is saved, waits for startup
 * work to go quiet and then pans. The other helpers read the map's markers, tap one, open the more
 * menu of the report row it lists and pick a popup item. popupList and find locate that popup's
 * ListView among the window roots. openMapAt must run first, since the other helpers use the
 * homeScreen, home, mapTab and map fields it sets.
 */
package io.zalderel.droid.beacon.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.map.MapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Home on the map tab, and the user's taps on the map and on the popups it opens. */
abstract class MapHarness extends AppHarness {

    /**
     * Kept so a test can still drive Home's lifecycle after setup; home is the activity it built.
     */
    protected ActivityController<HomeActivity> homeScreen;
    protected HomeActivity home;
    protected MapFragment mapTab;
    /**
     * The fragment's private map, read by reflection; markers() reads this object's own markers
     * list.
     */
    protected GoogleMap map;

    /** Signs in, opens Home on the map once its layers are chosen, and pans the map there. */
    protected void openMapAt(double latitude, double longitude) {
        signIn();
        // Stored before Home is built, so Home starts with an account already saved.
        SharedPreferenceUtils.saveUserAccount(new Account("acc-1", "Northwind Relief"), app);
        homeScreen = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app, 0)).setup();
        home = homeScreen.get();
        // The first MapFragment among Home's fragments; get() throws if Home added none.
        mapTab = (MapFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().get();
        // Both must hold before the map is read: a saved layer choice and a set map field on the
        // fragment.
        waitUntil(() -> SharedPreferenceUtils.getSelectedLayerIds(app) != null
                && ReflectionHelpers.getField(mapTab, "map") != null);
        map = ReflectionHelpers.getField(mapTab, "map");
        // The first fetches (for the whole world) land before the pan, so none of them replaces its markers.
        for (int quiet = 0; quiet < 5; quiet = requestsRunning() ? 0 : quiet + 1) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // Centres the map on the point at zoom level 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
    }

    /**
     * True while any thread whose name starts with RxIoScheduler is RUNNABLE; waiting or blocked
     * threads do not count.
     */
    protected static boolean requestsRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("RxIoScheduler") && t.getState() == Thread.State.RUNNABLE);
    }

    protected List<Marker> markers() {
        // Copies the map's markers list, so callers iterate a snapshot that later marker changes
        // cannot alter.
        return new ArrayList<>(ReflectionHelpers.<List<Marker>>getField(map, "markers"));
    }

    protected Marker marker(String title) {
        // Returns the first marker whose title matches, or null. Calling equals on the given title
        // keeps markers with a null title from throwing.
        for (Marker m : markers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Taps the report's marker, then the more button of its row, then the popup's item. */
    protected void chooseFromReportPopup(String title, int itemId) {
        waitUntil(() -> marker(title) != null);
        // Calls the fragment's click handler directly instead of tapping the map.
        mapTab.onMarkerClick(marker(title));
        RecyclerView list = mapTab.getView().findViewById(R.id.map_list);
        // The test goes on only once row 0 shows this title, so the more button clicked next
        // belongs to the tapped report.
        waitUntil(() -> list.getChildCount() > 0
                && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.report_title)).getText().toString()));
        list.getChildAt(0).findViewById(R.id.report_more_button).performClick();
        waitUntil(() -> popupList() != null);
        ListView items = popupList();
        // Popup rows are MenuItems, and the first row with the wanted id is clicked. The method
        // returns only once the popup window is gone, so the next call starts with no popup open.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
                waitUntil(() -> popupList() == null);
                return;
            }
        }
        // Reached when no popup row carries itemId.
        throw new AssertionError("no such popup item");
    }

    /** The list of the popup window on top, if one is open. */
    private static ListView popupList() {
        // WindowManagerGlobal holds the root views added to the window manager; its mViews list is
        // read by reflection.
        Object windows = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                MapHarness.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(windows, "mViews");
        // With fewer than two roots, no popup counts as open. Otherwise the last root in the list
        // is searched for its first ListView.
        return views.size() < 2 ? null : find(views.get(views.size() - 1), ListView.class);
    }

    /** The text of the snackbar the activity shows. */
    protected static String snackbar(Activity activity) {
        waitUntil(() -> snackbarText(activity) != null);
        return snackbarText(activity);
    }

    /**
     * Depth-first search that checks a view before its children. It returns the root itself if it
     * already has the type, otherwise the first match in child order, or null when the tree has
     * none.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
