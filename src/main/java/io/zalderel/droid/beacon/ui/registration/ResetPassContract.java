/*
 * Links the reset-password screen to its presenter: the listener takes the email, and the view
 * shows progress along with success or failure.
 */
package io.zalderel.droid.beacon.ui.registration;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.base.ProgressView;

public interface ResetPassContract {

    interface Listener extends Presenter {
        void reset(String email);
    }

    interface View extends ProgressView {
        void showSuccess();

        void showFail();
    }
}
