/*
 * Shows the home feed in a RecyclerView, a check button whose colour follows the user's latest
 * fetched status, and a detail panel for a tapped entry. Check-ins and alerts are not sent from
 * here. The fragment broadcasts explicit intents to CheckInRequestReceiver or
 * AlertRequestReceiver, then waits for result broadcasts on receivers that live from onStart to
 * onStop; these hide progress, refetch status and show a dialog. While resumed with fine location
 * permission, location updates keep currentLocation current and may trigger a rate-limited ping,
 * as a manual check-in also does. Feed and status loads run on the io scheduler and touch views
 * back on the main thread.
 */
package io.zalderel.droid.beacon.ui.home.feed;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.BaseFragment;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.FeedEntry;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.TutorialHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelper;
import io.zalderel.droid.beacon.helpers.location.LocationHelperKt;
import io.zalderel.droid.beacon.services.AlertRequestReceiver;
import io.zalderel.droid.beacon.services.CheckInRequestReceiver;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.status.ProgressListener;
import io.zalderel.droid.beacon.viewmodel.AlertsViewModel;
import io.zalderel.droid.beacon.viewmodel.EmergencyViewModel;
import io.zalderel.droid.beacon.viewmodel.UserStatusViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Serves as the swipe-refresh listener and the adapter's row-tap listener for its own views, and
 * filters the feed for search query events.
 */
public class FeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        OnShowNotificationListener, SearchView.OnQueryTextListener {
    /**
     * Button states chosen by updateStatus and turned into backgrounds by updateCheckButton;
     * REQUEST and PENDING get the same background.
     */
    public static final int CHECK_BUTTON_OK = 1;
    public static final int CHECK_BUTTON_EMERGENCY = 2;
    public static final int CHECK_BUTTON_REQUEST = 3;
    public static final int CHECK_BUTTON_PENDING = 4;
    private static final String TAG = "AlertsFragment";
    /**
     * Holds the full, unfiltered feed from the last successful fetchFeed; filterFeed always
     * filters against this list, so clearing a search brings every entry back.
     */
    private List<FeedEntry> feedEntries = new ArrayList<>();
    private RecyclerView alertList;
    private FeedAdapter alertAdapter;
    private LinearLayoutManager alertLayoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatButton checkButton;
    private AlertSuccessReceiver alertSuccessReceiver;
    private AlertFailReceiver alertFailReceiver;
    private CISuccessReceiver ciSuccessReceiver;
    private NewMessageReceiver newMessageReceiver;
    private NewMessageReceiver massNotificationReceiver;
    private CIFailReceiver ciFailReceiver;
    private StatusUpdateReceiver statusUpdateReceiver;
    private FeedRefreshReceiver feedRefreshReceiver;
    private NotificationDetailView notificationDetailView;
    private LocationHelper locationHelper;
    private Location currentLocation;
    private Subscription locationSubscription;
    /**
     * Time of the last successful ping, in Utils.getEpochTimestamp units; starting at -1 makes the
     * first elapsed value exceed any rate, e.g. now + 1 against a rate of 300.
     */
    private long pingTimestamp = -1L;
    /**
     * Set as soon as ping() issues a request, whatever its result; while it is true, ping() sends
     * nothing further.
     */
    private boolean pingSent;
    /**
     * Emergency contact count from countContacts, 0 on error; AlertSuccessReceiver picks its
     * message by whether this is above zero.
     */
    private long totalContacts = 0L;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host implementing ProgressListener is kept; showProgress and hideProgress skip
        // the call when no listener is set.
        if (context instanceof ProgressListener) {
            setProgressListener((ProgressListener) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkButton = view.findViewById(R.id.check_button);
        // The main button runs onCheckIn, which both broadcasts a check-in and attempts a ping.
        checkButton.setOnClickListener(clicked -> onCheckIn());

        swipeRefresh = view.findViewById(R.id.notifications_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Utils.getAttrColor(getContext(), R.attr.colorPrimary));

        alertList = view.findViewById(R.id.notifications_list);
        alertList.setHasFixedSize(true);
        alertLayoutManager = new LinearLayoutManager(alertList.getContext());
        alertList.setLayoutManager(alertLayoutManager);
        alertAdapter = new FeedAdapter(getString(R.string.google_api_key));
        alertAdapter.setOnShowNotificationListener(this);
        alertList.setAdapter(alertAdapter);

        notificationDetailView = view.findViewById(R.id.feed_mn);
        // The detail panel's check-in passes false, so it neither advances the tutorial nor pings,
        // unlike the main button.
        notificationDetailView.setCheckInListener(clicked -> checkIn(false));
        notificationDetailView.setEmergencyListener(clicked -> alert());

        // countContacts runs once per view creation, so totalContacts holds the count from that
        // moment.
        showTutorial(view, TutorialHelper.getTutorialStage(getContext()));
        countContacts();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers eight receivers, one per action, as not exported so broadcasts from other apps
        // are not delivered; onStop unregisters exactly these, keeping registration paired across
        // start and stop.
        newMessageReceiver = new NewMessageReceiver();
        IntentFilter newMessageFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_NEW_MESSAGE");
        ContextCompat.registerReceiver(getActivity(), newMessageReceiver, newMessageFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // A second NewMessageReceiver instance handles mass notifications, so both actions just
        // refetch status.
        massNotificationReceiver = new NewMessageReceiver();
        IntentFilter massNotificationFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_MASS_NOTIFICATION");
        ContextCompat.registerReceiver(getActivity(), massNotificationReceiver, massNotificationFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        ciSuccessReceiver = new CISuccessReceiver();
        IntentFilter ciSuccessFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_CI_SUCCESS");
        ContextCompat.registerReceiver(getActivity(), ciSuccessReceiver, ciSuccessFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        ciFailReceiver = new CIFailReceiver();
        IntentFilter ciFailFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_CI_FAIL");
        ContextCompat.registerReceiver(getActivity(), ciFailReceiver, ciFailFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        alertSuccessReceiver = new AlertSuccessReceiver();
        IntentFilter alertSuccessFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_ALERT_SUCCESS");
        ContextCompat.registerReceiver(getActivity(), alertSuccessReceiver, alertSuccessFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        alertFailReceiver = new AlertFailReceiver();
        IntentFilter alertFailFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_ALERT_FAIL");
        ContextCompat.registerReceiver(getActivity(), alertFailReceiver, alertFailFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        statusUpdateReceiver = new StatusUpdateReceiver();
        IntentFilter statusUpdateFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_STATUS_UPDATE");
        ContextCompat.registerReceiver(getActivity(), statusUpdateReceiver, statusUpdateFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        feedRefreshReceiver = new FeedRefreshReceiver();
        IntentFilter feedRefreshFilter = new IntentFilter("io.zalderel.droid.beacon.ACTIONS_FEED_REFRESH");
        ContextCompat.registerReceiver(getActivity(), feedRefreshReceiver, feedRefreshFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location updates start only with fine location permission; without it
        // checkLocationService fails on permission and no ping is sent.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startRequestLocation();
        }

        // Feed, initials and status are reloaded on every resume, so returning to the screen shows
        // current data.
        fetchFeed();
        showName();
        fetchStatus();
    }

    @Override
    public void onPause() {
        // Stops location updates before pausing; onResume opens a new subscription, so this keeps
        // at most one live.
        unsubscribeLocationListening();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors the registrations made in onStart, one unregister per receiver.
        getActivity().unregisterReceiver(newMessageReceiver);
        getActivity().unregisterReceiver(massNotificationReceiver);
        getActivity().unregisterReceiver(ciSuccessReceiver);
        getActivity().unregisterReceiver(ciFailReceiver);
        getActivity().unregisterReceiver(alertSuccessReceiver);
        getActivity().unregisterReceiver(alertFailReceiver);
        getActivity().unregisterReceiver(statusUpdateReceiver);
        getActivity().unregisterReceiver(feedRefreshReceiver);

        super.onStop();
    }

    @Override
    public void onShowNotification(FeedEntry entry) {
        // Renders the tapped entry into the panel and shows it; hideNotification and
        // isNotificationShown work on the same view.
        if (notificationDetailView != null) {
            notificationDetailView.renderData(entry);
            notificationDetailView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterFeed(query);
        // Returning false leaves SearchView's default handling in place; both submit and every
        // text change refilter.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        filterFeed(query);
        return false;
    }

    /**
     * Matches titles by case-insensitive substring and drops entries whose object is null. An
     * empty query shows the whole feed again. A copy is filtered, as fetchFeed refills the list
     * on the main thread meanwhile.
     */
    private void filterFeed(String query) {
        // toList emits one list even when nothing matches, so the adapter is then given an empty
        // list.
        Observable.from(new ArrayList<>(feedEntries))
                .subscribeOn(Schedulers.io())
                .filter(entry -> Utils.isEmpty(query) || entry.object != null
                        && entry.object.title.toLowerCase().contains(query.toLowerCase())
                )
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(filter -> alertAdapter.setData(filter))
        ;
    }

    /**
     * The swipe spinner is turned off by fetchFeed's finallyDo, after success or error.
     */
    @Override
    public void onRefresh() {
        fetchFeed();
        fetchStatus();
    }

    /**
     * Does the same work as onRefresh for callers outside the swipe gesture.
     */
    public void refresh() {
        fetchFeed();
        fetchStatus();
    }

    public void scrollFeedToTop() {
        // Null until onViewCreated has built the list, so early calls do nothing.
        if (alertLayoutManager != null) {
            alertLayoutManager.scrollToPosition(0);
        }
    }

    public void showProgress() {
        if (progressListener != null) {
            progressListener.showProgress();
        }
    }

    public void hideProgress() {
        if (progressListener != null) {
            progressListener.hideProgress();
        }
    }

    public void startRequestLocation() {
        // onBackpressureDrop discards fixes arriving faster than they are handled; with no
        // observeOn the subscriber runs on the emitting thread. An error is logged and ends the
        // stream until the next onResume subscribes again.
        locationSubscription = getLocationHelper().getLocationUpdates(getContext())
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .subscribe(getLocationSubscriber(),
                        e -> Timber.e(e, "Error getting location updates")
                );
    }

    public void fetchStatus() {
        UserStatusViewModel model = new UserStatusViewModel();
        UserCredentials userCredentials = SharedPreferenceUtils.getUserCredentials(getContext());

        // Without stored credentials nothing is fetched; an error becomes null, which updateStatus
        // ignores, so a failed fetch leaves the status views unchanged.
        if (userCredentials != null) {
            model.fetchLocation(userCredentials.ID, userCredentials.contentKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(e -> null)
                    .subscribe(location -> updateStatus(location))
            ;
        }
    }

    public void showTutorial(View view, String stage) {
        // Both tooltips are hidden first so at most one is visible: stage "0" shows the check-in
        // tooltip, "2" the teammate menu one, any other stage neither. stage must be non-null.
        view.findViewById(R.id.tooltip_check_in).setVisibility(View.GONE);
        view.findViewById(R.id.tooltip_teammate_menu).setVisibility(View.GONE);

        if (stage.equals("0"))
            view.findViewById(R.id.tooltip_check_in).setVisibility(View.VISIBLE);
        else if (stage.equals("2"))
            view.findViewById(R.id.tooltip_teammate_menu).setVisibility(View.VISIBLE);
    }

    public void hideNotification() {
        if (notificationDetailView != null) {
            notificationDetailView.setVisibility(View.GONE);
        }
    }

    public boolean isNotificationShown() {
        return (notificationDetailView != null && notificationDetailView.isShown());
    }

    private void countContacts() {
        EmergencyViewModel emergencyViewModel = new EmergencyViewModel();

        emergencyViewModel.countEmergencyContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(e -> 0L)
                .subscribe(count -> this.totalContacts = count)
        ;
    }

    private void onCheckIn() {
        // ping() runs even when checkIn stops for lack of a network, since it has its own location
        // and rate checks.
        checkIn();
        ping();
    }

    private void fetchFeed() {
        // Uses the stored layer selection and proximity setting; an error maps to null, and a null
        // result leaves the current entries and adapter untouched.
        new AlertsViewModel().getFeedList(
                SharedPreferenceUtils.getSelectedLayerIds(getContext()),
                SharedPreferenceUtils.getProximityFeed(getContext())
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(e -> null)
                .finallyDo(() -> swipeRefresh.setRefreshing(false))
                .subscribe(feedList -> {
                    if (feedList != null) {
                        feedEntries.clear();
                        feedEntries.addAll(feedList);
                        alertAdapter.setData(feedEntries);
                    }
                })
        ;
    }

    private void checkIn() {
        checkIn(true);
    }

    private void checkIn(boolean isToolTip) {
        // Offline, checkNetworkConnections shows a dialog and nothing is sent; otherwise progress
        // stays up until a result receiver hides it. Only the main button path, with true,
        // advances the tutorial.
        if (checkNetworkConnections()) {
            showProgress();
            broadcastCheckIn();

            if (isToolTip) updateTutorial();
        }
    }

    private void alert() {
        // Same network gate and progress handling as checkIn, but sends the alert broadcast and
        // never touches the tutorial.
        if (checkNetworkConnections()) {
            showProgress();
            broadcastAlert();
        }
    }

    private void broadcastCheckIn() {
        // Explicit intent, delivered only to CheckInRequestReceiver, with HIDE_RESULT set; this
        // fragment ends its progress on the ACTIONS_CI_SUCCESS or ACTIONS_CI_FAIL action.
        Intent broadcast = new Intent(getContext(), CheckInRequestReceiver.class);
        broadcast.setAction("io.zalderel.droid.beacon.ACTIONS_CHECK_IN");
        broadcast.putExtra("HIDE_RESULT", true);
        getContext().sendBroadcast(broadcast);
    }

    private void broadcastAlert() {
        // Explicit intent to AlertRequestReceiver with HIDE_RESULT set; ACTIONS_ALERT_SUCCESS and
        // ACTIONS_ALERT_FAIL end the progress.
        Intent broadcast = new Intent(getContext(), AlertRequestReceiver.class);
        broadcast.setAction("io.zalderel.droid.beacon.ACTIONS_ALERT");
        broadcast.putExtra("HIDE_RESULT", true);
        getContext().sendBroadcast(broadcast);
    }

    private void ping() {
        // Sends only with a usable fix, the reporting preference on, no earlier request sent and
        // enough time passed. With a rate of 60, a success at 1000 and now 1030, elapsed is 30 and
        // nothing is sent.
        if (checkLocationService()) {
            long pingRate = getConfiguration().reportRateSeconds;
            long elapsed = Utils.getEpochTimestamp() - pingTimestamp;

            if (elapsed >= pingRate && !pingSent
                    && SharedPreferenceUtils.getEnableReporting(getContext())) {
                // Requires stored credentials, read twice here; the location is built from
                // currentLocation, which checkLocationService has just confirmed is non-null.
                ping(
                        SharedPreferenceUtils.getUserCredentials(getContext()).ID,
                        SharedPreferenceUtils.getUserCredentials(getContext()).contentKey,
                        makeUserLocation()
                );
                pingSent = true;
            }
        }
    }

    private void ping(String userId, String contentKey, UserLocation userLocation) {
        UserStatusViewModel model = new UserStatusViewModel();

        model.ping(userId, contentKey, userLocation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(e -> false)
                .subscribe(pinged -> {
                    // Only success moves pingTimestamp; an error maps to false and shows a dialog,
                    // the ping error if connected and the network error if not.
                    if (pinged) {
                        pingTimestamp = Utils.getEpochTimestamp();
                    } else {
                        int message = Utils.isConnected(getContext())
                                ? R.string.ping_error_dialog_message
                                : R.string.error_network_message
                        ;

                        showAlert(R.string.ping_error_dialog_title, message);
                    }
                });
    }

    private void showName() {
        // Writes to a view in the host activity's layout, not the fragment's own, and expects
        // stored credentials.
        UserCredentials credentials = SharedPreferenceUtils.getUserCredentials(getContext());

        ((TextView)getActivity().findViewById(R.id.status_user_initials))
                .setText(Utils.getNameInitials(credentials.name));
    }

    private void updateStatus(UserLocation location) {
        // The result arrives asynchronously, so the fragment may have been detached; a null
        // location means the fetch failed.
        if (!isAdded() || getActivity() == null || location == null) return;

        int requesting = SharedPreferenceUtils.getCheckInRequested(getContext());
        // Pending means the stored check-in request flag equals CIR_ON.
        boolean pending = requesting == Constants.CIR_ON;

        getActivity().findViewById(R.id.status_user_initials).setBackgroundResource(
                UserLocation.determineUserStatusResource(location.emergency, location.staleOn, pending)
        );

        TextView textView = getActivity().findViewById(R.id.user_status_update_datetime);
        // createdOn is in seconds; casting to long before multiplying by 1000 keeps the
        // milliseconds product in long range, e.g. 1,700,000,000 × 1000 would overflow an int.
        Date date = new Date(((long)location.createdOn) * 1000);
        DateFormat format = new SimpleDateFormat("MMM dd, yyyy,  h:mm a", Locale.getDefault());

        textView.setText(format.format(date));

        TextView ghosting = getActivity().findViewById(R.id.user_status_ghosting_mode);
        // Ghosting text is on only when the value equals GHOST_ON; any other value shows off.
        ghosting.setText(location.ghosted.intValue() == UserLocation.GHOST_ON ? getString(R.string.home_ghosting_on) : getString(R.string.home_ghosting_off));

        // A check-in older than 30 minutes counts as stale
        long elapsed = Utils.getEpochTimestamp() - (long) location.createdOn;
        boolean stale = elapsed >= UserLocation.MAX_IDLE_TIME_IN_SECONDS;
        // Emergency outranks a pending request, which outranks staleness; an emergency status that
        // is also stale still gets the emergency button.
        int button = CHECK_BUTTON_OK;

        if (location.emergency == UserLocation.EMERGENCY_ON)
            button = CHECK_BUTTON_EMERGENCY;
        else if (pending)
            button = CHECK_BUTTON_REQUEST;
        else if (stale)
            button = CHECK_BUTTON_PENDING;


        updateCheckButton(button);
    }

    private void updateCheckButton(int buttonState) {
        // Any value other than EMERGENCY, REQUEST or PENDING falls back to the normal background;
        // text is white in every branch.
        if (buttonState == CHECK_BUTTON_EMERGENCY) {
            checkButton.setBackgroundResource(R.drawable.check_button_emergency_selector);
            checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (buttonState == CHECK_BUTTON_REQUEST || buttonState == CHECK_BUTTON_PENDING) {
            checkButton.setBackgroundResource(R.drawable.pending_button_selector);
            checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            checkButton.setBackgroundResource(R.drawable.check_button_selector);
            checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void showAlert(int title, int message) {
        // Skipped while paused or detached, and any exception from building or showing the dialog
        // is swallowed, so a late receiver callback cannot crash the screen.
        if (paused || !isAdded()) return;

        try {
            makeDialog(getString(title), getString(message),
                    (d, w) -> d.dismiss()
            ).show();
        } catch (Exception e) {
            return;
        }
    }

    private boolean checkNetworkConnections() {
        // Offline shows the no-connection dialog and returns false so callers send nothing.
        if (!Utils.isConnected(getContext())) {
            showAlert(
                    R.string.no_connection_check_in_title,
                    R.string.no_connection_check_in_message
            );
            return false;
        }

        return true;
    }

    private boolean checkLocationService() {
        // Missing permission and disabled location services fail silently; only a missing or
        // null-island fix shows the GPS dialog.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return false;
        }

        if (!Utils.isLocationEnable(getContext())) {
            return false;
        }

        if (currentLocation == null || Utils.isNullIsland(currentLocation)) {
            showAlert(R.string.gps_error_dialog_title, R.string.gps_error_dialog_message);
            return false;
        }

        return true;
    }

    private void showAlertLocationPermission(int title, int message) {
        // Yes goes to settings through the host BaseActivity; no just dismisses; skipped while
        // paused or detached.
        if (paused || !isAdded()) return;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(getString(R.string.services_alert_no), (d, w) -> d.dismiss());
            builder.setPositiveButton(getString(R.string.services_alert_yes), (d, w) -> {
                gotoSettings();
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            return;
        }
    }

    private void showAlertLocationEnable(int title, int message) {
        // Yes opens the system location source settings; no dismisses; failures are swallowed like
        // showAlert.
        if (paused || !isAdded()) return;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(getString(R.string.services_alert_no), (d, w) -> d.dismiss());
            builder.setPositiveButton(getString(R.string.services_alert_yes), (d, w) -> {
                enableLocationServices();
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            return;
        }
    }

    private void gotoSettings() {
        // The context check avoids requireActivity throwing after detach; the host must be a
        // BaseActivity.
        if (getContext() != null) {
            BaseActivity baseActivity = (BaseActivity) requireActivity();
            baseActivity.goToSettings();
        }
    }

    private void enableLocationServices() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private LocationHelper getLocationHelper() {
        // Created once with FOREGROUND settings and reused across resumes.
        if (locationHelper == null) {
            locationHelper = LocationHelper.Factory.create(getContext(), LocationHelper.Settings.FOREGROUND);
        }

        return locationHelper;
    }

    private Action1<Location> getLocationSubscriber() {
        // Each fix replaces currentLocation and then tries ping(), whose checks limit how often
        // anything is sent.
        return location -> {
            currentLocation = location;
            ping();
        };
    }

    private void unsubscribeLocationListening() {
        if (locationSubscription != null) {
            // Nulling the field makes repeated calls harmless.
            locationSubscription.unsubscribe();
            locationSubscription = null;
        }
    }

    private UserLocation makeUserLocation() {
        return makeUserLocation(true);
    }

    private UserLocation makeUserLocation(boolean isExplicitCheckIn) {
        // The no-argument form always passes true, giving "open"; otherwise "cir" when the stored
        // check-in request flag is CIR_ON, else "ci".
        String checkInId = isExplicitCheckIn
                ? "open"
                : (SharedPreferenceUtils.getCheckInRequested(getContext()) == Constants.CIR_ON ? "cir" : "ci")
        ;

        return LocationHelperKt.toUserLocation(currentLocation, getContext(), checkInId, true, false);
    }

    private void updateTutorial() {
        // Asks HomeActivity to advance from stage "0", then rereads the stored stage to redraw the
        // tooltips.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) this.getActivity()).nextTutorialStage("0");
        }

        showTutorial(getView(), TutorialHelper.getTutorialStage(getContext()));
    }

    /**
     * Ends the check-in progress, refetches status so the button colour updates, and confirms with
     * a dialog.
     */
    private class CISuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            fetchStatus();
            showAlert(R.string.check_in_dialog_title, R.string.check_in_dialog_message);
        }
    }

    /**
     * Status is refetched even on failure, so the button still reflects the server state.
     */
    private class CIFailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            fetchStatus();
            showAlert(R.string.check_in_error_dialog_title, R.string.check_in_error_dialog_message);
        }
    }

    /**
     * The success message depends on whether any emergency contacts were counted.
     */
    private class AlertSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            fetchStatus();

            int messageId = totalContacts > 0
                    ? R.string.alerts_dialog_message
                    : R.string.alerts_dialog_message_no_contacts;

            showAlert(R.string.alerts_dialog_title, messageId);
        }
    }

    /**
     * Ends alert progress, refetches status and shows the alert error dialog.
     */
    private class AlertFailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            fetchStatus();
            showAlert(R.string.error_alerts_dialog_title, R.string.error_alerts_dialog_message);
        }
    }

    /**
     * Handles both new-message and mass-notification actions; it refreshes status only, not the
     * feed.
     */
    private class NewMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           fetchStatus();
        }
    }

    /**
     * Refetches status on each status-update broadcast.
     */
    private class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            fetchStatus();
        }
    }

    /**
     * Reloads only the feed; status is left alone.
     */
    private class FeedRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            fetchFeed();
        }
    }
}
