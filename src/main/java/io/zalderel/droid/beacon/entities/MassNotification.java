/*
 * Holds a mass notification's title, message text, creation time, author id and name, account id
 * and notification id, each mapped from its JSON key by Gson.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MassNotification extends Table {
	@Expose
	public String title;
	@Expose
	@SerializedName(value = "custom_message")
	public String content;
	/**
	 * Read from "created_on", the same key that Chat uses for its creationDate.
	 */
	@Expose
	@SerializedName(value = "created_on")
	public double creationDate;
	@Expose
	@SerializedName(value = "created_by")
	public String author;
	@Expose
	@SerializedName(value = "created_by_name")
	public String authorName;
	@Expose
	@SerializedName(value = "account_id")
	public String accountId;
	@Expose
	@SerializedName(value = "id")
	public String massNotificationId;
}
