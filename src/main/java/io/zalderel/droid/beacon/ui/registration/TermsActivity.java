/*
 * Shows the licence text and, once the user accepts it, runs a four-step setup behind a loading
 * screen before opening HomeActivity. onAccept calls TermsPresenter.accept. Each presenter
 * callback (pingLocation, fetchLocations, gotoHome) marks the previous step with a tick or cross
 * and starts the next one, so a step starts only after the one before it reports. The location
 * step waits for a fix: pingLocation raises allowCheckIn, and the flag is cleared only once a
 * location is sent, so the step callback or the next location update, whichever comes last,
 * triggers the send. Location updates and the background slideshow run only between onResume and
 * onPause.
 */
package io.zalderel.droid.beacon.ui.registration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.TutorialHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelperKt;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class TermsActivity extends BaseActivity implements TermsContract.View, ViewSwitcher.ViewFactory {
    private static final String TAG = "TermsActivity";

    /**
     * Milliseconds between background image changes in the loading-screen slideshow.
     */
    private static final int INTERVAL = 3000;
    /**
     * Duration in milliseconds of each fade-in and fade-out when the slideshow switches images.
     */
    private static final int FADE_INTERVAL = 1000;

    private LocationHelper locationHelper;
    private Subscription locationSubscription;
    /**
     * Holds the latest fix from location updates. It stays null until the first update arrives,
     * and until then ping cannot send anything.
     */
    private Location currentLocation;

    private TermsContract.Listener presenter;
    /**
     * Raised when the location step begins and cleared once a location has been sent, so only one
     * location is sent per raise even though updates keep arriving.
     */
    private boolean allowCheckIn = false;

    private final int[] images = {
            R.drawable.registration_loader_1,
            R.drawable.registration_loader_2,
            R.drawable.registration_loader_3,
            R.drawable.registration_loader_4,
            R.drawable.registration_loader_5,
            R.drawable.registration_loader_6};

    /**
     * Index into images of the image now shown. It wraps from the last index back to 0.
     */
    private int currentImage = 0;

    /**
     * Set only by initAnimation after accept. While they are null, onResume and onPause skip the
     * slideshow.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        AppCompatButton btnAccept = findViewById(R.id.accept_button);
        btnAccept.setOnClickListener(b -> onAccept());

        verifyPlayServices();
        requestForegroundLocationPermission();

        // Creates the presenter before the user can tap accept, and loads the licence text off the
        // main thread.
        init();

        setAnalyticsScreenName("terms");
        TutorialHelper.setTutorialStage("0", this);
        Log.d(TAG, TutorialHelper.getTutorialStage(this));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without the permission nothing starts here, and onRequestPermissionsResult starts
        // updates once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startRequestLocation();
        }

        // Resumes the slideshow that onPause stopped. The handler is null until the loading screen
        // has been shown.
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, INTERVAL);
        }

    }

    @Override
    protected void onPause() {

        // Stopping updates here means no location is sent while paused. onResume restarts them.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the presenter's view, so results of requests still running after destroy are
        // dropped instead of reaching this activity.
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_FOREGROUND_PERMISSION_LOCATION: {
                // An empty result array means the request was cancelled, and then nothing starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRequestLocation();
                }
                break;
            }
        }
    }

    /**
     * Step 1 of setup: shows the loading screen with the first spinner and records acceptance. It
     * then asks the presenter to fetch data with the stored credentials and the saved team's id,
     * passing teamId as null when no team is saved.
     */
    public void onAccept() {

        initLoadingScreen();
        initProgressView(1, TermsContract.SUCCESS);

        SharedPreferenceUtils.acceptTerms(this);
        UserCredentials uc = SharedPreferenceUtils.getUserCredentials(this);

        Team team = SharedPreferenceUtils.getTeam(this);

        String teamId = null;
        if (team != null) {
            teamId = team.teamId;
        }

        presenter.accept(uc.ID, teamId, uc.contentKey);
    }

    @Override
    public void saveConfiguration(Configuration configuration) {
        // Initial filters are stored as one comma-joined string; for example, ids a and b become
        // "a,b".
        if (configuration.hasInitialFilters()) {
            SharedPreferenceUtils.saveSelectedLayerIds(TextUtils.join(",", configuration.initialMapFilters), this);
        }
        SharedPreferenceUtils.saveConfiguration(configuration, this);
    }

    @Override
    public void saveAccount(Account account) {
        SharedPreferenceUtils.saveUserAccount(account, this);
        // Sets the analytics user property "account" to the account id.
        setAnalyticsUserProperty("account", account.id);
    }

    @Override
    public void pingLocation(int result) {
        // Step 2 starts even when the previous step failed, since the presenter also calls this
        // with FAIL. Raising allowCheckIn and then calling ping sends at once if a fix is known;
        // otherwise the next location update sends it.
        initProgressView(2, result);
        allowCheckIn = true;
        ping();
    }

    @Override
    public void fetchLocations(int result) {
        // Step 3 marks the result of the location send and asks the presenter for its next
        // request, which answers through gotoHome.
        initProgressView(3, result);

        if (presenter != null) {
            UserCredentials uc = SharedPreferenceUtils.getUserCredentials(this);
            presenter.fetchLocations(uc.ID, uc.contentKey);
        }
    }

    @Override
    public void gotoHome(int result) {
        // Ghost mode is saved as 1 only when the presenter's request succeeded; FAIL (-1) gives 0.
        int ghostMode = TermsContract.SUCCESS == result
                ? 1
                : 0;
        SharedPreferenceUtils.saveGhostMode(ghostMode, this);

        initProgressView(4, result);

        // After updating the images, the activity opens HomeActivity and finishes, so Back does
        // not return here.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public void setPresenter(TermsContract.Listener presenter) {
        this.presenter = presenter;
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    private void init() {
        // Replaces any presenter given earlier through setPresenter.
        presenter = new TermsPresenter(this);

        // The raw file is read on an io thread. The text is applied on the main thread because it
        // touches a view.
        loadTerms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTerms);
    }

    private void showTerms(String text) {
        TextView tvContent = findViewById(R.id.terms_content);
        // The licence file is parsed as HTML, so its markup becomes styled text.
        tvContent.setText(Html.fromHtml(text));
    }

    private Observable<String> loadTerms() {
        // Emits the file text once, or the read error. onCompleted is sent from finally in both
        // cases.
        return Observable.<String>create(subscriber -> {
            try {
                String result = Utils.readRawTextFile(TermsActivity.this, R.raw.eula);
                subscriber.onNext(result);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private void initLoadingScreen() {

        ProgressBar spinner1 = findViewById(R.id.spinner_1);
        spinner1.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        ProgressBar spinner2 = findViewById(R.id.spinner_2);
        spinner2.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        ProgressBar spinner3 = findViewById(R.id.spinner_3);
        spinner3.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // The loading view is shown and the slideshow started only here, so before accept there is
        // no handler to resume.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        initAnimation();
    }

    private void initProgressView(int whichStep, int result) {

        // Everything is hidden first. Then each step shows its own spinner and the result images
        // of finished steps; a step value outside 1 to 4 leaves all of them hidden.
        findViewById(R.id.spinner_1).setVisibility(View.GONE);
        findViewById(R.id.spinner_2).setVisibility(View.GONE);
        findViewById(R.id.spinner_3).setVisibility(View.GONE);

        findViewById(R.id.img_result_1).setVisibility(View.GONE);
        findViewById(R.id.img_result_2).setVisibility(View.GONE);
        findViewById(R.id.img_result_3).setVisibility(View.GONE);

        if (whichStep == 1) {

            findViewById(R.id.spinner_1).setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, still takes up layout space.
            findViewById(R.id.spinner_2).setVisibility(View.INVISIBLE);
            findViewById(R.id.spinner_3).setVisibility(View.INVISIBLE);

        } else if (whichStep == 2) {

            findViewById(R.id.spinner_2).setVisibility(View.VISIBLE);
            findViewById(R.id.spinner_3).setVisibility(View.INVISIBLE);

            findViewById(R.id.img_result_1).setVisibility(View.VISIBLE);
            // Each later step shows the previous step's result image in place of its spinner: step
            // 2 sets image 1, step 3 sets image 2 and step 4 sets image 3. Images set earlier keep
            // their icon when they are shown again.
            setImage(findViewById(R.id.img_result_1), result);

        } else if (whichStep == 3) {

            findViewById(R.id.spinner_3).setVisibility(View.VISIBLE);

            findViewById(R.id.img_result_1).setVisibility(View.VISIBLE);
            findViewById(R.id.img_result_2).setVisibility(View.VISIBLE);

            setImage(findViewById(R.id.img_result_2), result);

        } else if (whichStep == 4) {

            findViewById(R.id.img_result_1).setVisibility(View.VISIBLE);
            findViewById(R.id.img_result_2).setVisibility(View.VISIBLE);
            findViewById(R.id.img_result_3).setVisibility(View.VISIBLE);

            setImage(findViewById(R.id.img_result_3), result);
        }
    }

    private void initAnimation() {
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        in.setDuration(FADE_INTERVAL);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        out.setDuration(FADE_INTERVAL);

        ImageSwitcher imageSwitcher = findViewById(R.id.bg_img);
        imageSwitcher.setInAnimation(in);
        imageSwitcher.setOutAnimation(out);
        imageSwitcher.setFactory(this);
        imageSwitcher.setImageResource(images[currentImage]);

        // Handler() binds to the calling thread's looper. onAccept runs from the button click on
        // the main thread, so the slideshow runs there too.
        handler = new Handler();
        runnable = () -> {
            // Wraps around: with six images, index 5 goes back to 0.
            if (currentImage < images.length - 1) {
                currentImage++;
            } else {
                currentImage = 0;
            }
            imageSwitcher.setImageResource(images[currentImage]);
            // Re-posting itself keeps the slideshow going until onPause removes the callback.
            handler.postDelayed(runnable, INTERVAL);
        };

        handler.postDelayed(runnable, INTERVAL);
    }

    private void setImage(ImageView image, int result) {
        // A result other than SUCCESS or FAIL leaves the image as it was.
        if (TermsContract.SUCCESS == result) {
            image.setImageResource(R.drawable.ic_checked_square);
        } else if (TermsContract.FAIL == result) {
            image.setImageResource(R.drawable.ic_cancel);
        }
    }

    // ---------- LOCATION ---------------

    private void startRequestLocation() {
        // The permission result and onResume can both start updates; the earlier ones stop first.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
        // onBackpressureDrop discards updates that arrive while the subscriber is still busy.
        // There is no observeOn, so the subscriber and ping run on the thread that delivers
        // updates, which need not be the main thread.
        locationSubscription = getLocationHelper().getLocationUpdates(this)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .subscribe(getLocationSubscriber(),
                        throwable -> Timber.e(throwable, "Error getting location updates"));
    }

    private LocationHelper getLocationHelper() {
        // Created once with the application context and reused across resumes.
        if (locationHelper == null) {
            locationHelper = LocationHelper.Factory.create(getApplicationContext(), LocationHelper.Settings.FOREGROUND);
        }
        return locationHelper;
    }

    private Action1<Location> getLocationSubscriber() {
        return locationUpdated -> {
            // Each update replaces the stored fix and then tries to send it. ping does nothing
            // unless the location step is waiting.
            currentLocation = locationUpdated;
            ping();
        };
    }

    private UserLocation makeUserLocation() {
        // Returns null when there is no fix yet or when Utils.isNullIsland flags the fix, and ping
        // then waits for a later update.
        if (currentLocation != null && !Utils.isNullIsland(currentLocation)) {
            return LocationHelperKt.toUserLocation(currentLocation, this, null, true, false, true);
        }
        return null;
    }

    private void ping() {
        // If makeUserLocation returns null, allowCheckIn stays set and the next location update
        // tries again. It is cleared only after a location has been handed to the presenter.
        if (allowCheckIn && presenter != null) {
            UserCredentials userCredentials = SharedPreferenceUtils.getUserCredentials(this);
            UserLocation ul = makeUserLocation();
            if (ul != null) {
                presenter.pingLocation(ul, userCredentials.ID, userCredentials.contentKey);
                allowCheckIn = false;
            }
        }
    }
}
