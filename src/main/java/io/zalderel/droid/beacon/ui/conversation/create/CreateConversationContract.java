/*
 * Declares the two-way contract between the create-conversation screen, which displays teams and
 * users, and its presenter, which the screen asks to fetch them for a given user id.
 */
package io.zalderel.droid.beacon.ui.conversation.create;

import io.zalderel.droid.beacon.base.Presenter;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;

import java.util.List;

public class CreateConversationContract {
    interface View {

        void showTeams(List<Team> teams);

        void showUsers(List<User> users);

        void setActionsListener(Listener listener);
    }

    interface Listener extends Presenter{
        void onFetchTeams(String userId);
    }
}
