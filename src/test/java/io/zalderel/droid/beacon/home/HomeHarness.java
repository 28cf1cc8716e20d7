package io.zalderel.droid.beacon.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.map.MapFragment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Home after sign-in, and the map as the user sees and touches it. */
abstract class HomeHarness extends AppHarness {

    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    /** Signed in, with the account the set-up screen stores and location allowed, Home opens with the intent. */
    protected HomeActivity openHome(Intent intent) {
        signIn();
        SharedPreferenceUtils.saveUserAccount(new Account("acc-1", "Northwind Relief"), app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    /**
     * Home closes as the user leaves it, and the answers still on their way land, before the harness resets
     * Rx's plugins (Rx work started after that reset would break the next test's app start).
     */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Rx") && t.getState() == Thread.State.RUNNABLE));
    }

    protected MapFragment mapTab() {
        return (MapFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().orElse(null);
    }

    /** The map once getMapAsync has handed it to the map tab. */
    protected GoogleMap map() {
        waitUntil(() -> field(mapTab(), "map") != null);
        return field(mapTab(), "map");
    }

    /** The markers on the map whose tag is of the type. */
    protected List<Marker> onMap(Class<?> tagType) {
        List<Marker> markers = field(map(), "markers");
        return markers.stream().filter(m -> tagType.isInstance(m.getTag())).collect(java.util.stream.Collectors.toList());
    }

    protected Marker marker(String title) {
        List<Marker> markers = field(map(), "markers");
        return markers.stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    /** Lets the screen settle (a second passes), so what changed is laid out and the sheet has slid. */
    protected void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user's finger taps the marker. */
    protected void tap(Marker marker) {
        mapTab().onMarkerClick(marker);
        frame();
    }

    /** The row at the position of the map's bottom-sheet list, laid out as the screen shows it. */
    protected View mapRow(int position) {
        RecyclerView list = mapTab().getView().findViewById(R.id.map_list);
        waitUntil(() -> {
            frame();
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }
}
