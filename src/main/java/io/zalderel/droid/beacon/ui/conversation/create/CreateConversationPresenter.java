/*
 * Loads the people that a conversation can be started with and pushes them to the view in stages,
 * so local data shows before the network result arrives. One Rx chain shows locally stored teams,
 * then locally stored users, then teams fetched from the API, and finally reads the stored users
 * again. Each list is sorted by name, ignoring case, and the current user is removed from every
 * user list before it is shown. A failure at any step ends the chain quietly with no further view
 * updates. The constructor registers itself with the view, and finish unregisters it.
 */
package io.zalderel.droid.beacon.ui.conversation.create;

import io.zalderel.droid.beacon.domain.team.FetchAPITeamsUseCase;
import io.zalderel.droid.beacon.domain.team.FetchDBTeamsUseCase;
import io.zalderel.droid.beacon.domain.team.FetchDBUsersUseCase;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class CreateConversationPresenter implements CreateConversationContract.Listener {

    final private static String TAG = "CreateConversationPresenter";

    private CreateConversationContract.View view;


    public CreateConversationPresenter(CreateConversationContract.View view) {
        this.view = view;
        this.view.setActionsListener(this);
    }

    @Override
    public void init() {

    }

    @Override
    public void onFetchTeams(final String userId) {
        final FetchAPITeamsUseCase fetchAPITeamsUseCase = new FetchAPITeamsUseCase();
        final FetchDBTeamsUseCase fetchDBTeamsUseCase = new FetchDBTeamsUseCase();
        final FetchDBUsersUseCase fetchDBUsersUseCase = new FetchDBUsersUseCase();
        final UserComparator userComparator = new UserComparator();
        final TeamComparator teamComparator = new TeamComparator();
        // Each observeOn before a flatMap moves the next step onto the Android main thread, so
        // every showTeams and showUsers call runs there whatever thread the use case emitted on.
        // Collections.sort reorders the use-case lists in place.
        fetchDBTeamsUseCase.execute()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<List<Team>, Observable<List<User>>>() {
                    @Override
                    public Observable<List<User>> call(List<Team> teams) {
                        Collections.sort(teams, teamComparator);
                        view.showTeams(teams);
                        return fetchDBUsersUseCase.execute();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<List<User>, Observable<List<Team>>>() {
                    @Override
                    public Observable<List<Team>> call(List<User> users) {
                        Collections.sort(users, userComparator);
                        view.showUsers(filterSelf(userId, users));
                        return fetchAPITeamsUseCase.execute();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<List<Team>, Observable<List<User>>>() {
                    @Override
                    public Observable<List<User>> call(List<Team> teams) {
                        Collections.sort(teams, teamComparator);
                        view.showTeams(teams);
                        return fetchDBUsersUseCase.execute();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Func1<Throwable, List<User>>() {
                    @Override
                    public List<User> call(Throwable throwable) {
                        return null;
                    }
                })
                .subscribe(new Action1<List<User>>() {
                               @Override
                               public void call(List<User> users) {
                                   // An empty second user list does not replace the users already
                                   // shown.
                                   if(users != null && !users.isEmpty()) {
                                       Collections.sort(users, userComparator);
                                       view.showUsers(filterSelf(userId, users));
                                   }
                               }
                });

    }

    /**
     * Builds a new list without any user whose id equals userId; userId must be non-null because
     * equals is called on it.
     */
    private List<User> filterSelf(final String userId, final List<User> users) {
        List<User> filtered = new ArrayList<>();
        for (User user : users) {
            if (!userId.equals(user.userId)) {
                filtered.add(user);
            }
        }
        return filtered;
    }

    @Override
    public void finish() {
        // Only the view's reference to this presenter is cleared; the running fetch chain is not
        // cancelled and can still call the view.
        view.setActionsListener(null);
    }

    private class UserComparator implements Comparator<User> {

        @Override
        public int compare(User user, User user2) {
            // A null name on either side compares as equal, so such entries do not move relative
            // to their neighbours when sorted.
            return user.name != null && user2.name != null ?
                    user.name.compareToIgnoreCase(user2.name) : 0;
        }
    }

    private class TeamComparator implements Comparator<Team> {

        @Override
        public int compare(Team teamA, Team teamB) {
            return teamA.name != null && teamB.name != null ?
                    teamA.name.compareToIgnoreCase(teamB.name) : 0;
        }
    }

}
