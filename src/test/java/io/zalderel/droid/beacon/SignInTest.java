/*
 * Drives sign-in against the test backend: the email on the login form, then the PIN the backend
 * issued, then the configuration screen, which must save a configuration, send a location fix and
 * open Home. The second test stores credentials with a changed secret key. It checks that the
 * backend refuses the signed request and that no user account is saved. Every step that waits on
 * background work loops the main looper through waitUntil.
 */
package io.zalderel.droid.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.views.ConfigurationLoadingActivity;
import io.zalderel.droid.beacon.views.LoginActivity;
import io.zalderel.droid.beacon.views.PinVerificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppHarness {

    /**
     * Waits until the activity has started another, then asserts its class. The one-element array
     * lets the lambda hand the intent out, as a lambda may only capture effectively final locals.
     * getNextStartedActivity consumes the intent, so a second call returns the one after it.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void signInWithThePrintedPinLeadsHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_box)).setText(EMAIL);
        login.findViewById(R.id.submit_button).performClick();
        Intent toPin = nextStarted(login, PinVerificationActivity.class);

        PinVerificationActivity verification = Robolectric.buildActivity(PinVerificationActivity.class, toPin).setup().get();
        ((EditText) verification.findViewById(R.id.verification_pin_box)).setText(backend.lastPin(EMAIL));
        verification.findViewById(R.id.submit_button).performClick();
        Intent toSetup = nextStarted(verification, ConfigurationLoadingActivity.class);
        // The credentials must already be stored when the PIN screen moves on to the configuration
        // screen.
        assertEquals("u-100", SharedPreferenceUtils.getUserCredentials(app).ID);

        // Granted before the configuration screen is built, so the permissions are already held
        // when it sets up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigurationLoadingActivity setup = Robolectric.buildActivity(ConfigurationLoadingActivity.class, toSetup).setup().get();
        // The first fix after the configuration is saved is sent; later ones at the same spot are too close to report.
        waitUntil(() -> SharedPreferenceUtils.getConfiguration(app) != null);
        waitUntil(() -> {
            reportFix(51.5, -0.12);
            // peekNextStartedActivity leaves the intent queued, so nextStarted can still consume
            // and check it.
            return shadowOf(setup).peekNextStartedActivity() != null;
        });
        nextStarted(setup, HomeActivity.class);
        assertEquals("acc-1", SharedPreferenceUtils.getUserAccount(app).id);
        // A received location and an empty refused list show that the signed requests passed the
        // backend's key check.
        assertFalse(backend.received("location").isEmpty());
        assertTrue(backend.received("refused").isEmpty());
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefused() {
        // signIn stores the credentials the backend issued. Only the secret key is swapped
        // afterwards, so the user id still matches a known user.
        UserCredentials wrong = signIn();
        wrong.secretKey = "not-the-issued-key";
        SharedPreferenceUtils.saveUserCredentials(wrong, app);

        Robolectric.buildActivity(ConfigurationLoadingActivity.class).setup();
        waitUntil(() -> !backend.received("refused").isEmpty());
        assertNotNull(backend.received("refused").get(0));
        // A refused request must leave no user account stored.
        assertEquals(null, SharedPreferenceUtils.getUserAccount(app));
    }
}
