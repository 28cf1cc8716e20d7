package io.zalderel.droid.beacon.entities;

import io.zalderel.droid.beacon.base.util.Utils;

/**
 * Base of the entities stored in SQLite: id is the local row id, never sent (no @Expose).
 */
public class Table {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String toJson() {
        return Utils.gson().toJson(this);
    }
}
