/*
 * Tests the password reset screen. A known email shows a confirming dialog, and the screen closes
 * once the dialog is accepted. An unknown or empty email shows the inline error and records no
 * reset. reset builds a fresh screen for each email and submits it.
 */
package io.zalderel.droid.beacon.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.ui.registration.ResetPassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ResetPassTest extends AppHarness {

    /** Types the email and taps the form's last view, the reset button. */
    private static ResetPassActivity reset(String email) {
        ResetPassActivity screen = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.reset_pass_email_input)).setText(email);
        // The button is found by position: it is the last child of the form that holds the email
        // input, so a view placed after it would be clicked instead.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.reset_pass_email_input).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        return screen;
    }

    @Test
    public void aKnownEmailGetsTheDialogAndTheScreenCloses() {
        ResetPassActivity screen = reset(EMAIL);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reset_pass_dialog_content), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The server received a reset request carrying the typed email.
        assertEquals(EMAIL, backend.received("passphrase_reset").get(0).get("email").getAsString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);
    }

    @Test
    public void anUnknownOrEmptyEmailShowsTheInlineError() {
        String error = app.getString(R.string.reset_pass_error_email);
        // Both the unknown and the empty email must show the same error and leave the input
        // cleared.
        for (String email : new String[]{"nobody@example.com", ""}) {
            ResetPassActivity screen = reset(email);
            TextView errorText = screen.findViewById(R.id.reset_pass_error_text);
            waitUntil(() -> errorText.getVisibility() == View.VISIBLE && error.equals(errorText.getText().toString()));
            assertEquals("", ((EditText) screen.findViewById(R.id.reset_pass_email_input)).getText().toString());
        }
        // No reset request was recorded for either email.
        assertTrue(backend.received("passphrase_reset").isEmpty());
    }
}
