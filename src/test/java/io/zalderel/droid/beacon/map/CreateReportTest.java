/*
 * Robolectric tests of creating a report: from the map tab's create button to the location screen,
 * its form and what reaches the test backend. The first test carries the map centre into the new
 * screen, fills and sends the form, checks the request body, and then resumes Home to see the new
 * marker. The other tests open the location screen directly from an intent with coordinates and
 * zoom. They check that an empty title, a stopped backend or a refused request each leave the
 * screen open with an error dialog.
 */
package io.zalderel.droid.beacon.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.ui.report.LocationActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class CreateReportTest extends MapHarness {

    @Test
    public void createsAReportAtTheMapCentre() {
        openMapAt(51.52, -0.1);
        // The create button starts the location screen with the current camera position. The
        // intent is only recorded, so Home is stopped here as it would be when the user leaves it.
        mapTab.getView().findViewById(R.id.map_create_report).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        homeScreen.pause().stop();

        LocationActivity create = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        Fragment pointFragment = create.getSupportFragmentManager().findFragmentById(R.id.report_location_map);
        // The screen's map and its marker list are read by reflection. The test waits until the
        // marker list is not empty.
        waitUntil(() -> !ReflectionHelpers.<List<Marker>>getField(ReflectionHelpers.getField(pointFragment, "map"), "markers").isEmpty());
        GoogleMap pointMap = ReflectionHelpers.getField(pointFragment, "map");
        // The point map starts at the camera centre passed from Home, at zoom 15.
        assertEquals(51.52, pointMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-0.1, pointMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, pointMap.getCameraPosition().zoom, 0f);
        Marker point = ReflectionHelpers.<List<Marker>>getField(pointMap, "markers").get(0);
        assertEquals(51.52, point.getPosition().latitude, 1e-9);

        Spinner types = create.findViewById(R.id.report_location_type);
        // The spinner index is found by its label, so the test does not depend on the order of
        // types.
        int disaster = 0;
        while (!"natural disaster".equals(types.getItemAtPosition(disaster))) disaster++;
        types.setSelection(disaster);
        ((EditText) create.findViewById(R.id.report_location_title)).setText("Fallen tree on City Road");
        ((EditText) create.findViewById(R.id.report_location_notes)).setText("Blocks both lanes.");
        create.findViewById(R.id.report_location_send).performClick();
        // A successful send finishes the screen; the test waits for that before reading the
        // backend.
        waitUntil(create::isFinishing);

        JsonObject sent = backend.received("report").get(0);
        assertEquals("natural disaster", sent.get("report_type").getAsString());
        assertEquals("Fallen tree on City Road", sent.get("title").getAsString());
        assertEquals("Blocks both lanes.", sent.get("notes").getAsString());
        // The body carries the latitude under "t" and the longitude under "n".
        assertEquals(51.52, sent.getAsJsonObject("location").get("t").getAsDouble(), 1e-9);
        assertEquals(-0.1, sent.getAsJsonObject("location").get("n").getAsDouble(), 1e-9);

        // Back on the map, the next fetch shows it.
        homeScreen.restart().start().resume();
        waitUntil(() -> marker("Fallen tree on City Road") != null);
    }

    @Test
    public void aReportNeedsATitleAndTheServer() {
        signIn();
        // The screen gets its latitude, longitude and zoom as extras, with no Home behind it.
        Intent intent = new Intent(app, LocationActivity.class).putExtra("REPORT_LOCATION_LATITUDE", 51.52)
                .putExtra("REPORT_LOCATION_LONGITUDE", -0.1).putExtra("REPORT_LOCATION_ZOOM", 15f);
        LocationActivity create = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        create.findViewById(R.id.report_location_send).performClick();
        // With no title the send shows this dialog.
        assertEquals("Please enter a title for the report.", dialogMessage());

        ((EditText) create.findViewById(R.id.report_location_title)).setText("Fallen tree on City Road");
        // With the backend stopped, the second send cannot reach the server.
        backend.stop();
        create.findViewById(R.id.report_location_send).performClick();
        // The send button is enabled again once the attempt has ended, so the test waits for that
        // before it reads the dialog.
        waitUntil(() -> create.findViewById(R.id.report_location_send).isEnabled());
        assertEquals("The report could not be sent. Please try again.", dialogMessage());
        assertFalse(create.isFinishing());
        // No report body reached the backend, so the screen stays open for another try.
        assertTrue(backend.received("report").isEmpty());
    }

    private static String dialogMessage() {
        // The most recent dialog must be showing. Its message is read from the platform's standard
        // message view id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aReportTheServerRefusesKeepsTheScreenOpen() {
        UserCredentials wrong = signIn();
        // Credentials with a different secret key are saved, so the send is refused by the
        // backend.
        wrong.secretKey = "not-the-issued-key";
        SharedPreferenceUtils.saveUserCredentials(wrong, app);
        Intent intent = new Intent(app, LocationActivity.class).putExtra("REPORT_LOCATION_LATITUDE", 51.52)
                .putExtra("REPORT_LOCATION_LONGITUDE", -0.1).putExtra("REPORT_LOCATION_ZOOM", 15f);
        LocationActivity create = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.report_location_title)).setText("Fallen tree on City Road");
        create.findViewById(R.id.report_location_send).performClick();
        waitUntil(() -> create.findViewById(R.id.report_location_send).isEnabled());
        assertEquals("The report could not be sent. Please try again.", dialogMessage());
        assertFalse(create.isFinishing());
        // The backend logged the request under "refused", so the error dialog follows a refusal
        // and not a failed connection.
        assertFalse(backend.received("refused").isEmpty());
    }
}
