/*
 * Pairs the settings screen with its presenter: the listener starts logout and configuration
 * fetches, and the view receives their results.
 */
package io.zalderel.droid.beacon.ui.settings;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Configuration;

public interface SettingsContract {
    interface View {
        void onLoggedOut();

        void saveConfiguration(Configuration configuration);
    }

    interface Listener extends Presenter {
        void logout();

        void fetchConfiguration(String accountId);
    }
}
