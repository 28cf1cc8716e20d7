package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.zalderel.droid.beacon.AppHarness;
import io.zalderel.droid.beacon.backend.BackendStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The screens of the chat, contact, team and documents jobs, opened and closed as the user does. */
abstract class ChatHarness extends AppHarness {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        return launch(screen, intent).get();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The screen the activity started next, opened with the intent it was given. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = startedNext(from, screen);
        return open(screen, intent);
    }

    protected static Intent startedNext(Activity from, Class<?> screen) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The device loses its network: no active network, and the server cannot be reached. */
    protected int goOffline() {
        int port = backend.port();
        backend.stop();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        return port;
    }

    /** The network is back; the stand-in starts again from its seed, so the user's key is issued anew. */
    protected void goOnline(int port) throws Exception {
        backend = BackendStub.start(port);
        signIn();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Title and message of the dialog on screen, which the user then closes. */
    protected static String dialogShown() {
        String[] seen = new String[1];
        waitUntil(() -> {
            seen[0] = dialogText();
            if (seen[0] != null) ShadowDialog.getLatestDialog().dismiss();
            return seen[0] != null;
        });
        return seen[0];
    }

    protected static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Waits until the app's background threads are done and what they sent to the screen has run. */
    protected static void answered() {
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Rx") && t.getState() == Thread.State.RUNNABLE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when, for a while, nothing more reaches the main thread; an endless reload never settles. */
    protected static boolean settles() {
        answered();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The screens close as the user leaves them, and the answers on their way land before Rx's plugins are reset. */
    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        answered();
    }
}
