/*
 * Declares a presenter contract of two no-argument calls, init and finish.
 */
package io.zalderel.droid.beacon.base;

public interface Presenter {

    void init();
    void finish();
}
