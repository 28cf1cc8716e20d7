/*
 * Represents a contact read from JSON. type defaults to TYPE_EMERGENCY, synced starts at 1, and
 * synced and email carry no @Expose annotation.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.zalderel.droid.beacon.base.util.Utils;

public class Contact extends Table {
    public static final String TYPE_EMERGENCY = "emergency";

    @Expose
    @SerializedName("id")
    public String contactId;
    @Expose
    @SerializedName(value = "owner_account_id")
    public String accountId;
    @Expose
    public String name;
    @Expose
    public String phone;
    @Expose
    @SerializedName(value = "contact_type")
    public String type = TYPE_EMERGENCY;
    public int synced = 1;
    public String email;

    @Override
    public String toString() {
        return "Contact: [" + contactId + "] " + name;
    }

    /**
     * Case-insensitive substring match on name only. A null name or filter never matches, an empty
     * filter matches any non-null name, and "ann" matches "Joanne".
     */
    public boolean contains(String filter) {
        return name != null && filter != null && name.toLowerCase().contains(filter.toLowerCase());
    }

    public boolean isAccountContact() { return !Utils.isEmpty(accountId); }
}
