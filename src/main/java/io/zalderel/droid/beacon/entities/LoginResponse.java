/*
 * Holds a login reply's user id, error code and message map, and tells whether the error code is
 * one of five known values.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.zalderel.droid.beacon.base.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginResponse {
	@Expose
	@SerializedName(value = "user_id")
	public String userId;

	@Expose
	@SerializedName(value = "err")
	public String error;

	@Expose
	@SerializedName(value = "msg")
	public Map<String, String> message;

	public static final String ERROR_NOT_FOUND = "not_found";
	public static final String ERROR_TOO_MANY = "too_many";
	public static final String ERROR_REQUIRE_ALL = "requires_all";
	public static final String ERROR_MISMATCH = "mismatch";
	public static final String ERROR_UNKNOWN = "unknown";

	public static Set<String> ERROR_TYPES;

	static {
		// Filled once at class load with the five codes above. isError matches against this set.
		ERROR_TYPES = new HashSet<>();
		ERROR_TYPES.add(ERROR_NOT_FOUND);
		ERROR_TYPES.add(ERROR_TOO_MANY);
		ERROR_TYPES.add(ERROR_REQUIRE_ALL);
		ERROR_TYPES.add(ERROR_MISMATCH);
		ERROR_TYPES.add(ERROR_UNKNOWN);
	}

	/**
	 * Exact, case-sensitive match: "mismatch" counts as an error, while "MISMATCH", any unlisted
	 * code, null or an empty string returns false.
	 */
	public boolean isError() {
		return !Utils.isEmpty(error) && ERROR_TYPES.contains(error);
	}
}
