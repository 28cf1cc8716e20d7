package io.zalderel.droid.beacon.feed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.domain.contacts.CountContactsUseCase;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.robolectric.Robolectric;

/** Home opened on a tab for the signed-in user, and what its dialogs and feed rows show. */
abstract class FeedHarness extends AppHarness {

    /**
     * Lets the requests still on their way end before the harness resets RxJava's plugins: a request that ends
     * later registers the default hook, and the next test's BeaconApp then cannot register its own.
     */
    @After
    public void letRequestsEnd() throws InterruptedException {
        Dispatcher http = ((OkHttpClient) new UserClient().retrofit.callFactory()).dispatcher();
        waitUntil(() -> http.runningCallsCount() == 0);
        Thread.sleep(200);
    }

    protected HomeActivity openHome(int tab) {
        signIn();
        return Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app, tab)).setup().get();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Waits until the screen listens for fixes, then the GPS reports one. */
    protected void fixWhenListening(double latitude, double longitude) {
        waitUntil(() -> !shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        reportFix(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first location sent that matches, once the GPS has given the fixes it waits for. */
    protected JsonObject sentFix(Predicate<JsonObject> which) {
        waitUntil(() -> {
            reportFix(51.5101, -0.1340);
            return backend.received("location").stream().anyMatch(which);
        });
        return backend.received("location").stream().filter(which).findFirst().get();
    }

    protected static Predicate<JsonObject> trigger(String trigger) {
        return f -> f.has("trigger") && f.get("trigger").getAsString().equals(trigger);
    }

    /** Home's start-up has copied the emergency contacts into the local table. */
    protected void waitForContacts(long count) {
        waitUntil(() -> new CountContactsUseCase().execute().toBlocking().first() == count);
    }

    protected void goOffline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Title and message of the dialog on screen, once one with this title shows. */
    protected String dialogShown(int title) {
        String expected = app.getString(title);
        String[] seen = new String[1];
        waitUntil(() -> {
            seen[0] = dialogText();
            return seen[0] != null && seen[0].startsWith(expected + ":");
        });
        return seen[0];
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** The titles of the feed's cards, top to bottom. */
    protected static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.notification_title));
        return titles;
    }

    private static String text(Object root, int id) {
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
