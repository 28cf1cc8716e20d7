/*
 * Lists the users stored in the local database through the team and user manager, without a
 * network request.
 */
package io.zalderel.droid.beacon.domain.team;

import io.zalderel.droid.beacon.data.db.TeamUserDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.User;

import java.util.List;

import rx.Observable;

public class FetchDBUsersUseCase implements UseCase<List<User>> {

    private TeamUserDBManager dbManager = new TeamUserDBManager();

    @Override
    public Observable<List<User>> execute() {

        return dbManager.listUsers();

    }
}
