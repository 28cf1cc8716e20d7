/*
 * Checks Home's feed tab, opened on tab 1. It covers the order of the alert cards, that a report
 * card opens its detail, that the proximity setting plus a refresh adds nearby reports, and that
 * the search box filters by title. Each test first waits until rows() finds four cards, because
 * the feed fills from the backend asynchronously.
 */
package io.zalderel.droid.beacon.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.feed.FeedFragment;
import io.zalderel.droid.beacon.ui.home.map.ReportDetailActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FeedTest extends FeedHarness {

    /**
     * The four card titles the backend serves, in the top-to-bottom order rows() reads them.
     */
    private static final List<String> ALERTS = Arrays.asList("Please check in", "Protest at Parliament Square",
            "Pickpocketing near Leicester Square", "Office closed tomorrow");

    @Test
    public void feedShowsAlertsNewestFirstAndAReportCardOpensItsDetail() {
        HomeActivity home = openHome(1);
        RecyclerView list = home.findViewById(R.id.notifications_list);
        // rows() measures and lays out the list at 1000 by 4000 on every call, so the count
        // reflects what the adapter holds at that moment.
        waitUntil(() -> rows(list).size() == 4);
        assertEquals(ALERTS, rows(list));
        // The card at index 1 is a report, so its type label carries the report type string.
        assertEquals(string(R.string.notification_type_report),
                ((TextView) list.getChildAt(1).findViewById(R.id.notification_type)).getText().toString());

        list.getChildAt(1).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card passes the report's id, "r-2", as the "id" extra.
        assertEquals("r-2", detail.getStringExtra("id"));
    }

    @Test
    public void pullToRefreshWithTheProximitySettingShowsReportsNearMe() {
        HomeActivity home = openHome(1);
        RecyclerView list = home.findViewById(R.id.notifications_list);
        waitUntil(() -> rows(list).size() == 4);

        // The setting alone does not reload the list; onRefresh is called on the FeedFragment
        // found among Home's fragments, as a pull-to-refresh would.
        SharedPreferenceUtils.saveProximityFeed(true, app);
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedFragment).findFirst().get();
        feed.onRefresh();
        // The proximity refresh adds two reports, giving six rows. They are merged into the
        // existing order, not appended at the end.
        waitUntil(() -> rows(list).size() == 6);
        assertEquals(Arrays.asList("Please check in", "Protest at Parliament Square", "Pickpocketing near Leicester Square",
                "Flood warning along the Thames", "Office closed tomorrow", "Flu outbreak in Camden"), rows(list));
    }

    @Test
    public void theSearchBoxOnTheFeedTabFiltersTitles() {
        HomeActivity home = openHome(1);
        RecyclerView list = home.findViewById(R.id.notifications_list);
        waitUntil(() -> rows(list).size() == 4);

        ((SearchView) home.findViewById(R.id.home_search)).setQuery("SQUARE", false);
        // The capitalised query "SQUARE" still matches the two titles that contain "Square", so
        // the filter ignores case; those are rows 1 and 2 of ALERTS.
        waitUntil(() -> rows(list).size() == 2);
        assertEquals(ALERTS.subList(1, 3), rows(list));

        ((SearchView) home.findViewById(R.id.home_search)).setQuery("", false);
        // Clearing the query restores all four cards in their first order.
        waitUntil(() -> rows(list).size() == 4);
        assertEquals(ALERTS, rows(list));
    }
}
