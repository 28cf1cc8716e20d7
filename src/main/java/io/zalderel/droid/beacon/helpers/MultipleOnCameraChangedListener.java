/*
 * Lets several listeners share GoogleMap's camera callbacks, each of which takes only one
 * listener: an instance is set as the map's listener and relays each event to every listener added
 * for that event type. Four lists hold the listeners. The add methods append to them, clear
 * empties all four, and each callback walks its list in the order the listeners were added.
 */
package io.zalderel.droid.beacon.helpers;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class MultipleOnCameraChangedListener implements
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveCanceledListener {
    /**
     * Each callback type has its own list, and nothing checks for duplicates, so a listener added
     * twice runs twice per event.
     */
    private List<GoogleMap.OnCameraMoveStartedListener> onCameraMoveStartedListeners = new ArrayList<>();
    private List<GoogleMap.OnCameraMoveListener> onCameraMoveListeners  = new ArrayList<>();
    private List<GoogleMap.OnCameraMoveCanceledListener> onCameraMoveCanceledListeners  = new ArrayList<>();
    private List<GoogleMap.OnCameraIdleListener> onCameraIdleListeners  = new ArrayList<>();

    public void addCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener onCameraMoveStartedListener) {
        onCameraMoveStartedListeners.add(onCameraMoveStartedListener);
    }

    public void addOnCameraMoveListener(GoogleMap.OnCameraMoveListener onCameraMoveListener) {
        onCameraMoveListeners.add(onCameraMoveListener);
    }

    public void addOnCameraMoveCanceledListener(GoogleMap.OnCameraMoveCanceledListener onCameraMoveCanceledListener) {
        onCameraMoveCanceledListeners.add(onCameraMoveCanceledListener);
    }

    public void addOnCameraIdleListener(GoogleMap.OnCameraIdleListener onCameraIdleListener) {
        onCameraIdleListeners.add(onCameraIdleListener);
    }

    /**
     * Empties all four lists at once; any listener still needed afterwards must be added again.
     */
    public void clear(){
        onCameraMoveStartedListeners.clear();
        onCameraMoveListeners.clear();
        onCameraMoveCanceledListeners.clear();
        onCameraIdleListeners.clear();

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Listeners run in insertion order on the caller's thread; adding to this list from inside
        // a listener during the loop makes the iterator throw ConcurrentModificationException.
        for (GoogleMap.OnCameraMoveStartedListener listener : onCameraMoveStartedListeners){
            listener.onCameraMoveStarted(reason);
        }
    }

    @Override
    public void onCameraMove() {
        for (GoogleMap.OnCameraMoveListener listener : onCameraMoveListeners){
            listener.onCameraMove();
        }
    }

    @Override
    public void onCameraMoveCanceled() {
        for (GoogleMap.OnCameraMoveCanceledListener listener : onCameraMoveCanceledListeners){
            listener.onCameraMoveCanceled();
        }
    }

    @Override
    public void onCameraIdle() {
        for (GoogleMap.OnCameraIdleListener listener : onCameraIdleListeners){
            listener.onCameraIdle();
        }
    }
}
