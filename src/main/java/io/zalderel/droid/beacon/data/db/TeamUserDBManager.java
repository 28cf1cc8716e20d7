/*
 * Persists teams with their users in SQLite and reads them back; every public call except
 * deleteTeams returns an RxJava Observable whose body opens the database from BeaconApp's helper
 * on each subscription. saveTeam goes through createTeam inside one transaction and writes a teams
 * row, one users row per member and one user_x_team link per member. The readers map cursor rows
 * into Team or User objects and take only id, the string key and name, so teams come back without
 * member lists. deleteTeams runs synchronously and empties all three tables.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.User;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class TeamUserDBManager {

    private static final String TAG = "TeamUserDBManager";

    /**
     * setTransactionSuccessful is reached only after createTeam returns. An exception from any
     * insert, such as a null users list, skips it, and endTransaction in the finally then rolls
     * back every row written so far. The team is emitted before endTransaction commits.
     */
    public Observable<Team> saveTeam(final Team team) {
            return Observable.create(subscriber -> {
                SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
                try {
                    db.beginTransaction();
                    Team t = createTeam(db, team);
                    db.setTransactionSuccessful();
                    subscriber.onNext(t);
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    db.endTransaction();
                    subscriber.onCompleted();
                }
            });
    }

    public Observable<List<Team>> listTeams() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<Team> teams = selectTeams(db);
                subscriber.onNext(teams);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Team> getTeamWithId(final String teamId) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                Team team = selectTeam(db, teamId);
                subscriber.onNext(team);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<User>> listUsers() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<User> users = selectUsers(db);
                subscriber.onNext(users);
            } catch (Exception e) {
                subscriber.onError(e);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Runs on the calling thread and returns false only when a delete throws. The three deletes
     * share no transaction, so a failure partway leaves the earlier tables already emptied.
     */
    public boolean deleteTeams() {
        return deleteAllRows();
    }

    /**
     * CONFLICT_REPLACE makes a row that clashes with a unique constraint replace the old one
     * instead of failing, and the replacement gets a fresh row id. That id, or -1 if the insert
     * fails, is stored on the team and on each user.
     */
    private Team createTeam(SQLiteDatabase db, Team team) {
        List<User> teamUsers = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("team_id", team.teamId);
        values.put("name", team.name);
        long newID = db.insertWithOnConflict("teams", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        team.setId(newID);
        values.clear();
        for (User user : team.users) {
            ContentValues userValues = new ContentValues();
            userValues.put("user_id", user.userId);
            userValues.put("name", user.name);
            long id = db.insertWithOnConflict("users", null, userValues, SQLiteDatabase.CONFLICT_REPLACE);
            // The same ContentValues is reused for the link row, so this clear is needed; without
            // it the user_x_team insert would also carry the name column.
            userValues.clear();
            user.setId(id);
            teamUsers.add(user);
            // The link row pairs the string keys team_id and user_id, not the generated row ids.
            userValues.put("team_id", team.teamId);
            userValues.put("user_id", user.userId);
            db.insertWithOnConflict("user_x_team", null, userValues, SQLiteDatabase.CONFLICT_REPLACE);
            userValues.clear();
        }
        team.users = teamUsers;
        return team;
    }

    private List<Team> selectTeams(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM teams", null);
        List<Team> teams = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            Team team = new Team();
            team.setId(cursor.getLong(cursor.getColumnIndex("id")));
            team.teamId = cursor.getString(cursor.getColumnIndex("team_id"));
            team.name = cursor.getString(cursor.getColumnIndex("name"));
            teams.add(team);
        }
        cursor.close();
        return teams;
    }

    /**
     * teamId is bound as a ? argument, and String.valueOf turns a null teamId into the text null,
     * so only a row whose team_id is that text would match.
     */
    private Team selectTeam(SQLiteDatabase db, String teamId) {
        // When nothing matches, null is returned and getTeamWithId emits null.
        Cursor cursor = db.rawQuery("SELECT * FROM teams WHERE team_id = ? LIMIT 1 ",
                new String[]{String.valueOf(teamId)});
        // LIMIT 1 means at most one row is read even if several share the team_id, and with no
        // ORDER BY which one is not fixed.
        if (cursor != null && cursor.moveToNext()) {
            Team team = new Team();
            team.setId(cursor.getLong(cursor.getColumnIndex("id")));
            team.teamId = cursor.getString(cursor.getColumnIndex("team_id"));
            team.name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            return team;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns every stored user regardless of team; user_x_team is not consulted.
     */
    private List<User> selectUsers(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM users", null);
        List<User> users = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            User user = new User();
            user.setId(cursor.getLong(cursor.getColumnIndex("id")));
            user.userId = cursor.getString(cursor.getColumnIndex("user_id"));
            user.name = cursor.getString(cursor.getColumnIndex("name"));
            users.add(user);
        }
        cursor.close();
        return users;
    }

    private boolean deleteAllRows() {
        SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
        try {
            db.delete("teams", null, null);
            db.delete("users", null, null);
            db.delete("user_x_team", null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
