/*
 * Contract for a view that can show and hide a progress indicator.
 */
package io.zalderel.droid.beacon.base;

public interface ProgressView {

    void showProgress();

    void hideProgress();
}
