/*
 * Tests signing in with an email and a PIN. It covers opening Login from a beacon link, resending
 * a PIN and using it, and the errors for a missing email, an unknown account, a wrong PIN and a
 * stopped server. login and verify each build a fresh screen, type into it and tap submit.
 * nextStarted waits for the next screen an activity starts and checks its class. PINs are read
 * back with backend.lastPin, and a sign-in is confirmed through the stored credentials.
 */
package io.zalderel.droid.beacon.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.views.ConfigurationLoadingActivity;
import io.zalderel.droid.beacon.views.LoginActivity;
import io.zalderel.droid.beacon.views.PinVerificationActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppHarness {

    /**
     * Consumes the intent it checks, so a later call sees the next one.
     */
    private static void nextStarted(Activity activity, Class<?> expected) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the email into a fresh Login screen and taps Sign in. */
    private LoginActivity login(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_box)).setText(email);
        login.findViewById(R.id.submit_button).performClick();
        return login;
    }

    /** Opens the PIN screen as Login does and, given a PIN, types and submits it. */
    private PinVerificationActivity verify(String pin) {
        Intent fromLogin = new Intent(app, PinVerificationActivity.class).putExtra("LOGIN_EMAIL", EMAIL).putExtra("LOGIN_PHONE", "");
        PinVerificationActivity verification = Robolectric.buildActivity(PinVerificationActivity.class, fromLogin).setup().get();
        ((EditText) verification.findViewById(R.id.verification_pin_box)).setText(pin);
        // A null PIN opens the screen without submitting, so a test can resend first.
        if (pin != null) verification.findViewById(R.id.submit_button).performClick();
        return verification;
    }

    @Test
    public void aLinkWithTheEmailRequestsThePinAtOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("beacon://login?email=" + EMAIL));
        // The link must resolve to Login through the package manager, not only work when Login is
        // built with it.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        // No tap is needed: the email in the link alone makes Login request a PIN and open the PIN
        // screen.
        nextStarted(login, PinVerificationActivity.class);
        assertNotNull(backend.lastPin(EMAIL));
    }

    @Test
    public void resendGivesANewPinThatSignsIn() {
        PinVerificationActivity verification = verify(null);
        verification.findViewById(R.id.resend_button).performClick();
        // Nothing was submitted before, so the PIN read here is the one the resend requested.
        waitUntil(() -> backend.lastPin(EMAIL) != null);
        ((EditText) verification.findViewById(R.id.verification_pin_box)).setText(backend.lastPin(EMAIL));
        verification.findViewById(R.id.submit_button).performClick();
        nextStarted(verification, ConfigurationLoadingActivity.class);
        // A matching PIN stores credentials carrying the server's user id.
        assertEquals("u-100", SharedPreferenceUtils.getUserCredentials(app).ID);
    }

    @Test
    public void loginErrorsShowInlineOrWithTheServersMessage() {
        LoginActivity empty = login("");
        // The empty check happens on the device: the field shows the error and no PIN is
        // requested.
        assertEquals(app.getString(R.string.login_error_email_empty), ((EditText) empty.findViewById(R.id.login_email_box)).getError().toString());
        assertNull(backend.lastPin(EMAIL));

        Locale device = Locale.getDefault();
        try {
            // The unknown-account message follows the device language. German gets a German text,
            // while French gets the English one.
            Locale.setDefault(Locale.GERMAN);
            LoginActivity german = login("nobody@example.com");
            waitUntil(() -> "Kein Konto verwendet diese E-Mail-Adresse.".equals(snackbarText(german)));
            Locale.setDefault(Locale.FRENCH);
            LoginActivity french = login("nobody@example.com");
            waitUntil(() -> "No account uses this email address.".equals(snackbarText(french)));
        } finally {
            // Restored so later tests run in the device's own locale.
            Locale.setDefault(device);
        }

        // With the server stopped, login shows the general error and the submit button returns to
        // its normal label.
        backend.stop();
        LoginActivity unanswered = login(EMAIL);
        waitUntil(() -> app.getString(R.string.login_error_general).equals(snackbarText(unanswered)));
        assertEquals(app.getString(R.string.login_submit), ((TextView) unanswered.findViewById(R.id.submit_button)).getText().toString());
    }

    @Test
    public void pinErrorsShowInlineOrAsAWrongPin() {
        PinVerificationActivity empty = verify("");
        // Only the empty field is caught on the device.
        assertEquals("This field is required", ((EditText) empty.findViewById(R.id.verification_pin_box)).getError().toString());

        String wrongPin = app.getString(R.string.verification_error_pin);
        // A PIN the server rejects shows the wrong-PIN snackbar.
        PinVerificationActivity wrong = verify("000000");
        waitUntil(() -> wrongPin.equals(snackbarText(wrong)));

        backend.stop();
        PinVerificationActivity unanswered = verify("123456");
        // A stopped server shows the same wrong-PIN message, and no credentials are stored at the
        // end.
        waitUntil(() -> wrongPin.equals(snackbarText(unanswered)));
        assertNull(SharedPreferenceUtils.getUserCredentials(app));
    }
}
