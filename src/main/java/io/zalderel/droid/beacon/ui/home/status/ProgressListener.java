/*
 * Callback pair for showing and hiding a progress indicator.
 */
package io.zalderel.droid.beacon.ui.home.status;

public interface ProgressListener {
    void showProgress();
    void hideProgress();
}
