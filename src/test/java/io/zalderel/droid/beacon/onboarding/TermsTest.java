/*
 * Robolectric tests of TermsActivity and EULAActivity. Accepting the terms is followed until Home
 * opens, with the saved acceptance, account, location post and ghost mode checked. Location
 * updates allowed from the permission dialog are checked to stop on pause, and the licence text is
 * checked to render without HTML tags.
 */
package io.zalderel.droid.beacon.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.registration.TermsActivity;
import io.zalderel.droid.beacon.views.EULAActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TermsTest extends AppHarness {

    @Test
    public void acceptLoadsTheAccountSendsAFixAndOpensHome() {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The terms text loads after setup, so accept is only pressed once it is shown.
        waitUntil(() -> ((TextView) terms.findViewById(R.id.terms_content)).getText().toString().contains("End User License Agreement"));

        terms.findViewById(R.id.accept_button).performClick();
        waitUntil(() -> terms.findViewById(R.id.img_result_1).getVisibility() == View.VISIBLE);
        waitUntil(() -> {
            reportFix(51.5, -0.12);
            return shadowOf(terms).peekNextStartedActivity() != null;
        });
        assertEquals(HomeActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // The terms screen finishes itself, so Back from Home does not return to it.
        assertTrue(terms.isFinishing());
        assertTrue(SharedPreferenceUtils.isTermsAccepted(app));
        assertEquals("acc-1", SharedPreferenceUtils.getUserAccount(app).id);
        assertEquals(1, backend.received("location").size());
        // received returns the request bodies as JSON objects; the first ghosting post must carry
        // "1", matching the ghost mode saved locally.
        assertEquals("1", backend.received("ghosting").get(0).get("ghosting").getAsString());
        assertEquals(1, SharedPreferenceUtils.getGhostMode(app));
    }

    @Test
    public void locationAllowedFromTheDialogStopsWhenTheScreenPauses() {
        signIn();
        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup();
        LocationManager gps = app.getSystemService(LocationManager.class);
        // The system's permission dialog covers the screen, and the user allows it.
        terms.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        terms.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Updates begin while the screen is paused; after resume the same wait checks that they
        // are still, or again, registered, and the final pause must then remove them.
        waitUntil(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        terms.resume();
        waitUntil(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        terms.pause();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void eulaShowsTheLicenceText() {
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        TextView content = eula.findViewById(R.id.eula_content);
        waitUntil(() -> content.getText().toString().contains("This app is licensed to you"));
        assertTrue(content.getText().toString().startsWith("End User License Agreement") && !content.getText().toString().contains("<p>"));
    }
}
