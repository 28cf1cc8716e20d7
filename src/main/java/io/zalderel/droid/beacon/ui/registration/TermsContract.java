/*
 * Defines the two sides of the terms-acceptance flow: the presenter's requests and the view's step
 * callbacks, with result codes passed from presenter to view.
 */
package io.zalderel.droid.beacon.ui.registration;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.base.ProgressView;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.UserLocation;

public interface TermsContract {

    /**
     * Step results passed to the view's callbacks, which turn them into a tick or a cross icon.
     */
    int SUCCESS = 1;
    int FAIL = -1;

    interface Listener extends Presenter {
        void accept(String userId, String teamId, String contentKey);
        void pingLocation(UserLocation loc, String userId, String contentKey);
        void fetchLocations(String userId, String contentKey);
    }

    interface View extends ProgressView {
        void saveConfiguration(Configuration configuration);
        void saveAccount(Account account);
        void pingLocation(int isSuccessful);
        void fetchLocations(int isSuccessful);
        void gotoHome(int isSuccessful);
    }
}
