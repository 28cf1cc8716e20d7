/*
 * Reads and writes the app's persisted settings and cached objects through PreferenceHelper,
 * pairing each getter with a setter over one fixed key. Every call builds a fresh helper from the
 * given Context, so nothing is held between calls and the methods can be called in any order.
 * Objects go through fetchData/saveData with a class for decoding, while flags and counters use
 * typed integer, boolean and long calls with a default for when nothing is stored. A few getters
 * combine values: reporting, for example, also honours the stored configuration.
 */
package io.zalderel.droid.beacon.base.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.Configuration;
import io.zalderel.droid.beacon.entities.Location;
import io.zalderel.droid.beacon.entities.Team;
import io.zalderel.droid.beacon.entities.ToolTip;
import io.zalderel.droid.beacon.entities.UserCredentials;
import io.zalderel.droid.beacon.helpers.PreferenceHelper;

public class SharedPreferenceUtils {

	private static final String TAG = "SharedPreferenceUtils";

	/**
	 * Changing any of these key strings makes previously stored values unreachable, because reads
	 * then fall back to their defaults.
	 */
	private static final String PROXIMITY_FEED = "io.zalderel.droid.beacon.PROXIMITY_FEED";

	private static final String REPORTING = "io.zalderel.droid.beacon.REPORTING";

	private static final String REQUEST_CHECK_IN_PREF_KEY = "io.zalderel.droid.beacon.REQUEST_CHECK_IN";

	private static final String HIGH_PRECISION_LOCATION = "io.zalderel.droid.beacon.HIGH_PRECISION_LOCATION";

	/**
	 * Unlike most keys this one has no package prefix; it must stay exactly as stored.
	 */
	private static final String LAST_PERIODIC_LOCATION_REPORT_TIME_PREF_KEY =
			"last_periodic_location_report_time";

	public static Team getTeam(Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		return helper.fetchData("io.zalderel.droid.beacon.user_team", Team.class);
	}

	/**
	 * Stored as a serialized object via saveData; getTeam decodes it back with Team.class.
	 */
	public static void saveTeam(final Team team, Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		helper.saveData("io.zalderel.droid.beacon.user_team", team);
	}		

	public static UserCredentials getUserCredentials(Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		return helper.fetchData("io.zalderel.droid.beacon.credentials", UserCredentials.class);
	}

	public static void saveUserCredentials(final UserCredentials creds, Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		helper.saveData("io.zalderel.droid.beacon.credentials", creds);
	}

	public static Account getUserAccount(Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		return helper.fetchData("io.zalderel.droid.beacon.account", Account.class);
	}

	public static void saveUserAccount(final Account account, Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		helper.saveData("io.zalderel.droid.beacon.account", account);
	}	

	/**
	 * Never returns null: when fetchData yields null, a default Configuration is built instead,
	 * and it is not saved back.
	 */
	public static Configuration getConfiguration(Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		Configuration configuration =  helper.fetchData("io.zalderel.droid.beacon.configuration", Configuration.class);
		if (configuration == null) {
			configuration = new Configuration();
		}
		return configuration;
	}

	public static void saveConfiguration(final Configuration configuration, Context context) {
		final PreferenceHelper helper = new PreferenceHelper(context);
		helper.saveData("io.zalderel.droid.beacon.configuration", configuration);
	}

	/**
	 * Layer ids are kept as one string whose format is decided by callers.
	 */
	public static String getSelectedLayerIds(Context context) {
		return new PreferenceHelper(context).fetchData("io.zalderel.droid.beacon.selected_map_layers", String.class);
	}

	public static void saveSelectedLayerIds(String layerIds, Context context) {
		new PreferenceHelper(context).saveData("io.zalderel.droid.beacon.selected_map_layers", layerIds);
	}

	/**
	 * Only a stored value of exactly 1 counts as ghosted; 0, the default when unset, or any other
	 * number means not ghosted.
	 */
	public static boolean isGhosted(Context context) {
		return getGhostMode(context) == 1;
	}

	public static int getGhostMode(Context context) {
		return new PreferenceHelper(context).fetchInteger("io.zalderel.droid.beacon.ghost_mode", 0);
	}

	public static void saveGhostMode(int ghostMode, Context context) {
		new PreferenceHelper(context).saveInteger("io.zalderel.droid.beacon.ghost_mode", ghostMode);
	}

	/**
	 * False until acceptTerms runs; nothing here resets it.
	 */
	public static boolean isTermsAccepted(Context context) {
		return new PreferenceHelper(context).fetchBoolean("io.zalderel.droid.beacon.user_terms", false);
	}

	public static void acceptTerms(Context context) {
		new PreferenceHelper(context).saveBoolean("io.zalderel.droid.beacon.user_terms", true);
	}	


	public static String getPushToken(Context context) {
		return new PreferenceHelper(context).fetchData("GCM_TOKEN", String.class);
	}

	public static void savePushToken(String pushToken, Context context) {
		new PreferenceHelper(context).saveData("GCM_TOKEN", pushToken);
	}

	/**
	 * Reporting is on when the stored flag is 1, which is also the default when nothing is stored,
	 * or when the configuration requires reporting. For example, after saveEnableReporting(0) this
	 * still returns true if configuration.reportingRequired is true, so the stored flag cannot
	 * switch it off then.
	 */
	public static boolean getEnableReporting(Context context) {
		PreferenceHelper helper = new PreferenceHelper(context);
		Configuration configuration = getConfiguration(context);
        boolean reportingRequired = configuration != null ? configuration.reportingRequired :
				false;
		return helper.fetchInteger(REPORTING, 1) == 1 || reportingRequired;
	}

	/**
	 * Only 1 reads as on in getEnableReporting; any other value reads as off.
	 */
	public static void saveEnableReporting(int enabled, Context context) {
		new PreferenceHelper(context).saveInteger(REPORTING, enabled);
	}

	public static boolean getProximityFeed(Context context) {
		return new PreferenceHelper(context).fetchBoolean(PROXIMITY_FEED, false);
	}

	public static void saveProximityFeed(boolean val, Context context) {
		new PreferenceHelper(context).saveBoolean(PROXIMITY_FEED, val);
	}

	/**
	 * Stored as an int; 0 when never saved.
	 */
	public static int getCheckInRequested(Context context) {
		return new PreferenceHelper(context).fetchInteger(REQUEST_CHECK_IN_PREF_KEY, 0);
	}

	public static void saveCheckInRequested(int enabled, Context context) {
		new PreferenceHelper(context).saveInteger(REQUEST_CHECK_IN_PREF_KEY, enabled);
	}

	/**
	 * Defaults to -1 so callers can tell a count that was never saved from a saved count of 0.
	 */
	public static long getLocationTickCount(Context context) {
		return new PreferenceHelper(context).fetchLong("io.zalderel.droid.beacon.TICK_COUNT_PREF_KEY", -1);
	}

	public static void saveLocationTickCount(long tickCount, Context context) {
		new PreferenceHelper(context).saveLong("io.zalderel.droid.beacon.TICK_COUNT_PREF_KEY", tickCount);
	}

	public static ToolTip getToolTipStage(Context context) {
		return new PreferenceHelper(context).fetchData("io.zalderel.droid.beacon.TUTORIAL_STAGE", ToolTip.class);
	}

	public static void saveToolTipStage(ToolTip tip, Context context) {
		new PreferenceHelper(context).saveData("io.zalderel.droid.beacon.TUTORIAL_STAGE", tip);
	}

	/**
	 * These shared-contact getters return the string as saved; once saved it is never null,
	 * because the savers store an empty string in place of null.
	 */
	public static String getShareReport(Context context) {
		return (new PreferenceHelper(context)).fetchData("io.zalderel.droid.beacon.SHARED_REPORT", String.class);
	}

	/**
	 * Null content is stored as an empty string via null2Empty, as in the other shared-contact
	 * savers below.
	 */
	public static void saveSharedReport(String content, Context context) {
		(new PreferenceHelper(context)).saveData("io.zalderel.droid.beacon.SHARED_REPORT", Utils.null2Empty(content));
	}
	
	public static String getShareEmail(Context context) {
		return (new PreferenceHelper(context)).fetchData("io.zalderel.droid.beacon.SHARED_EMAIL", String.class);
	}

	public static void saveSharedEmail(String email, Context context) {
		(new PreferenceHelper(context)).saveData("io.zalderel.droid.beacon.SHARED_EMAIL", Utils.null2Empty(email));
	}

	public static String getSharePhone(Context context) {
		return (new PreferenceHelper(context)).fetchData("io.zalderel.droid.beacon.SHARED_PHONE", String.class);
	}

	public static void saveSharedPhone(String phone, Context context) {
		(new PreferenceHelper(context)).saveData("io.zalderel.droid.beacon.SHARED_PHONE", Utils.null2Empty(phone));
	}

	public static String getShareName(Context context) {
		return (new PreferenceHelper(context)).fetchData("io.zalderel.droid.beacon.SHARED_NAME", String.class);
	}

	public static void saveSharedName(String name, Context context) {
		(new PreferenceHelper(context)).saveData("io.zalderel.droid.beacon.SHARED_NAME", Utils.null2Empty(name));
	}

    /**
     * Holds a map position as a Location entity under this key.
     */
    private static final String LOCATION_TO_SHOW_ON_START_PREF_KEY = "location_to_show_on_start";


    /**
     * A null LatLng saves null under the key, clearing the position; otherwise the coordinates are
     * copied into a Location entity for storage.
     */
    public static void setLocationToShowOnStart(final LatLng queryLocation, Context context) {
        Location location = null;
        if (queryLocation != null) {
            location = new Location(queryLocation.latitude, queryLocation.longitude);
        }
        new PreferenceHelper(context).saveData(LOCATION_TO_SHOW_ON_START_PREF_KEY, location);
    }

    /**
     * Reverses setLocationToShowOnStart: null when nothing was stored, otherwise a new LatLng with
     * the saved coordinates.
     */
    public static LatLng getLocationToShowOnStart(final Context context) {
        final Location loc = new PreferenceHelper(context).fetchData(LOCATION_TO_SHOW_ON_START_PREF_KEY, Location.class);
        if (loc != null) {
            return new LatLng(loc.getLatitude(), loc.getLongitude());
        } else {
            return null;
        }
    }

	/**
	 * Stores the value unchanged; its unit is whatever the caller passes.
	 */
	public static void saveLastPeriodicLocationReportTime(Context context, long unixTimestamp) {
		new PreferenceHelper(context).saveLong(LAST_PERIODIC_LOCATION_REPORT_TIME_PREF_KEY, unixTimestamp);
	}

	/**
	 * Returns 0 when no report time has been saved.
	 */
	public static long getLastPeriodicLocationReportTime(Context context) {
		return new PreferenceHelper(context).fetchLong(LAST_PERIODIC_LOCATION_REPORT_TIME_PREF_KEY, 0);
	}

	private static final String NOTIFICATION_WIDGET_ENABLED_PREF_KEY = "notification_widget_enabled";

	/**
	 * Defaults to true, so the widget counts as enabled until it is explicitly disabled.
	 */
	public static boolean isNotificationWidgetEnabled(Context context) {
		return new PreferenceHelper(context).fetchBoolean(NOTIFICATION_WIDGET_ENABLED_PREF_KEY, true);
	}

	public static void setNotificationWidgetEnabled(final boolean enabled, Context context) {
		new PreferenceHelper(context).saveBoolean(NOTIFICATION_WIDGET_ENABLED_PREF_KEY, enabled);
	}

	public static boolean isHighPrecisionLocationEnabled(Context context) {
		return new PreferenceHelper(context).fetchBoolean(HIGH_PRECISION_LOCATION, false);
	}

	public static void setHighPrecisionLocationEnabled(final boolean enabled, Context context) {
		new PreferenceHelper(context).saveBoolean(HIGH_PRECISION_LOCATION, enabled);
	}

	/**
	 * True only when reporting is on (see getEnableReporting) and the high-precision flag is set;
	 * with reporting off, the high-precision flag has no effect here.
	 */
	public static boolean sendLocationUpdatesAsFrequentAsPossible(final Context context) {
		return getEnableReporting(context) && isHighPrecisionLocationEnabled(context);
	}
}
