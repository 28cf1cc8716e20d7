/*
 * Robolectric tests for choosing a team and its effect on the map. The team screen lists the
 * backend's teams sorted by name, with a nameless team first. Tapping a row and pressing Done
 * saves that team through SharedPreferenceUtils, and tapping the saved team again clears the
 * choice. The home map then shows markers only for the chosen team's members. teammatesOnMap reads
 * the private "map" field of MapFragment and the map's "markers" list by reflection. rows reports
 * each row's name and whether its check box is visible.
 */
package io.zalderel.droid.beacon.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.maps.model.Marker;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.map.MapFragment;
import io.zalderel.droid.beacon.ui.team.TeamActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TeamTest extends ChatHarness {

    private static final List<String> TEAMS = Arrays.asList("London Field Team", "Operations");

    /** Each team row as "name" or "name (checked)". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row.findViewById(R.id.team_name))
                    + (row.findViewById(R.id.team_check_box).getVisibility() == View.VISIBLE ? " (checked)" : ""));
        }
        return out;
    }


    /** The names of the teammates the map shows. */
    private static Set<String> teammatesOnMap(HomeActivity home) {
        Set<String> names = new TreeSet<>();
        MapFragment map = (MapFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().get();
        // The map field is null until the map is ready. An empty set is then returned, so
        // waitUntil keeps polling.
        GoogleMap google = ReflectionHelpers.getField(map, "map");
        if (google == null) return names;
        // Only markers tagged with a UserLocation count as teammates, so any other markers are
        // ignored.
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(google, "markers")) if (m.getTag() instanceof UserLocation) names.add(m.getTitle());
        return names;
    }

    @Test
    public void theChosenTeamIsSavedAndTheMapShowsItsTeammates() {
        signIn();
        SharedPreferenceUtils.saveUserAccount(new Account("acc-1", "Northwind Relief"), app);
        // Location permissions are granted before home is launched.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // launch keeps the controller, so the test can pause and resume home around the team
        // screen.
        ActivityController<HomeActivity> home = launch(HomeActivity.class, HomeActivity.getIntent(app, 0));
        waitUntil(() -> teammatesOnMap(home.get()).equals(Set.of("Lena Ortiz", "Priya Shah", "Tom Becker")));

        shadowOf(home.get()).clickMenuItem(R.id.action_team);
        TeamActivity team = next(home.get(), TeamActivity.class);
        home.pause();
        ListView list = team.findViewById(R.id.team_list);
        waitUntil(() -> rows(list).equals(TEAMS));
        // Row 1 is the second team in the sorted list, which has the id t-2.
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(team).clickMenuItem(R.id.action_done);
        assertTrue(team.isFinishing());
        assertEquals("t-2", SharedPreferenceUtils.getTeam(app).teamId);

        // Resuming home makes the map reflect the newly saved team, leaving one teammate.
        home.resume();
        waitUntil(() -> teammatesOnMap(home.get()).equals(Set.of("Lena Ortiz")));
    }

    @Test
    public void aTeamWithoutANameComesFirstAndTheRestBySortedName() {
        signIn();
        // The backend's team list is read by reflection and extended in place. Ids follow its
        // size: with the two existing teams, the nameless team gets t-3 and the named one t-4.
        List<JsonObject> teams = ReflectionHelpers.getField(backend, "teams");
        for (String name : new String[]{null, "Alpha Squad"}) {
            JsonObject team = new JsonObject();
            team.addProperty("id", "t-" + (teams.size() + 1));
            team.addProperty("name", name);
            JsonArray members = new JsonArray();
            members.add("u-100");
            team.add("members", members);
            teams.add(team);
        }
        ListView list = open(TeamActivity.class, new Intent(app, TeamActivity.class)).findViewById(R.id.team_list);
        // The nameless team is shown with an empty name and comes first. The named teams follow in
        // sorted order.
        waitUntil(() -> rows(list).equals(Arrays.asList("", "Alpha Squad", "London Field Team", "Operations")));
    }

    @Test
    public void theSavedTeamIsCheckedAndTappingItAgainClearsTheChoice() {
        signIn();
        ListView first = open(TeamActivity.class, new Intent(app, TeamActivity.class)).findViewById(R.id.team_list);
        waitUntil(() -> rows(first).equals(TEAMS));
        first.getAdapter().getView(0, null, first).performClick();
        // The list's context is the TeamActivity that holds the Done menu item.
        shadowOf((TeamActivity) first.getContext()).clickMenuItem(R.id.action_done);

        TeamActivity again = open(TeamActivity.class, new Intent(app, TeamActivity.class));
        ListView list = again.findViewById(R.id.team_list);
        // Reopening the screen shows the saved team already checked.
        waitUntil(() -> rows(list).equals(Arrays.asList("London Field Team (checked)", "Operations")));
        answered();
        assertEquals("t-1", SharedPreferenceUtils.getTeam(app).teamId);
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(again).clickMenuItem(R.id.action_done);
        // Tapping the checked team and pressing Done clears the choice, so getTeam returns null.
        assertNull(SharedPreferenceUtils.getTeam(app));
    }
}
