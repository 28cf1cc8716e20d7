/*
 * Robolectric tests of the Home map tab. They cover teammate markers and the list a marker tap
 * opens, camera buttons, each row's popup actions, report markers and their detail screen,
 * clusters and layer filtering. Each test opens Home through the shared harness, then waits on
 * conditions rather than fixed delays, because fetches finish on background threads. Markers are
 * found by their tag type or title, and list rows by position. Camera checks read the map's
 * position directly. A started activity is never launched by Robolectric, so tests take its intent
 * and build the next screen from it.
 */
package io.zalderel.droid.beacon.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Cluster;
import io.zalderel.droid.beacon.entities.Reportable;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.spans.RoundedBackgroundSpan;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.map.LocationAdapter;
import io.zalderel.droid.beacon.ui.home.map.ReportAdapter;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends HomeHarness {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Titles go into a sorted set, so order and duplicate titles are ignored; the count is checked
     * separately through onMap(...).size().
     */
    private Set<String> titles(Class<?> tagType) {
        return onMap(tagType).stream().map(Marker::getTitle).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The user's finger moves the map; the map reports camera idle when it settles. */
    private void pan(double lat, double lng, float zoom) {
        // moveCamera has no animation, so the new target and zoom can be read as soon as this
        // returns.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        // The map settles: every camera idle still due comes now, not after a later tap has opened the list.
        frame();
    }

    /** Nothing the app asked the server is still on its way. */
    private static boolean answered() {
        // Looks at every live thread and is true when no thread whose name starts with "Rx" is
        // RUNNABLE at that moment; a blocked or waiting one does not count.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Rx") && t.getState() == Thread.State.RUNNABLE);
    }

    /** Opens the row's popup with its more button, and picks the item as the popup does. */
    private void pick(View row, int moreButton, int menu, int item) {
        row.findViewById(moreButton).performClick();
        // The click above opens the app's own popup, which the test holds no handle to; a copy
        // inflated from the same menu resource gives an item with the same id, and that item goes
        // straight to the tab's handler.
        PopupMenu popup = new PopupMenu(home, row);
        popup.inflate(menu);
        MenuItem picked = popup.getMenu().findItem(item);
        mapTab().onMenuItemClick(picked);
    }

    @Test
    public void teammatesShowDecryptedAndATapListsThemWithDistance() {
        openHome(HomeActivity.getIntent(app, 0));
        // Three teammate markers must be on the map before their titles and positions are checked.
        waitUntil(() -> onMap(UserLocation.class).size() == 3);
        assertEquals(Set.of("Priya Shah", "Tom Becker", "Lena Ortiz"), titles(UserLocation.class));
        Marker priya = marker("Priya Shah");
        // The marker sits at the teammate's decrypted coordinates, compared exactly through LatLng
        // equality.
        assertEquals(new LatLng(51.5155, -0.0922), priya.getPosition());

        // A fix is reported again on each check until the tab has stored a current location,
        // because the distance text below needs it.
        waitUntil(() -> {
            reportFix(51.5074, -0.1278);
            return field(mapTab(), "myCurrentLocation") != null;
        });
        tap(priya);
        // isListCollapse() is true while the list is showing, as the Back check at the end shows.
        assertTrue(mapTab().isListCollapse());
        RecyclerView list = mapTab().getView().findViewById(R.id.map_list);
        assertTrue(list.getAdapter() instanceof LocationAdapter);
        View row = mapRow(0);
        assertEquals("Priya Shah", text(row, R.id.teammate_name));
        assertEquals("PS", text(row, R.id.teammate_initials));
        // With a fix the ghosting field holds the distance from the user to this teammate.
        assertEquals("2 mi away", text(row, R.id.teammate_ghosting));

        tap(marker("Tom Becker"));
        // Tapping another marker replaces row 0; this teammate's field shows the ghosting text
        // instead of a distance.
        assertEquals("Ghosting: On", text(mapRow(0), R.id.teammate_ghosting));

        // Back closes the open list first, and leaves Home open.
        home.onBackPressed();
        frame();
        assertFalse(mapTab().isListCollapse());
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutAFixNoRowKeepsAnotherTeammatesGhosting() {
        openHome(HomeActivity.getIntent(app, 0));
        // The wait also needs answered() to be true, so a server reply still in flight cannot
        // refill the rows after the checks below.
        waitUntil(() -> onMap(UserLocation.class).size() == 3 && answered());
        tap(marker("Tom Becker"));
        assertEquals("Ghosting: On", text(mapRow(0), R.id.teammate_ghosting));
        // The user pulls the list up and moves the map: the list drops to its peek and its rows show the teammates anew.
        ((BottomSheetBehavior<?>) field(mapTab(), "bottomSheetBehavior")).setState(BottomSheetBehavior.STATE_EXPANDED);
        frame();
        pan(51.51, -0.1, 12);
        // After the map moves, row 0 is this teammate again; the rows are rebuilt, not kept.
        waitUntil(() -> "Priya Shah".equals(text(mapRow(0), R.id.teammate_name)));
        // No fix is known, so no distance can be written; an empty field shows that the row did
        // not keep the text it held for the earlier teammate.
        assertEquals("", text(mapRow(0), R.id.teammate_ghosting));
    }

    @Test
    public void fitTeammatesAndMyLocationMoveTheCamera() {
        openHome(HomeActivity.getIntent(app, 0));
        waitUntil(() -> onMap(UserLocation.class).size() == 3);
        mapTab().getView().findViewById(R.id.map_actions_teammates_button).performClick();
        // Fitting the teammates must leave every teammate marker inside the visible bounds.
        LatLngBounds shown = map().getProjection().getVisibleRegion().latLngBounds;
        for (Marker m : onMap(UserLocation.class)) assertTrue(shown.contains(m.getPosition()));
        // A zoom above 10 shows that the fit did not just zoom far out to cover all three.
        assertTrue(map().getCameraPosition().zoom > 10);

        waitUntil(() -> {
            reportFix(51.5074, -0.1278);
            return field(mapTab(), "myCurrentLocation") != null;
        });
        mapTab().getView().findViewById(R.id.map_actions_location_button).performClick();
        // The location button centres on the reported fix exactly, at zoom 15 (delta 0).
        assertEquals(new LatLng(51.5074, -0.1278), map().getCameraPosition().target);
        assertEquals(15f, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void teammatePopupShowsThemOnTheMapAndOpensTheChat() {
        openHome(HomeActivity.getIntent(app, 0));
        waitUntil(() -> onMap(UserLocation.class).size() == 3);
        tap(marker("Priya Shah"));
        // "Show location" moves the camera to the teammate's marker position at zoom 15.
        pick(mapRow(0), R.id.teammate_more_button, R.menu.teammate_more_options, R.id.action_show_location);
        assertEquals(new LatLng(51.5155, -0.0922), map().getCameraPosition().target);
        assertEquals(15f, map().getCameraPosition().zoom, 0);

        // The camera move can redraw the markers, so the test waits until this teammate's marker
        // is found again before it taps it.
        waitUntil(() -> marker("Priya Shah") != null);
        tap(marker("Priya Shah"));
        pick(mapRow(0), R.id.teammate_more_button, R.menu.teammate_more_options, R.id.action_message);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The expected conversation hash is two user keys joined by a bar, in the order shown.
        assertEquals("user:u-100|user:u-101", chat.getStringExtra("CONVERSATION_HASH"));
        assertEquals("Priya Shah", chat.getStringExtra("CONVERSATION_NAME"));
    }

    @Test
    public void reportsInViewShowAndOpenTheirDetailsAndBackOnTheMap() {
        openHome(HomeActivity.getIntent(app, 0));
        // Zoom 14 is where single reports show; below it clusters show instead (see the cluster
        // test).
        pan(51.51, -0.1273, 14);
        waitUntil(() -> onMap(Reportable.class).size() == 2);
        assertEquals(Set.of("Charing Cross Police Station", "Pickpocketing near Leicester Square"), titles(Reportable.class));

        tap(marker("Pickpocketing near Leicester Square"));
        RecyclerView list = mapTab().getView().findViewById(R.id.map_list);
        assertTrue(list.getAdapter() instanceof ReportAdapter);
        assertEquals("Pickpocketing near Leicester Square", text(mapRow(0), R.id.report_title));
        tap(marker("Charing Cross Police Station"));
        View row = mapRow(0);
        assertEquals("Charing Cross Police Station", text(row, R.id.report_title));
        // A report row click starts the detail screen; Robolectric only records the intent, so the
        // test builds that screen from it below.
        row.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());

        ReportDetailActivity shown = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
        waitUntil(() -> "Charing Cross Police Station".contentEquals(shown.getTitle()));
        shown.findViewById(R.id.mapSnapshotView).performClick();
        Intent back = shadowOf(shown).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // The old Home is torn down before a new one is built from the intent the snapshot
        // started, as a real return to Home would do.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HomeActivity.class, back).setup();
        home = controller.get();
        // The new Home opens centred on the report's position at zoom 15.
        assertEquals(new LatLng(51.5096, -0.1246), map().getCameraPosition().target);
        assertEquals(15f, map().getCameraPosition().zoom, 0);
        // After Home starts from that intent, no location to show on start is left stored.
        assertNull(SharedPreferenceUtils.getLocationToShowOnStart(app));
    }

    @Test
    public void aReportOpenedByIdLoadsFromTheServer() {
        // Only a sign-in comes first: the detail screen opens by id alone and fetches the report
        // itself.
        signIn();
        ReportDetailActivity shown = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, "r-3")).setup().get();
        waitUntil(() -> "Flood warning along the Thames".contentEquals(shown.getTitle()));
        // The coordinates print as plain doubles, so -0.1140 shows as "-0.114".
        assertEquals("51.4914, -0.114", ((TextView) shown.findViewById(R.id.locationView)).getText().toString());

        // The severity chip is as wide as the box its draw paints: text and a corner radius on each side.
        TextView severity = shown.findViewById(R.id.severityView);
        Spanned text = (Spanned) severity.getText();
        // The first rounded-background span in the severity text is the chip under test.
        RoundedBackgroundSpan chip = text.getSpans(0, text.length(), RoundedBackgroundSpan.class)[0];
        int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
        assertEquals("Medium", text.subSequence(start, end).toString());
        // The expected width is the measured text of the span plus one corner radius on each side,
        // rounded to the int that getSize returns.
        assertEquals(Math.round(severity.getPaint().measureText(text, start, end) + 2 * chip.getCornerRadiusPx()),
                chip.getSize(severity.getPaint(), text, start, end, null));
    }

    @Test
    public void aLinkTappedInTheReportOpensTheAddressItNames() {
        signIn();
        ReportDetailActivity shown = Robolectric.buildActivity(ReportDetailActivity.class,
                ReportDetailActivity.getIntent(app, "r-3")).setup().get();
        waitUntil(() -> "Flood warning along the Thames".contentEquals(shown.getTitle()));
        WebView web = shown.findViewById(R.id.webView);
        // The page's client gets the link directly, as if it were tapped. The query holds an
        // encoded space and a value that itself contains "=".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://flood-warnings.example/map?area=Vauxhall%20Bridge&ref=tide=high");
        Uri opened = shadowOf(shown).getNextStartedActivity().getData();
        // getQueryParameter decodes "%20" to a space, so the address reached the started intent
        // intact.
        assertEquals("Vauxhall Bridge", opened.getQueryParameter("area"));
        // The value is read up to the next "&", so "tide=high" survives only if the URL was passed
        // on unchanged.
        assertEquals("tide=high", opened.getQueryParameter("ref"));
    }

    @Test
    public void aReportLeftBeforeTheServerAnswersIsNotFilledIn() {
        signIn();
        ActivityController<ReportDetailActivity> detail;
        // The server answers only once the user has left the screen.
        synchronized (backend) {
            detail = Robolectric.buildActivity(ReportDetailActivity.class, ReportDetailActivity.getIntent(app, "r-3")).setup();
            detail.pause().stop().destroy();
        }
        // The reply is now allowed through; the test waits until no such request thread is still
        // running.
        waitUntil(MapTest::answered);
        // Running every queued main-thread task delivers any result the reply posted, so the title
        // check below covers that delivery.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Flood warning along the Thames".contentEquals(detail.get().getTitle()));
    }

    @Test
    public void belowZoom14ClustersShowAndATapZoomsToTheirBox() {
        openHome(HomeActivity.getIntent(app, 0));
        // Zoom 9 is below 14, so clusters show instead of single reports.
        pan(51.51, -0.12, 9);
        waitUntil(() -> !onMap(Cluster.class).isEmpty());
        // The cluster is read from the marker's tag before the tap, because the tap moves the
        // camera and the markers can change.
        Cluster cluster = (Cluster) onMap(Cluster.class).get(0).getTag();
        tap(onMap(Cluster.class).get(0));
        LatLngBounds shown = map().getProjection().getVisibleRegion().latLngBounds;
        // Both corners of the cluster's box must be in view after the tap, and the zoom must rise
        // above 12.
        assertTrue(shown.contains(new LatLng(cluster.getBoundBox().ne.getLatitude(), cluster.getBoundBox().ne.getLongitude())));
        assertTrue(shown.contains(new LatLng(cluster.getBoundBox().sw.getLatitude(), cluster.getBoundBox().sw.getLongitude())));
        assertTrue(map().getCameraPosition().zoom > 12);
    }

    @Test
    public void theChosenLayersDecideWhatShows() {
        openHome(HomeActivity.getIntent(app, 0));
        // The test writes its own layer choice only once the app has stored one.
        waitUntil(() -> SharedPreferenceUtils.getSelectedLayerIds(app) != null);
        // Only "l-1" is chosen, so one of the two reports at this spot stays.
        SharedPreferenceUtils.saveSelectedLayerIds("l-1", app);
        pan(51.51, -0.1273, 14);
        waitUntil(() -> onMap(Reportable.class).size() == 1);
        assertEquals(Set.of("Charing Cross Police Station"), titles(Reportable.class));

        // No layer left chosen: nothing of the old layers may stay on the map.
        SharedPreferenceUtils.saveSelectedLayerIds("", app);
        // The latitude differs slightly from the earlier pan, so the camera really moves before it
        // settles again.
        pan(51.5101, -0.1273, 14);
        waitUntil(() -> onMap(Reportable.class).isEmpty());
    }
}
