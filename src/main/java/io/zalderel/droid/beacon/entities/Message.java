/*
 * Holds one chat message, filled from JSON by Gson through the @SerializedName keys and passed
 * between Android components as a Parcelable. Identity comes from the server messageId. When there
 * is no server id, it falls back to the row id inherited from Table, and equals and hashCode
 * follow that same rule.
 */
package io.zalderel.droid.beacon.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message extends Table implements Parcelable{

    /**
     * Rebuilds a Message through the private Parcel constructor, which must read the fields in the
     * same order that writeToParcel wrote them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Expose
    @SerializedName("id")
    public String messageId;

    @Expose
    @SerializedName("conversation_id")
    public String chatId;

    @Expose
    @SerializedName("msg")
    public String message;

    @Expose
    @SerializedName("author_id")
    public String authorId;


    @Expose
    @SerializedName("author_name")
    public String authorName;


    @Expose
    @SerializedName("message_ts")
    public double timestamp;


    public Message() {

    }

    @Override
    public String toString(){
        return "ID: " + messageId + ", Text: " + message + ", Author: " + authorName;
    }

    /**
     * Identity is messageId. Two messages that both have a null id (queued, unsent ones) are equal
     * only when their local row ids are, and a null id never equals a non-null one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof Message))
            return false;
        if (messageId == null)
            return ((Message) obj).messageId == null && getId() == ((Message) obj).getId();
        if (((Message) obj).messageId != null)
            return messageId.equals(((Message) obj).messageId);
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with an id hash by messageId and messages without one hash by
        // row id, so equal messages always share a hash.
        return messageId != null ? messageId.hashCode() : Long.hashCode(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is row id, messageId, message, authorId, authorName, timestamp, chatId. The
        // Parcel constructor reads in exactly this order, so reordering either side corrupts every
        // field after the change.
        dest.writeLong(getId());
        dest.writeString(this.messageId);
        dest.writeString(this.message);
        dest.writeString(this.authorId);
        dest.writeString(this.authorName);
        dest.writeDouble(this.timestamp);
        dest.writeString(this.chatId);

    }

    private Message(Parcel in) {
        // Restores the row id first, because writeToParcel wrote it first.
        setId(in.readLong());
        this.messageId = in.readString();
        this.message = in.readString();
        this.authorId = in.readString();
        this.authorName = in.readString();
        this.timestamp = in.readDouble();
        this.chatId = in.readString();
    }
}
