/*
 * Bundles Log entries with the user and account they belong to, plus platform labels, as exposed
 * fields for Gson.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class File {
	@Expose
	@SerializedName(value = "user_id")
	public String user;
	@Expose
	@SerializedName(value = "account_id")
	public String account;
	@Expose
	public String platform;
	@Expose
	@SerializedName(value = "subplatform")
	public String subPlatform;
	@Expose
	public List<Log> logs = new ArrayList<Log>();

	/**
	 * The empty constructor leaves every field null except logs, which its initializer still sets
	 * to an empty list.
	 */
	public File() {
	}

	/**
	 * Fixes platform to "mobile" and subPlatform to "android". logs starts empty.
	 */
	public File(final String userId, final String accountId) {
		this.user = userId;
		this.account = accountId;
		this.platform = "mobile";
		this.subPlatform = "android";
	}
}
