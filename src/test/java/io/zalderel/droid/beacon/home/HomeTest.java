/*
 * Covers Home itself through HomeHarness. It checks start-up work (push token upload,
 * configuration, contacts, layer choice and geofence sync), choosing a tab from the launch intent
 * or a new intent, and the menu and panic button. It also checks the launcher entry, broadcasts
 * shown as dialogs while Home is in front, and that the tab icons differ. shownTab maps the
 * pager's current item to its fragment type and asserts that this fragment is resumed with a view,
 * so a tab check passes only when that tab is really on screen.
 */
package io.zalderel.droid.beacon.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.ui.alert.AlertActivity;
import io.zalderel.droid.beacon.ui.contacts.add.CreateContactActivity;
import io.zalderel.droid.beacon.ui.documents.DocumentsActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.HomePagerAdapter;
import io.zalderel.droid.beacon.ui.home.chats.ChatsFragment;
import io.zalderel.droid.beacon.ui.home.feed.FeedFragment;
import io.zalderel.droid.beacon.ui.home.map.MapFragment;
import io.zalderel.droid.beacon.ui.layers.LayerActivity;
import io.zalderel.droid.beacon.ui.registration.ResetPassActivity;
import io.zalderel.droid.beacon.ui.registration.TermsActivity;
import io.zalderel.droid.beacon.ui.settings.SettingsActivity;
import io.zalderel.droid.beacon.ui.team.TeamActivity;
import io.zalderel.droid.beacon.views.EULAActivity;
import io.zalderel.droid.beacon.workers.UpdateGeofencesWorker;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class HomeTest extends HomeHarness {

    private Fragment shownTab() {
        ViewPager pager = home.findViewById(R.id.home_pager);
        // Pager positions 0, 1 and 2 map to the map, feed and chats tabs, matching the tab numbers
        // passed to getIntent in these tests.
        Class<?> type = new Class<?>[]{MapFragment.class, FeedFragment.class, ChatsFragment.class}[pager.getCurrentItem()];
        Fragment tab = home.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
        assertTrue(tab.isResumed() && tab.getView() != null);
        return tab;
    }

    @Test
    public void startUpUploadsTheTokenAndSavesConfigurationContactsAndLayers() {
        openHome(new Intent(app, HomeActivity.class));
        assertTrue(shownTab() instanceof MapFragment);

        // The four start-up results arrive in no fixed order, so all are awaited together;
        // totalContacts is read by reflection.
        waitUntil(() -> !backend.received("push_token").isEmpty() && SharedPreferenceUtils.getSelectedLayerIds(app) != null
                && (long) field(home, "totalContacts") == 2 && SharedPreferenceUtils.getConfiguration(app).initialMapFilters != null);
        assertFalse(backend.received("push_token").get(0).get("push_token").getAsString().isEmpty());
        assertEquals(Arrays.asList("l-1", "l-2", "l-3"), SharedPreferenceUtils.getConfiguration(app).initialMapFilters);
        // With no earlier choice, start-up stores four comma-separated layer ids.
        assertEquals(4, SharedPreferenceUtils.getSelectedLayerIds(app).split(",").length);
    }

    @Test
    public void aLayerChoiceAlreadyMadeIsKept() {
        signIn();
        // The choice is saved after signing in and before Home opens; start-up must keep "l-2" as
        // it is.
        SharedPreferenceUtils.saveSelectedLayerIds("l-2", app);
        openHome(new Intent(app, HomeActivity.class));
        waitUntil(() -> (long) field(home, "totalContacts") == 2);
        assertEquals("l-2", SharedPreferenceUtils.getSelectedLayerIds(app));
    }

    @Test
    public void homeTabPicksTheTabAlsoForANewIntent() {
        openHome(HomeActivity.getIntent(app, 1));
        assertTrue(shownTab() instanceof FeedFragment);

        controller.newIntent(HomeActivity.getIntent(app, 2));
        assertTrue(shownTab() instanceof ChatsFragment);
        // On the chats tab, the search box is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.home_search).getVisibility());

        controller.newIntent(HomeActivity.getIntent(app, 0));
        assertTrue(shownTab() instanceof MapFragment);
    }

    @Test
    public void menuEntriesAndThePanicButtonOpenTheirScreens() {
        openHome(new Intent(app, HomeActivity.class));
        SharedPreferenceUtils.saveTeam(Utils.gson().fromJson("{'id':'t-1','users':[{'id':'u-100'},{'id':'u-101'},{'id':'u-102'}]}", Team.class), app);
        int[] items = {R.id.action_layers, R.id.action_team, R.id.action_documents, R.id.action_add_contact,
                R.id.action_settings, R.id.action_terms, R.id.action_eula, R.id.action_reset_pass};
        Class<?>[] screens = {LayerActivity.class, TeamActivity.class, DocumentsActivity.class, CreateContactActivity.class,
                SettingsActivity.class, TermsActivity.class, EULAActivity.class, ResetPassActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the menu item was handled; each item must then
            // start its own screen.
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        home.findViewById(R.id.home_panic_button).performClick();
        Intent alert = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The team has three users, including u-100, and the alert gets 2 as TOTAL_TEAMMATES.
        assertEquals(2, alert.getIntExtra(Constants.TOTAL_TEAMMATES, -1));
    }

    @Test
    public void theLauncherOpensHomeForAUserWhoSignedInBefore() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to HomeActivity itself. For a signed-in user, Home stays
        // open on the map tab instead of finishing.
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        openHome(launch);
        assertFalse(home.isFinishing());
        assertTrue(shownTab() instanceof MapFragment);
    }

    @Test
    public void startUpSyncsTheGeofences() throws Exception {
        openHome(new Intent(app, HomeActivity.class));
        // The test driver marks the constraints of the pending UpdateGeofencesWorker work as met
        // so it runs; the geofences table then reaches two rows.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pendingWork(UpdateGeofencesWorker.class));
        waitUntil(() -> DatabaseUtils.queryNumEntries(BeaconApp.get().getDatabaseHelper().getReadableDatabase(), "geofences") == 2);
    }

    @Test
    public void whileShownAFenceCrossedAndGhostingTurnedOffAreTold() {
        openHome(new Intent(app, HomeActivity.class));
        // As ProcessGeofencingEventWorker and GhostNotificationHelper send them with the app in the foreground.
        app.sendBroadcast(new Intent(Constants.ACTIONS_ENTER_GEOFENCE).putExtra("GEOFENCE_TYPE", "danger")
                .putExtra("GEOFENCE_TITLE", "Protest at Parliament Square")
                .putExtra("GEOFENCE_NOTES", "<p>Large crowd, avoid the area.</p>").putExtra("GEOFENCE_DIRECTION", 1));
        // frame idles a second so the receiver's dialog is shown. In the expected text the notes'
        // HTML tags are gone.
        frame();
        assertEquals("You entered a danger area: Protest at Parliament Square: Large crowd, avoid the area.", dialogText());
        app.sendBroadcast(new Intent(Constants.ACTIONS_DISABLE_GHOST));
        frame();
        // Turning ghosting off via the broadcast replaces the dialog with the disable-ghost title
        // and content.
        assertEquals(app.getString(R.string.home_disable_ghost_title) + ": " + app.getString(R.string.home_disable_ghost_content), dialogText());
    }

    @Test
    public void theThreeTabsHaveIconsOfTheirOwn() throws Exception {
        Set<String> icons = new HashSet<>();
        for (int icon : HomePagerAdapter.TAB_ICONS) {
            // The shapes as drawn, whatever the tint: where each icon is opaque.
            try (InputStream in = app.getResources().openRawResource(icon)) {
                BufferedImage image = ImageIO.read(in);
                StringBuilder shape = new StringBuilder();
                for (int y = 0; y < image.getHeight(); y++) {
                    // getRGB(x, y) >>> 24 is the pixel's alpha, from 0 to 255. Above 127 counts as
                    // opaque, so each icon becomes a string of its opaque pixels.
                    for (int x = 0; x < image.getWidth(); x++) shape.append(image.getRGB(x, y) >>> 24 > 127 ? '#' : '.');
                }
                icons.add(shape.toString());
            }
        }
        // Three distinct shape strings mean no two tab icons share a shape.
        assertEquals(3, icons.size());
    }
}
