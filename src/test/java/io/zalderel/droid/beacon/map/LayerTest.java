/*
 * Robolectric tests of map layers: choosing layers on the layer screen and how that choice reaches
 * the map markers and the feed. Home starts the layer screen for a result. The test builds that
 * screen from the intent, ticks or unticks rows, taps Done, and hands the result back to Home
 * itself, because Robolectric does not return it. The stored choice is a comma-separated string of
 * layer ids, with an empty string for none. Checks wait for markers and feed entries to appear or
 * vanish after Home refetches. A further test reads layers from stored configuration with the
 * backend stopped, and the last one runs two fetches against each other.
 */
package io.zalderel.droid.beacon.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.FeedEntry;
import io.zalderel.droid.beacon.entities.Reportable;
import io.zalderel.droid.beacon.ui.home.feed.FeedFragment;
import io.zalderel.droid.beacon.ui.layers.LayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class LayerTest extends MapHarness {

    private static final String PROTEST = "Protest at Parliament Square";

    @Test
    public void chosenLayersRefreshMapAndFeed() {
        openMapAt(51.4996, -0.1225);
        // The protest, the hospital marker and the feed entry must all be present first, so their
        // later absence means something.
        waitUntil(() -> marker(PROTEST) != null && marker("St Thomas' Hospital") != null && feedTitles().contains(PROTEST));

        shadowOf(home).clickMenuItem(R.id.action_layers);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_LAYER_APPLIED, started.requestCode);
        LayerActivity layers = Robolectric.buildActivity(LayerActivity.class, started.intent).setup().get();
        ListView list = layers.findViewById(R.id.layers_list);
        // All four layers start ticked.
        assertEquals(Arrays.asList("Facilities", "Health and weather", "Security reports", "Team notes"), rows(list, true));
        // Clicking the third row unticks "Security reports".
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Facilities", "Health and weather", "Team notes"), rows(list, true));
        shadowOf(layers).clickMenuItem(R.id.action_done);

        // The ids are compared as sets, so the order in the stored comma-separated value does not
        // matter; "l-2" is the one dropped.
        assertEquals(new HashSet<>(Arrays.asList("l-1", "l-3", "l-4")),
                new HashSet<>(Arrays.asList(SharedPreferenceUtils.getSelectedLayerIds(app).split(","))));
        assertEquals(Activity.RESULT_OK, shadowOf(layers).getResultCode());
        // Home receives the result the layer screen set, as a real return from it would deliver.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(layers).getResultIntent());
        // Both the protest marker and its feed entry go, while the hospital marker stays.
        waitUntil(() -> marker(PROTEST) == null && !feedTitles().contains(PROTEST));
        assertEquals("St Thomas' Hospital", marker("St Thomas' Hospital").getTitle());
    }

    /** On the map with its markers in, the user unticks these rows of the layer screen and taps Done. */
    private void untickLayers(int... rows) {
        openMapAt(51.4996, -0.1225);
        waitUntil(() -> marker(PROTEST) != null && marker("St Thomas' Hospital") != null);
        shadowOf(home).clickMenuItem(R.id.action_layers);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        LayerActivity layers = Robolectric.buildActivity(LayerActivity.class, started.intent).setup().get();
        ListView list = layers.findViewById(R.id.layers_list);
        // Rows are clicked by child index, so all four must be laid out first.
        waitUntil(() -> list.getChildCount() == 4);
        for (int row : rows) list.getChildAt(row).performClick();
        shadowOf(layers).clickMenuItem(R.id.action_done);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(layers).getResultIntent());
    }

    @Test
    public void noLayerChosenEmptiesTheMap() {
        untickLayers(0, 1, 2, 3);
        // With every row unticked, an empty string is stored.
        assertEquals("", SharedPreferenceUtils.getSelectedLayerIds(app));
        waitUntil(() -> marker(PROTEST) == null && marker("St Thomas' Hospital") == null);
    }

    @Test
    public void storedLayersShowWithoutTheServerLessHiddenOnes() {
        signIn();
        Configuration configuration = new Configuration();
        // "l-4" is saved as a hidden filter, so the layer screen leaves it out of its rows.
        configuration.hiddenMapFilters = Arrays.asList("l-4");
        SharedPreferenceUtils.saveConfiguration(configuration, app);
        // With no intent, the screen loads the layers from the server and stores them.
        LayerActivity layers = Robolectric.buildActivity(LayerActivity.class).setup().get();
        ListView list = layers.findViewById(R.id.layers_list);
        waitUntil(() -> list.getChildCount() == 3);
        layers.finish();

        // With the backend stopped, the second screen can list only what the first one stored,
        // still without the hidden layer.
        backend.stop();
        layers = Robolectric.buildActivity(LayerActivity.class).setup().get();
        ListView stored = layers.findViewById(R.id.layers_list);
        assertEquals(Arrays.asList("Facilities", "Health and weather", "Security reports"), rows(stored, false));
    }

    /** The layer names, all of them or only the ticked ones, once the list has its rows. */
    private static List<String> rows(ListView list, boolean ticked) {
        // Only rows already laid out as children are read.
        waitUntil(() -> list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as ticked when its check box is visible; with ticked false, every row's
            // name is taken.
            if (!ticked || row.findViewById(R.id.team_check_box).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.team_name)).getText().toString());
            }
        }
        return names;
    }

    private List<String> feedTitles() {
        // The first FeedFragment in Home is used; get() throws if Home holds none.
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedFragment).findFirst().get();
        RecyclerView entries = feed.getView().findViewById(R.id.notifications_list);
        List<String> titles = new ArrayList<>();
        // The entries come from the adapter's "data" field through reflection, not from the views
        // on screen.
        for (FeedEntry entry : ReflectionHelpers.<List<FeedEntry>>getField(entries.getAdapter(), "data")) {
            titles.add(entry.object.title);
        }
        return titles;
    }

    @Test
    public void aLayerChangeWithACameraMoveRightAfterShowsEachObjectOnce() {
        // The layer result and the camera settling right after it both fetch, and both answers are in before the
        // main thread draws either.
        untickLayers(2);
        // A camera idle right after the layer result starts a second fetch next to the first one.
        mapTab.onCameraIdle();
        // Each turn parks for 20 ms. The count goes back to 0 whenever a request is running, so
        // the loop ends after five quiet checks in a row, about 100 ms with nothing running.
        for (int quiet = 0; quiet < 5; quiet = requestsRunning() ? 0 : quiet + 1) LockSupport.parkNanos(20_000_000);
        // Both answers are already queued, so one idle delivers them back to back.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        for (Marker m : markers()) if (m.getTag() instanceof Reportable) titles.add(m.getTitle());
        // The number of distinct titles equals the number of markers, so no report shows twice.
        assertEquals(new HashSet<>(titles).size(), titles.size());
        assertTrue(titles.contains("St Thomas' Hospital"));
        assertFalse(titles.contains(PROTEST));
    }
}
