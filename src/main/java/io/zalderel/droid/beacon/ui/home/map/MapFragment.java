/*
 * Shows teammates' locations and reports, or report clusters, as markers on a Google map, with a
 * bottom-sheet list below it. onViewCreated wires the buttons, asks for the map asynchronously and
 * sets up the sheet and list. Once the map arrives, initMap registers the listeners, picks a
 * starting camera and fetches locations. After that, every camera stop refetches teammates and
 * reports for the visible bounds and replaces the matching markers. Tapping a marker fills the
 * shared list with the matching adapter or zooms into a cluster. Location updates run between
 * onResume and onPause, and a pending search suggestion waits until the next report markers are
 * added.
 */
package io.zalderel.droid.beacon.ui.home.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseFragment;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.BoundBox;
import io.zalderel.droid.beacon.entities.Cluster;
import io.zalderel.droid.beacon.entities.MapObject;
import io.zalderel.droid.beacon.entities.Report;
import io.zalderel.droid.beacon.entities.Reportable;
import io.zalderel.droid.beacon.entities.Suggestion;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.extensions.ContextExt;
import io.zalderel.droid.beacon.helpers.location.LocationHelper;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.conversation.create.CreateConversationActivity;
import io.zalderel.droid.beacon.ui.report.LocationActivity;
import io.zalderel.droid.beacon.ui.share.ShareActivity;
import io.zalderel.droid.beacon.viewmodel.MapViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Acts as the map's camera-idle, click and marker-click listener, and as the single handler for
 * the popup menus that both list adapters open through it.
 */
public class MapFragment extends BaseFragment implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, PopupMenu.OnMenuItemClickListener, LocationAdapter.TeammatePopupListener, ReportAdapter.ReportPopupListener {
    private static final String TAG = "MapFragment";
    /**
     * Selects the location adapter in toggleList and the teammate markers in removeMarkers.
     */
    private static final int LOCATION_LIST = 1;
    /**
     * Selects the report adapter in toggleList, and the report and cluster markers in
     * removeMarkers.
     */
    private static final int REPORT_LIST = 2;
    /**
     * Zoom level used whenever the camera is centered on a single point.
     */
    public final int ZOOM = 15;
    private GoogleMap map;
    private BottomSheetBehavior bottomSheetBehavior;
    private MapViewModel viewModel = new MapViewModel();
    private View myLocationButton;
    private View teamButton;
    /**
     * Camera target saved in onPause and restored by restoreCenter.
     */
    private LatLng lastCenter;
    /**
     * A value of -1 means no camera has been saved yet; restoreCenter moves only when this is zero
     * or more.
     */
    private float lastZoom = -1f;
    /**
     * Teammate markers keyed by userId, so showSuggestion can find a user's marker by the
     * suggestion's result id.
     */
    private Map<String, Marker> locationMarkers = new HashMap();
    /**
     * Report markers keyed by the report's result id, for the same suggestion lookup.
     */
    private Map<String, Marker> reportMarkers = new HashMap();
    /**
     * Cluster markers are tracked apart from reports, but removeReportMarkers clears both sets
     * together.
     */
    private List<Marker> clusters = new ArrayList<>();
    private LocationAdapter locationAdapter = new LocationAdapter();
    private ReportAdapter reportAdapter = new ReportAdapter();

    /**
     * Set when a teammate popup opens, read by onMenuItemClick, then cleared.
     */
    private UserLocation selectedUserData = null;
    /**
     * Set when a report popup opens, read by the share actions, then cleared.
     */
    private Reportable selectedReportData = null;

    /**
     * Held so onPause can stop the location updates that onResume started.
     */
    private Subscription locationSubscription;
    /**
     * Counts the report fetches: only the latest one's answer is shown.
     */
    private int reportsFetch;
    private LocationHelper locationHelper;
    /**
     * A search suggestion waiting for the next batch of report markers, after which showSuggestion
     * opens its marker.
     */
    private Suggestion suggestion;
    /**
     * Latest device location; while it is null, centering on the current location does nothing.
     */
    private Location myCurrentLocation;


    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initButtons();
        startMap();
        bottomSheetConfig();
        initList();

        locationAdapter.setShowPopupListener(this);
        reportAdapter.setShowPopupListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreCenter();

        if (ContextExt.haveFineLocationPermission(getContext())) {
            setMyLocationEnabled(true);
            startRequestLocation();
        }
    }

    /**
     * Returns true whenever a start location is stored, even if the map is still null. The stored
     * value is cleared only after the camera has actually been moved.
     */
    private boolean centerToPendingLocation() {
        LatLng locationToShow = SharedPreferenceUtils.getLocationToShowOnStart(getContext());
        boolean result = locationToShow != null;

        if (map != null && result) {
            centerToLocation(locationToShow);
            SharedPreferenceUtils.setLocationToShowOnStart(null, getContext());
        }
        return result;
    }

    @Override
    public void onPause() {
        unsubscribeLocationListening();
        saveCenter();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This removes the nested SupportMapFragment inflated from XML, so a later onCreateView
        // inflates a fresh one under the same id. commitAllowingStateLoss is used because
        // onDestroyView can run after the state is saved, where commit() would throw. The map goes
        // with it, so startMap asks the fresh one for its map.
        Fragment xmlFragment = getChildFragmentManager().findFragmentById(R.id.map);
        if (xmlFragment != null) {
            getChildFragmentManager().beginTransaction().remove(xmlFragment).commitAllowingStateLoss();
        }
        // Clearing the field makes startMap request the new map, and the null checks elsewhere
        // skip work until it arrives.
        map = null;
    }

    @Override
    public void onCameraIdle() {
        closeList();
        fetchLocations();
        fetchReports();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        closeList();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null) {
            Object data = marker.getTag();

            if (data instanceof Reportable) {
                Reportable reportData = (Reportable) data;

                reportAdapter.moveReportToBeginning(reportData);

                toggleList(REPORT_LIST);

            } else if (data instanceof Cluster) {
                Cluster cluster = (Cluster) data;

                zoomIntoBoundingBox(cluster.getBoundBox());

            } else if (data instanceof UserLocation) {
                UserLocation locationData = (UserLocation) data;

                locationAdapter.moveLocation(locationData);

                toggleList(LOCATION_LIST);
            }
        }
        return true;
    }

    @Override
    public void showTeammatePopup(View button, UserLocation user) {
        selectedUserData = user;

        showPopupMenu(button, R.menu.teammate_more_options);
    }

    @Override
    public void showReportPopup(View button, Reportable report) {
        selectedReportData = report;

        showPopupMenu(button, R.menu.report_more_options);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_location:
                if (selectedUserData != null) {
                    centerToLocation(new LatLng(selectedUserData.getLocation().getLatitude(),
                            selectedUserData.getLocation().getLongitude()));
                }
                break;
            case R.id.action_message:
                openChatView();
                break;
            case R.id.action_share_external:
                gotoShareReport(selectedReportData);
                break;
            case R.id.action_share_internal:
                shareInternal(selectedReportData);
                break;
        }
        selectedUserData = null;
        selectedReportData = null;
        return false;
    }

    /**
     * The suggestion is stored even without a location; it is consumed the next time report
     * markers are added.
     */
    public void suggestionSelected(Suggestion suggestion) {
        if (suggestion != null && suggestion.getSuggestionLocation() != null) {
            // A fetch still on its way is for the view before the move; it would use the
            // suggestion up without its marker, so it is dropped.
            reportsFetch++;
            centerToLocation(new LatLng(suggestion.getSuggestionLocation().getLatitude(),
                    suggestion.getSuggestionLocation().getLongitude()));
        }
        this.suggestion = suggestion;
    }

    /**
     * Needs either fine or coarse location permission; without both it returns silently. It does
     * nothing before the map exists.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            map.setMyLocationEnabled(enabled);
            myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates are read on the io scheduler, and onBackpressureDrop discards updates that arrive
     * faster than they are handled.
     */
    public void startRequestLocation() {
        locationSubscription = getLocationHelper()
                .getLocationUpdates(getContext())
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .subscribe((location) -> setMyCurrentLocation(location),
                        (e) -> Timber.e(e, "Error getting location updates"));
    }

    /**
     * Created lazily with foreground settings on first use and reused on every later resume.
     */
    private LocationHelper getLocationHelper() {
        if (locationHelper == null) {
            locationHelper = LocationHelper.Factory.create(getContext(), LocationHelper.Settings.FOREGROUND);
        }
        return locationHelper;
    }

    private void unsubscribeLocationListening() {
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
            locationSubscription = null;
        }
    }

    /**
     * Stored for centering, and also given to the location adapter.
     */
    private void setMyCurrentLocation(Location location) {
        myCurrentLocation = location;
        if (locationAdapter != null) {
            locationAdapter.setUserLocation(location);
        }
    }

    /**
     * From expanded this collapses to the peek height; from collapsed or hidden it hides the
     * sheet.
     */
    public void closeList() {
        if (isListOpen()) {
            setBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            setBottomSheetState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Clusters are requested when the zoom is below 14: for example, zoom 13.5 asks for clusters
     * and zoom 14 asks for single reports. Layers come from the user's map filters.
     */
    public void fetchReports() {
        Timber.d("Fetch Reports");
        if (map != null && map.getProjection().getVisibleRegion() != null) {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            boolean returnClusters = map.getCameraPosition() != null && map.getCameraPosition().zoom < 14;

            Set<String> layers = MapUtils.getMapFilters(getActivity().getApplicationContext(), getConfiguration());
            Timber.d("Fetch Reports for layers: " + layers);

            // A failed fetch becomes null, and showReports ignores null, so the markers already on
            // screen stay in place. Only the latest fetch is shown: an earlier one that answers
            // later would replace the markers of the newer view.
            int fetch = ++reportsFetch;
            viewModel.fetchReports(bounds.northeast, bounds.southwest, layers, returnClusters)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> null)
                    .subscribe((mapObjects) -> {
                        if (fetch == reportsFetch) showReports(mapObjects);
                    });
        }
    }

    /**
     * Collapsed is the peek height set in bottomSheetConfig.
     */
    public void openList() {
        setBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isListOpen() {
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public boolean isListCollapse() {
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * Only runs while a map exists, so pausing before the map arrives keeps the previously saved
     * camera.
     */
    private void saveCenter() {
        if (map != null && map.getCameraPosition() != null) {
            lastCenter = map.getCameraPosition().target;
            lastZoom = map.getCameraPosition().zoom;
        }
    }

    /**
     * Uses moveCamera, so the view jumps back without animation.
     */
    private void restoreCenter() {
        if (lastZoom >= 0 && lastCenter != null && map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastCenter, lastZoom));
        }
    }

    /**
     * Only the layout manager is set here; toggleList attaches an adapter when a marker is tapped.
     */
    private void initList() {
        RecyclerView list = getView().findViewById(R.id.map_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);
    }

    /**
     * One RecyclerView serves both lists. The adapter is swapped to match the tapped marker's
     * type, then the sheet opens at peek height.
     */
    private void toggleList(int listType) {
        RecyclerView listView = getView().findViewById(R.id.map_list);
        RecyclerView.Adapter adapter = listType == LOCATION_LIST ? locationAdapter : reportAdapter;
        listView.setAdapter(adapter);

        openList();
    }

    /**
     * Hideable must be set for STATE_HIDDEN to be allowed. The sheet starts hidden until a marker
     * is tapped.
     */
    private void bottomSheetConfig() {
        FrameLayout sheet = getView().findViewById(R.id.map_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.map_sneak_peek));
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetListener());
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void setBottomSheetState(int state) {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(state);
        }
    }

    private void initButtons() {
        FloatingActionButton createReportButton = getView().findViewById(R.id.map_create_report);
        createReportButton.setOnClickListener((view) -> gotoCreateReport());

        myLocationButton = getView().findViewById(R.id.map_actions_location_button);
        myLocationButton.setOnClickListener((v) -> centerMapOnCurrentLocation());
        teamButton = getView().findViewById(R.id.map_actions_teammates_button);
        teamButton.setOnClickListener((v) -> centerMapOnMarkers(locationMarkers.values()));
    }

    private class BottomSheetListener extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The offset runs from -1 when hidden to 0 when collapsed, and the map is resized only
            // in that range. With a 200 px peek and an offset of -0.5, 100 px is taken off, so a
            // 1000 px sheet gives a 900 px map. At -1 nothing is taken off; at 0 the whole peek is
            // taken off.
            if (slideOffset <= 0) {
                int mapHeightRemoveDueSlide = (int) (getResources().getDimensionPixelSize(R.dimen.map_sneak_peek) * (slideOffset + 1f));
                int mapNewHeight = bottomSheet.getHeight() - mapHeightRemoveDueSlide;
                changeMapHeight(mapNewHeight);
            }
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // no op
        }
    }

    /**
     * Markers are changed only while the fragment is visible.
     */
    private void showReports(List<MapObject> mapObjectList) {
        Timber.d("showReports " + isVisible() + "; reports: " + mapObjectList);
        if (isVisible() && mapObjectList != null) {
            // removeMarkers goes through runOnUiThread, which runs at once when already on the
            // main thread, and the new markers are added at once too, so a second result that
            // arrives soon after cannot remove the old markers before the first one's are added.
            removeMarkers(REPORT_LIST);

            filterReports(mapObjectList);
            filterClusters(mapObjectList);
        }
    }

    private void filterReports(List<MapObject> mapObjectList) {
        // Observable.from with toList runs synchronously on the calling thread. The markers are
        // therefore on the map before the adapter gets the same list.
        Observable.from(mapObjectList)
                .filter((mapObject) -> mapObject instanceof Reportable)
                .map((r) -> (Reportable) r)
                .toList()
                .subscribe((reports) -> {
                    addReportMarkers(reports);
                    reportAdapter.setData(reports);
                });
    }

    private void filterClusters(List<MapObject> mapObjectList) {
        Observable.from(mapObjectList)
                .filter((mapObject) -> mapObject instanceof Cluster)
                .map((r) -> (Cluster) r)
                .toList()
                .subscribe((clusters) -> {
                    addClusterMarkers(clusters);
                });
    }

    private void addReportMarkers(List<Reportable> reports) {
        // finallyDo runs after every marker has been added, even for an empty list, so
        // showSuggestion can find the suggested report in reportMarkers.
        Observable.from(reports)
                .finallyDo(() -> {
                    showSuggestion();
                })
                .subscribe((report) -> addReportableMarker(report));
    }

    private void addClusterMarkers(List<Cluster> clusters) {
        // Starts a fresh list, so the markers added below are the only tracked clusters.
        this.clusters.clear();
        Observable.from(clusters)
                .subscribe((cluster) -> addClusterMarker(cluster));
    }

    private void addReportableMarker(Reportable reportData) {
        // The tag lets onMarkerClick recognise the report, and the map entry under getResultId
        // lets showSuggestion find it.
        LatLng reportLocation = new LatLng(reportData.getLocation().getLatitude(), reportData.getLocation().getLongitude());
        Marker marker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(reportData.getIcon()))
                .title(reportData.getTitle())
                .snippet(reportData.getDescription()).position(reportLocation));
        marker.setTag(reportData);
        reportMarkers.put(reportData.getResultId(), marker);
    }

    private void addClusterMarker(Cluster clusterData) {
        LatLng clusterLocation = new LatLng(clusterData.getLatitude(), clusterData.getLongitude());
        // The cluster icon is drawn with its count as white text on the cluster's drawable.
        Marker marker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.writeTextOnDrawable(clusterData.getIcon(), String.valueOf(clusterData.getCount()),
                        Color.WHITE, getContext())))
                .position(clusterLocation));
        marker.setTag(clusterData);
        clusters.add(marker);
    }

    /**
     * No map null check is made here; it is only called from initMap and onCameraIdle, both after
     * the map is set. A missing team sends a null teamId, and errors become null, which
     * showUserLocations ignores.
     */
    private void fetchLocations() {
        Timber.d("Fetch Locations");
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        String userId = SharedPreferenceUtils.getUserCredentials(getContext()).ID;
        Team team = SharedPreferenceUtils.getTeam(getContext());
        String teamId = team != null ? team.teamId : null;
        viewModel.fetchTeamLocation(userId, teamId, bounds.northeast, bounds.southwest)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(error -> null)
                .subscribe((locations) -> showUserLocations(locations));
    }

    private void showUserLocations(List<UserLocation> userLocations) {
        Timber.d("showUserLocations " + map + "; locations: " + userLocations);
        // isAdded guards the getContext calls below after the fragment has been detached.
        if (map != null && userLocations != null && isAdded()) {
            // contentKey is passed to each location's getLocation before its marker options are
            // built.
            String contentKey = SharedPreferenceUtils.getUserCredentials(getContext()).contentKey;

            // Old teammate markers are removed first, so each fetch fully replaces the set instead
            // of adding to it.
            removeMarkers(LOCATION_LIST);
            locationAdapter.setData(userLocations);

            for (UserLocation location : userLocations) {
                location.getLocation(contentKey);
                Marker userMarker = map.addMarker(MapUtils.makeLocationMarkerOptions(location, getContext()));
                userMarker.setTag(location);
                // Keyed by userId so a user suggestion can find its marker.
                locationMarkers.put(location.userId, userMarker);
            }
        }
    }

    private void showSuggestion() {
        // Only user, facility and report types open a marker; any other type is dropped. The
        // suggestion is cleared either way, so it is acted on only once.
        if (this.suggestion != null) {
            if ("SUGGESTION_TYPE_USER".equals(suggestion.getSuggestionType())) {
                onMarkerClick(locationMarkers.get(suggestion.getResultId()));
            } else if ("SUGGESTION_TYPE_FACILITY".equals(suggestion.getSuggestionType()) ||
                    "SUGGESTION_TYPE_REPORT".equals(suggestion.getSuggestionType())) {
                onMarkerClick(reportMarkers.get(suggestion.getResultId()));
            }

            this.suggestion = null;
        }
    }

    /**
     * This fragment handles the items of both menus.
     */
    private void showPopupMenu(View button, int menu) {
        PopupMenu popup = new PopupMenu(getContext(), button);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(menu);
        popup.show();
    }

    private void openChatView() {
        // Builds the conversation key from both ids: own id a1 and teammate b2 give
        // "user:a1|user:b2".
        if (selectedUserData != null) {
            String senderHash = "user:" + SharedPreferenceUtils.getUserCredentials(getContext()).ID;
            String receiverHash = "user:" + selectedUserData.userId;
            String conversationHash = senderHash + "|" + receiverHash;

            Intent i = new Intent(getContext(), ConversationActivity.class);
            i.putExtra("CONVERSATION_HASH", conversationHash);
            i.putExtra("CONVERSATION_NAME", selectedUserData.name);
            startActivity(i);
        }
    }

    private void startMap() {
        // The map arrives asynchronously; until the callback runs, every method that checks for a
        // null map skips its work.
        if (map == null) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map));
            mapFragment.getMapAsync((mapAsync) -> {
                map = mapAsync;
                initMap();
            });
        }
    }

    private void initMap() {
        if (map != null) {
            map.setOnMarkerClickListener(this);
            map.setOnMapClickListener(this);
            // The built-in button is turned off because the fragment has its own location button.
            map.getUiSettings().setMyLocationButtonEnabled(false);

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                setMyLocationEnabled(true);
            }
            map.setOnCameraIdleListener(this);
        }
        // The saved camera is applied first, then a pending start location overrides it. Without a
        // pending location, it centers on the device location if one is already known.
        restoreCenter();

        if (!centerToPendingLocation()) {
            centerMapOnCurrentLocation();
        }

        fetchLocations();
    }

    private void removeMarkers(int listType) {
        // Skipped when the activity is gone or finishing, or before the map exists.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (map != null) {
                getActivity().runOnUiThread(() -> {
                    if (listType == REPORT_LIST) {
                        removeReportMarkers();
                    } else if (listType == LOCATION_LIST) {
                        removeLocationMarkers();
                    }
                });
            }
        }
    }

    /**
     * Clusters belong to the report set, so they are removed together with the report markers.
     */
    private void removeReportMarkers() {
        for (Marker marker : reportMarkers.values()) {
            marker.remove();
        }
        for (Marker cluster : clusters) {
            cluster.remove();
        }
        reportMarkers.clear();
        clusters.clear();
    }

    private void removeLocationMarkers() {
        for (Marker marker : locationMarkers.values()) {
            marker.remove();
        }
        locationMarkers.clear();
    }

    /**
     * Replaces the container's layout params with a full width and the given height.
     */
    private void changeMapHeight(int height) {
        if (getView() != null) {
            View mapContainer = getView().findViewById(R.id.map_container);
            mapContainer.setLayoutParams(new CoordinatorLayout.LayoutParams(MATCH_PARENT, height));
        }
    }

    private void zoomIntoBoundingBox(BoundBox boundBox) {
        // LatLngBounds needs the south-west corner first. Zero padding fits the cluster's box
        // exactly to the view.
        if (boundBox != null && map != null && isVisible()) {
            LatLngBounds boundsToZoom = new LatLngBounds(
                    new LatLng(boundBox.sw.getLatitude(), boundBox.sw.getLongitude()),
                    new LatLng(boundBox.ne.getLatitude(), boundBox.ne.getLongitude()));
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsToZoom, 0));
        }
    }

    private void centerMapOnMarkers(Collection<Marker> markers) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // An empty collection does nothing, since building bounds with no points throws. The
        // padding comes from a dimension resource.
        if (markers.size() > 0) {
            for (Marker marker : markers) {
                boundsBuilder.include(marker.getPosition());
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) getResources().getDimension(R.dimen.side_margin_medium_high));
            map.animateCamera(cameraUpdate);
        }
    }

    private void centerMapOnCurrentLocation() {
        // Nothing happens until the first location update has arrived.
        if (myCurrentLocation != null) {
            LatLng currentLocation = new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, ZOOM));
        }
    }

    private void centerToLocation(LatLng location) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
        }
    }

    private void gotoCreateReport() {
        Intent intent = new Intent(getActivity(), LocationActivity.class);
        // The new report screen starts from the current camera target and zoom.
        LatLng target = map.getCameraPosition().target;
        intent.putExtra("REPORT_LOCATION_LATITUDE", target.latitude);
        intent.putExtra("REPORT_LOCATION_LONGITUDE", target.longitude);
        intent.putExtra("REPORT_LOCATION_ZOOM", map.getCameraPosition().zoom);
        startActivity(intent);
    }

    private void gotoShareReport(Reportable report) {
        Intent shareIntent = ShareActivity.getIntent(getActivity(), report.getId(), report.getTitle(), report.getCreatedOn());
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Started through the activity, so the REQUEST_SHARE result goes to the activity
            // rather than to this fragment.
            getActivity().startActivityForResult(shareIntent, Constants.REQUEST_SHARE);
        }
    }

    private void shareInternal(Reportable reportData) {
        // Only Report instances can be shared internally, and an empty link opens nothing.
        if (reportData instanceof Report) {
            Report report = (Report) reportData;
            String internalLink = Utils.getLinkForSharing(report);
            if (!Utils.isEmpty(internalLink)) {
                Intent i = new Intent(getActivity(), CreateConversationActivity.class);
                i.putExtra("CONVERSATION_MESSAGE", getString(R.string.report_share_internal_text, internalLink, reportData.getTitle()));
                startActivity(i);
            }
        }
    }

}
