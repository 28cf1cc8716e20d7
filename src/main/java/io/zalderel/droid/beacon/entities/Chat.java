/*
 * Models a conversation or notification record read from JSON by Gson, plus local fields that
 * carry no @Expose annotation (unread, name, participantId). The participants field is typed
 * Object. getConversationName, removeSelf and getParticipantId act on it only when it is a Map
 * keyed by "user:"-prefixed ids with display names as values. isNotification decides whether
 * dateToCompare uses creationDate or the last message's timestamp.
 */
package io.zalderel.droid.beacon.entities;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.base.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Chat extends Table {
    private static final String TAG = "Chat";
    private static final String USER_PREFIX = "user:";
    @Expose
    @SerializedName(value = "account_id")
    public String accountId;
    @Expose
    @SerializedName(value = "created_by")
    public String author;
    @Expose
    @SerializedName(value = "created_by_name")
    public String authorName;
    @Expose
    @SerializedName(value = "id")
    public String chatId;
    @Expose
    @SerializedName(value = "custom_message")
    public String content;
    @Expose
    @SerializedName(value = "created_on")
    public double creationDate;
    @Expose
    @SerializedName(value = "last_message")
    public Message lastMessage;
    @Expose
    public Message message;
    @Expose
    public List<Message> messages;
    /**
     * Declared as Object, so whatever JSON shape arrives is kept. The methods below use it only
     * when it is a Map and ignore any other shape.
     */
    @Expose
    @SerializedName(value = "participants")
    public Object participants;
    public int unread;
    public String name = "";
    /**
     * getParticipantId returns this only when the participants map does not yield a single "user:"
     * key.
     */
    private String participantId = null;

    /**
     * Joins the display names of everyone but the current user, sorted and separated by ", ". Self
     * is the key USER_PREFIX plus the current user's id. A missing or empty map returns name,
     * which defaults to "". A map that holds only self returns "".
     */
    public String getConversationName() {
        // Looked up on every call, so a change of the stored credentials is seen without
        // rebuilding the Chat.
        String selfId = SharedPreferenceUtils.getUserCredentials(BeaconApp.get()).ID;

        if (participants != null && participants instanceof Map<?, ?>) {
            Map<String, String> participantsMap = (Map<String, String>) participants;
            if (participantsMap.size() > 0) {
                List<String> list = new ArrayList<>();
                for (String user : participantsMap.keySet()) {
                    // Compares whole keys. With self id 42, "user:42" is skipped while "user:7" is
                    // kept.
                    if (!user.equals(USER_PREFIX + selfId)) {
                        // Adds the display name, which is the map value, not the id.
                        list.add(participantsMap.get(user));
                    }
                }
                // Sorting makes the result independent of map order: names "Zoe" and "Ann" give
                // "Ann, Zoe".
                Collections.sort(list);
                return TextUtils.join(", ", list);
            }
        }
        return name;
    }

    /**
     * Mutates the participants map in place. The key is USER_PREFIX plus userId.
     */
    public void removeSelf(String userId) {
        // Does nothing when participants is null or not a map, or when the key is absent.
        if (participants != null && participants instanceof Map<?, ?>) {
            ((Map<?, ?>) participants).remove(USER_PREFIX + userId);
        }
    }

    /**
     * Returns the other party's id for a one-to-one chat. With exactly one key such as "user:7" it
     * returns "7". With zero or several keys, or a key without "user:", it falls back to the value
     * set through setParticipantId, which is null by default.
     */
    public String getParticipantId() {
        if (participants != null && participants instanceof Map<?, ?>) {
            Map<?, ?> participantsMap = (Map<?, ?>) participants;
            if (participantsMap.size() == 1) {
                String participant = Utils.null2Empty(participantsMap.keySet().iterator().next());
                if (participant.contains(USER_PREFIX)) {
                    // replace removes every occurrence of the prefix, not just a leading one, and
                    // contains above accepts the prefix anywhere in the key.
                    return participant.replace(USER_PREFIX, "");
                }
            }
        }
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    /**
     * Decided only by author, the created_by field. No other field is looked at.
     */
    public boolean isNotification() {
        return !Utils.isEmpty(author);
    }

    /**
     * Gives the time used to order items: creationDate for notifications, otherwise
     * lastMessage.timestamp. A non-notification chat must therefore have lastMessage set, or this
     * throws a NullPointerException.
     */
    public double dateToCompare() {
        if (isNotification()) {
            return creationDate;
        } else {
            return lastMessage.timestamp;
        }
    }

    @Override
    public String toString() {
        return Utils.null2String(chatId);
    }
}
