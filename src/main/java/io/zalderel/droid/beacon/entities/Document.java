package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;

/**
 * An item of GET documents: a title and the link it opens or downloads.
 */
public class Document {
    @Expose
    public String name;
    @Expose
    public String link;
}
