/*
 * Callback that receives a list of Suggestion search results.
 */
package io.zalderel.droid.beacon.ui.home.status;

import io.zalderel.droid.beacon.entities.Suggestion;

import java.util.List;

public interface SearchResultListener {
    void onResult(List<Suggestion> suggestions);
}
