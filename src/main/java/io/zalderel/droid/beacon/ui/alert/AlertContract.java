/*
 * Pairs the alert screen with its presenter. The view shows progress, keeps the contact count and
 * shows a result dialog, and the listener counts contacts and sends the alert with the user's
 * location.
 */
package io.zalderel.droid.beacon.ui.alert;

import io.zalderel.droid.beacon.base.Logger;
import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.base.ProgressView;
import io.zalderel.droid.beacon.entities.UserLocation;

public interface AlertContract {

    interface View extends ProgressView {

        void showResult(int titleId, int description);

        void setCount(long count);

        void setActionsListener(Listener presenter);

        void pingLocationSuccess();

    }

    interface Listener extends Presenter, Logger {

        void sendAlert(String userId, String contentKey, UserLocation location, long countContacts);

        void countContacts();
    }

}
