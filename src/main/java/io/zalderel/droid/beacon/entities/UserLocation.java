/*
 * Represents one user's reported status: emergency flag, battery level, accuracy, timestamps,
 * ghosting and an encrypted location payload read from JSON. The location is decrypted lazily with
 * a content key and cached in a private field. The static helpers map emergency, staleness and
 * ghosting to drawable resources for status rings and map markers. Equality and hashing use userId
 * alone.
 */
package io.zalderel.droid.beacon.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.helpers.SecurityHelper;

import java.io.StringReader;

public class UserLocation extends Table {

	@Expose
	@SerializedName("user_id")
	public String userId;

	@Expose
	public String name;

	@Expose
	public int emergency;

	@Expose
	@SerializedName("battery_level")
	public double batteryLevel;

	@Expose
	@SerializedName("location_enc")
	public String locationEncrypted;

	@Expose
	public float accuracy;

	@Expose
	@SerializedName("created_on")
	public double createdOn;

	@Expose
	@SerializedName("stale_on")
	public double staleOn;

	@Expose
	public String trigger;

	/**
	 * Boxed, with a default of -1, which matches neither GHOST_OFF nor GHOST_ON.
	 */
	@Expose
	public Integer ghosted = -1;

	public int state;

	private Location location;
	private static final String TAG = "UserLocation";

    /**
     * 1800 seconds is 30 minutes; multiply seconds by SECONDS_TO_MILLIS_RATE to get milliseconds.
     */
    public static final long MAX_IDLE_TIME_IN_SECONDS = 1800;
    public static final long SECONDS_TO_MILLIS_RATE = 1000;

	public Location getLocation() {
		// With no key, no decryption is attempted, so this returns only a location that was cached
		// or set earlier, or else null.
		return getLocation(null);
	}

	public Location getLocation(String contentKey) {

		// Decrypts only when nothing is cached and both the payload and the key are non-empty.
		// Once a value is cached, it is returned even if a different key is passed later.
		if (location == null && locationEncrypted != null && !locationEncrypted.isEmpty() && contentKey != null && !contentKey.isEmpty()) {
			try {
				String decryptedString = SecurityHelper.decrypt(locationEncrypted, contentKey);
		        JsonReader reader = new JsonReader(new StringReader(decryptedString));
		        reader.setLenient(true);
				location = Utils.gson().fromJson(reader, Location.class);
			} catch (Exception e) {
				// On any failure location stays null, so a later call with a key tries to decrypt
				// again.
				e.printStackTrace();
			}
		}
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public static final int GHOST_OFF = 0;
	public static final int GHOST_ON = 1;

	public static final int EMERGENCY_OFF = 0;
	public static final int EMERGENCY_ON = 1;

	public static final int STATUS_SAMPLE = 0;
	public static final int STATUS_SEND = 1;

	public static final String TRIGGER_OPEN = "open";
	public static final String TRIGGER_TIMER = "timer";
	public static final String TRIGGER_PUSH = "push";
	public static final String TRIGGER_CI = "ci";
	public static final String TRIGGER_CIR = "cir";
	public static final String TRIGGER_ALERT = "alert";
	public static final String TRIGGER_PING_REQUEST = "pr";

	public static int determineBackgroundColor(int emergency, double staleOn, boolean ghosted) {
		if (emergency == EMERGENCY_ON) {
			if (ghosted) {
				return R.drawable.red_ring_ghosted;
			} else {
				return R.drawable.red_ring;
			}
		} else if (Utils.getEpochTimestamp() < (long) staleOn) {
			if (ghosted) {
				return R.drawable.green_ring_ghosted;
			} else {
				return R.drawable.green_ring;
			}
		} else {
			if (ghosted) {
				return R.drawable.yellow_ring_ghosted;
			} else {
				return R.drawable.yellow_ring;
			}
		}
	}

	public static int determineUserStatusResource(int emergency, double staleOn, boolean ghosted) {
		if (emergency == EMERGENCY_ON) {
			return R.drawable.red_ring_big;
		} else if (Utils.getEpochTimestamp() < staleOn && !ghosted) {
			return R.drawable.green_ring_big;
		} else {
			return R.drawable.yellow_ring_big;
		}
	}

	/**
	 * ghosted is an int compared with GHOST_ON, so only 1 selects the ghosted icons; -1 or 0
	 * select the normal ones.
	 */
	public static int determineMapMarker(int emergency, double staleOn, int ghosted) {
		if (emergency == EMERGENCY_ON) {
			if (ghosted == GHOST_ON) {
				return R.drawable.ic_emergency_ghosted;
			} else {
				return R.drawable.ic_emergency;
			}
		} else if (Utils.getEpochTimestamp() >= staleOn) {
			if (ghosted == GHOST_ON) {
				return R.drawable.ic_need_checkin_ghosted;
			} else {
				return R.drawable.ic_need_checkin;
			}
		} else {
			if (ghosted == GHOST_ON) {
				return R.drawable.ic_checked_in_ghosted;
			} else {
				return R.drawable.ic_checked_in;
			}
		}
	}

	@Override
	public String toString() {
		return "Id: " + getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof UserLocation)) {
			return false;
		}
		UserLocation other = (UserLocation) obj;
		// When Utils.isEmpty reports either userId as empty, equals returns false, even when an
		// instance is compared with itself.
		if (Utils.isEmpty(this.userId)) {
			return false;
		}
		if (Utils.isEmpty(other.userId)) {
			return false;
		}
		return other.userId.equals(this.userId);
	}

	@Override
	public int hashCode() {
		// A null userId hashes to 0; equal objects always have non-empty, equal userIds and
		// therefore equal hashes.
		return userId != null ? userId.hashCode() : 0;
	}
}
