/*
 * Checks a cold start with no stored sign-in. The launcher intent opens HomeActivity, which
 * finishes at once and starts LoginActivity. The login form's email, phone, country picker and
 * submit controls must then all be visible.
 */
package io.zalderel.droid.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.views.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppHarness {

    @Test
    public void appStartsOnTheLoginForm() {
        // Fails early if Robolectric did not build the app's own Application class.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BeaconApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Home is the launcher; with no stored sign-in it hands over to the login form.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Finishing is the sign that Home handed over instead of showing itself. The intent it
        // started is then taken from the shadow's queue.
        assertTrue(home.isFinishing());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Each of the four ids must resolve to a visible view. An id missing from the layout fails
        // with a NullPointerException rather than an assertion.
        for (int id : new int[] {R.id.login_email_box, R.id.login_phone_box, R.id.login_country_picker, R.id.submit_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
