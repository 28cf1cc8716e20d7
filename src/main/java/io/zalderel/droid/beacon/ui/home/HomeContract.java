/*
 * Declares what the home presenter offers and what the home view must show. HomePresenter
 * implements Listener and calls the View methods with layer ids, configuration and contact totals;
 * View also extends ProgressView.
 */
package io.zalderel.droid.beacon.ui.home;

import io.zalderel.droid.beacon.base.Logger;
import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.base.ProgressView;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.PushToken;

import java.util.Set;

/**
 * Contract between the home view and its presenter.
 */

public class HomeContract {

    public interface Listener extends Presenter, Logger {
        void pushTokenFetch(PushToken token);

        void fetchLayers();

        void fetchConfiguration(String accountId);

        void countContacts();
    }

    public interface View extends ProgressView {
        void setActionsListener(Listener listener);
        void showAlert(int title, int message);
        /**
         * Receives the set of layer ids collected by HomePresenter.fetchLayers.
         */
        void saveLayers(Set<String> layers);
        void saveConfiguration(Configuration configuration);
        void setTotalContacts(long total);
    }
}
