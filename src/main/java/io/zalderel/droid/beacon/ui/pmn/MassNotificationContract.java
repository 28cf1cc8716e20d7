/*
 * Links the mass-notification screen to its presenter: the listener runs check-in or alert
 * requests for a user id, key and optional location, and the view gets back an integer result
 * code.
 */
package io.zalderel.droid.beacon.ui.pmn;

import io.zalderel.droid.beacon.base.Logger;
import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.UserLocation;

public class MassNotificationContract {

    interface Listener extends Presenter, Logger {
        void check(String userId, String key, UserLocation location);

        void alert(String userId, String key, UserLocation location);
    }

    interface View {
        void operationResult(int code);
    }
}
