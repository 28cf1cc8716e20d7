/*
 * Lets the user choose who to start a conversation with, from a single list of teams followed by
 * users that the presenter fills in. Tapping a row opens a chat with just that participant, while
 * a long press starts a multi-select action mode whose create action opens a chat with every
 * checked participant. Either way, the conversation id is built as "team:ID" or "user:ID" entries
 * joined with "|", with the current user's own "user:" entry always added last. The chat activity
 * receives that id, a display name and any message passed in through the launching intent, and
 * this screen then finishes. Teams and users are reloaded on every resume and on pull-to-refresh.
 */
package io.zalderel.droid.beacon.ui.conversation.create;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.BaseActivity;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class CreateConversationActivity extends BaseActivity
        implements CreateConversationContract.View,
        SwipeRefreshLayout.OnRefreshListener {

    final private static String TAG = "CreateConversationActivity";

    /**
     * Assigned by the presenter's constructor through setActionsListener; the assignment on the
     * next line in onCreate sets the same object again.
     */
    private CreateConversationContract.Listener presenter;

    private ListView participantsList;
    private SwipeRefreshLayout swipeRefreshParticipants;
    private SelectionAdapter selectionAdapter;
    /**
     * Passed through unchanged to the chat screen as its CONVERSATION_MESSAGE extra; null if the
     * launching intent did not supply one.
     */
    private String message;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_conversation);
        presenter = new CreateConversationPresenter(this);
        setTitle(getString(R.string.create_conversation_title));

        participantsList = findViewById(R.id.selection_options);
        selectionAdapter = new SelectionAdapter();
        participantsList.setAdapter(selectionAdapter);
        participantsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        participantsList.setMultiChoiceModeListener(new SelectionListener());
        participantsList.setOnItemClickListener(new ItemClickListener());

        swipeRefreshParticipants = findViewById(R.id.selection_refresh);
        swipeRefreshParticipants.setOnRefreshListener(this);
        swipeRefreshParticipants.setColorSchemeColors(
                Utils.getAttrColor(this, R.attr.colorPrimary));
        message = getIntent().getStringExtra("CONVERSATION_MESSAGE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing in onResume rather than onCreate reloads the lists every time the screen
        // returns to the foreground.
        refreshOptions();
    }

    /**
     * finish() on the presenter clears this view's presenter reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        presenter.finish();
        super.onDestroy();
    }

    @Override
    public void showTeams(List<Team> teams) {
        selectionAdapter.setTeams(teams);
        selectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void showUsers(List<User> users) {
        selectionAdapter.setUsers(users);
        selectionAdapter.notifyDataSetChanged();
        // Only the user list stops the refresh spinner, since in the presenter's chain users
        // arrive after teams.
        swipeRefreshParticipants.setRefreshing(false);
    }

    @Override
    public void setActionsListener(CreateConversationContract.Listener presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onRefresh() {
        refreshOptions();
    }

    /**
     * Calls finish() after starting the chat, so going back from the chat skips this selection
     * screen.
     */
    private void gotoChat(String conversationId, String conversationName) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("CONVERSATION_HASH", conversationId);
        intent.putExtra("CONVERSATION_MESSAGE", message);
        intent.putExtra("CONVERSATION_NAME", conversationName);
        startActivity(intent);
        finish();
    }


    /**
     * Uses the stored user id so the presenter can drop the current user from the user list.
     */
    private void refreshOptions() {
        String userId = SharedPreferenceUtils.getUserCredentials(this).ID;
        presenter.onFetchTeams(userId);
    }

    private void postChat(final String conversationId, final String conversationName) {
        gotoChat(conversationId, conversationName);
    }

    /**
     * SparseBooleanArray keys are adapter positions in ascending order, and only entries whose
     * value is true count as selected. For example, team T1 at position 0 and user U2 checked give
     * "team:T1|user:U2|user:ME", where ME is the stored user id.
     */
    private String getParticipantsHash() {

        List<String> participants = new ArrayList<>();
        for (int i = 0; i < selectionAdapter.getSelectedIds().size(); i++) {
            if (selectionAdapter.getSelectedIds().valueAt(i)) {
                Object object = selectionAdapter.getItem(selectionAdapter.getSelectedIds().keyAt(i));
                if (object instanceof Team) {
                    Team team = (Team) object;
                    participants.add("team:" + team.teamId);
                } else {
                    User user = (User) object;
                    participants.add("user:" + user.userId);
                }
            }
        }
        String userId = "user:" + SharedPreferenceUtils.getUserCredentials(this).ID;
        participants.add(userId);
        return !participants.isEmpty() ?
                TextUtils.join("|", participants) : "";
    }

    /**
     * Follows the same key order as getParticipantsHash, so names line up with ids but do not
     * include the current user; e.g. "Ops, Alice".
     */
    private String getParticipantsName() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < selectionAdapter.getSelectedIds().size(); i++) {
            if (selectionAdapter.getSelectedIds().valueAt(i)) {
                Object object = selectionAdapter.getItem(selectionAdapter.getSelectedIds().keyAt(i));
                if (object instanceof Team) {
                    names.add(((Team) object).name);
                } else {
                    names.add(((User) object).name);
                }
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Single-tap variant: one participant plus the current user, e.g. "user:U2|user:ME".
     */
    private String getParticipantHash(int position) {
        Object object = selectionAdapter.getItem(position);
        String conversationId = object instanceof Team ?
                "team:" + ((Team) object).teamId :
                "user:" + ((User) object).userId;
        conversationId += "|user:" + SharedPreferenceUtils.getUserCredentials(this).ID;
        return conversationId;
    }

    private String getParticipantName(int position) {
        Object object = selectionAdapter.getItem(position);
        return object instanceof Team ?
                ((Team) object).name :
                ((User) object).name;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String participants = getParticipantHash(position);
            if(!participants.isEmpty()) {
                postChat(participants, getParticipantName(position));
            }
        }
    }

    private class SelectionListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // The ListView has already flipped its own checked state; this mirrors that change
            // into the adapter so the row can draw its selected icon and the hash builders can
            // read it.
            selectionAdapter.toggleSelection(position);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.create) {
                postChat(getParticipantsHash(), getParticipantsName());
                // Ending the action mode triggers onDestroyActionMode, which clears the adapter's
                // selection.
                actionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            selectionAdapter.removeSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.create_conversation_choice_mode, menu);
            mode.setTitle(getString(R.string.create_conversation_title));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }
}
