/*
 * Stand-in for firebase-iid's FirebaseInstanceId, whose tokens need Google's servers. It issues a push token made
 * and kept on the device (in the default FirebaseApp's preferences), with only the members the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    public interface InstanceIdResult {
        String getId();

        String getToken();
    }

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID()).apply();
        }
        final String instanceId = id;
        final String token = preferences.getString("token", null);
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() {
                return instanceId;
            }

            public String getToken() {
                return token;
            }
        });
    }
}
