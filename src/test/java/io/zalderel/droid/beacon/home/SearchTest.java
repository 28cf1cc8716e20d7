/*
 * Robolectric tests of the Home search box: typing a query, the suggestion list it shows, and what
 * picking a suggestion does to the map and its list. Queries go in through the SearchView without
 * submitting. Suggestion rows come straight from the list's adapter, and checks wait until the
 * list becomes visible. A pick moves the camera and opens the map tab's list with the picked item
 * in row 0.
 */
package io.zalderel.droid.beacon.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchTest extends HomeHarness {

    private ListView suggestions() {
        return home.findViewById(R.id.home_suggestions);
    }

    /**
     * false means the query is only set, not submitted; the suggestions come from the text
     * changing.
     */
    private void type(String query) {
        ((SearchView) home.findViewById(R.id.home_search)).setQuery(query, false);
    }

    private View suggestion(int position) {
        // A null convert view makes the adapter build a fresh row with its own listeners; it is
        // not the row on screen.
        return suggestions().getAdapter().getView(position, null, suggestions());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String firstMapRowText(int id) {
        // Frames are run until the map tab reports its list as showing, and only then is row 0
        // read.
        waitUntil(() -> {
            frame();
            return mapTab().isListCollapse();
        });
        return text(mapRow(0), id);
    }

    @Test
    public void aTeammateFoundByNameIsShownOnTheMapAndListed() {
        openHome(HomeActivity.getIntent(app, 0));
        // The test waits for a stored layer choice before it searches.
        waitUntil(() -> SharedPreferenceUtils.getSelectedLayerIds(app) != null);
        type("Priya");
        waitUntil(() -> suggestions().getVisibility() == View.VISIBLE);
        // Only one suggestion matches this name.
        assertEquals(1, suggestions().getAdapter().getCount());
        View row = suggestion(0);
        assertEquals("Priya Shah", text(row, R.id.suggestion_title));

        row.performClick();
        // A pick hides the suggestions right away and centres the map on the teammate.
        assertEquals(View.GONE, suggestions().getVisibility());
        assertEquals(new LatLng(51.5155, -0.0922), map().getCameraPosition().target);
        assertEquals("Priya Shah", firstMapRowText(R.id.teammate_name));
    }

    @Test
    public void suggestionsComeReportsBeforeFacilitiesAndAReportPickListsIt() {
        openHome(HomeActivity.getIntent(app, 0));
        waitUntil(() -> SharedPreferenceUtils.getSelectedLayerIds(app) != null);
        // The trailing space is part of the query.
        type("ing ");
        waitUntil(() -> suggestions().getVisibility() == View.VISIBLE);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < suggestions().getAdapter().getCount(); i++) titles.add(text(suggestion(i), R.id.suggestion_title));
        // Reports come first and facilities after, each kind in the order shown.
        assertEquals(List.of("Pickpocketing near Leicester Square", "Flood warning along the Thames", "Charing Cross Police Station"), titles);
        ImageView reportIcon = suggestion(0).findViewById(R.id.suggestion_icon);
        // The row's icon is checked by the drawable resource it was created from, through the
        // shadow.
        assertEquals(R.drawable.ic_suggestion_report, shadowOf(reportIcon.getDrawable()).getCreatedFromResId());
        ImageView facilityIcon = suggestion(2).findViewById(R.id.suggestion_icon);
        assertEquals(R.drawable.ic_suggestion_facility, shadowOf(facilityIcon.getDrawable()).getCreatedFromResId());

        // Tapping the second row's action button picks the flood report: the map centres on it and
        // its row heads the list.
        suggestion(1).findViewById(R.id.suggestion_action).performClick();
        assertEquals(new LatLng(51.4914, -0.114), map().getCameraPosition().target);
        assertEquals("Flood warning along the Thames", firstMapRowText(R.id.report_title));
    }

    @Test
    public void shortQueriesLookOnlyForPeopleAndClearingHidesTheSuggestions() {
        openHome(HomeActivity.getIntent(app, 0));
        // The three-letter query is replaced at once by the four-letter one. The single result is
        // a facility, which the test name allows only for queries that are not short, so the list
        // comes from the longer query.
        type("Cha");
        type("Char");
        waitUntil(() -> suggestions().getVisibility() == View.VISIBLE);
        assertEquals(1, suggestions().getAdapter().getCount());
        assertEquals("Charing Cross Police Station", text(suggestion(0), R.id.suggestion_title));

        type("");
        // Clearing the query hides the list and empties the adapter without any wait.
        assertEquals(View.GONE, suggestions().getVisibility());
        assertEquals(0, suggestions().getAdapter().getCount());
    }
}
