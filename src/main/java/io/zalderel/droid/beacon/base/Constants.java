/*
 * Gathers the app's shared values as static fields: numeric result, request, stage, notification
 * and operation codes, key strings for preferences and actions, log labels and a unit. Each value
 * is a compile-time constant, so Java copies it into every class that reads it, and a changed
 * value takes effect only in classes compiled again. Codes are plain ints with no enum behind
 * them, so nothing stops a value from one group being passed where another group is expected.
 */
package io.zalderel.droid.beacon.base;

public class Constants {

    /**
     * These three form one status scale: positive for success, negative for failure, zero for in
     * progress. They are not Android's Activity result codes, where RESULT_OK is -1 and
     * RESULT_CANCELED is 0, so a value read against the other scale changes meaning.
     */
    public static final int RESULT_OK                        = 1;
    public static final int RESULT_FAIL                      = -1;
    public static final int RESULT_PROCESSING                = 0;

    /**
     * All request codes in this class are distinct, so one result or permission callback can
     * switch on them without two cases clashing. Every one is below 65536, which fits the lower 16
     * bits FragmentActivity allows for request codes.
     */
    public static final int REQUEST_CREATE_CONTACT           = 1001;
    public static final int REQUEST_GEOFENCES                = 2000;
    public static final int REQUEST_HOME_SCREEN              = 4020;
    public static final int REQUEST_SETTINGS_SCREEN          = 4030;

    public static final int REQUEST_ALERT                    = 4000;
    public static final int REQUEST_CHECK_IN                 = 4010;

    public static final int REQUEST_PERMISSION_CONTACT       = 3;
    public static final int REQUEST_SYSTEM_SETTINGS          = 9999;
    public static final int REQUEST_CONTACT                  = 5000;
    public static final int REQUEST_MN_DIALOG                = 3000;
    public static final int REQUEST_SHARE                    = 6000;
    public static final int REQUEST_SHARE_SMS                = 6001;

    /**
     * This is 1, the same number as RESULT_OK and PUSH_NOTIFICATION_MESSAGE; the overlap only
     * matters if codes from different groups meet in one comparison.
     */
    public static final int REQUEST_FOREGROUND_PERMISSION_LOCATION                 = 1;
    public static final int REQUEST_BACKGROUND_PERMISSION_LOCATION                 = 2;
    public static final int REQUEST_PLAY_SERVICES_RESOLUTION = 8;
    public static final int REQUEST_CHECK_SETTINGS           = 9;
    public static final int REQUEST_LAYER_APPLIED            = 11;
    public static final int REQUEST_REPORT_CREATION          = 12;

    /**
     * Code that writes a value under one of these keys and code that reads it back must agree on
     * the exact text.
     */
    public static final String GEOFENCE_NOTES                = "GEOFENCE_NOTES";
    public static final String GEOFENCE_TITLE                = "GEOFENCE_TITLE";
    public static final String GEOFENCE_DIRECTION            = "GEOFENCE_DIRECTION";
    public static final String GEOFENCE_TYPE                 = "GEOFENCE_TYPE";

    public static final String MASS_NOTIFICATION_TITLE       = "MASS_NOTIFICATION_TITLE";
    public static final String MASS_NOTIFICATION_MESSAGE     = "MASS_NOTIFICATION_MESSAGE";
    public static final String MASS_NOTIFICATION_CIR         = "MASS_NOTIFICATION_CIR";
    public static final String MASS_NOTIFICATION_RESULT      = "MASS_NOTIFICATION_RESULT";
    public static final String MASS_NOTIFICATION_OID         = "MASS_NOTIFICATION_OID";
    public static final String HIDE_RESULT                   = "HIDE_RESULT";

    public static final String LOGIN_EMAIL                   = "LOGIN_EMAIL";
    public static final String LOGIN_PHONE                   = "LOGIN_PHONE";
    public static final String HOME_TAB                      = "HOME_TAB";

    public static final String LAYER_APPLIED                 = "LAYER_APPLIED";
    public static final String REPORT_LOCATION_LATITUDE      = "REPORT_LOCATION_LATITUDE";
    public static final String REPORT_LOCATION_LONGITUDE     = "REPORT_LOCATION_LONGITUDE";
    public static final String REPORT_LOCATION_ZOOM          = "REPORT_LOCATION_ZOOM";

    public static final String PLATFORM                      = "mobile";
    public static final String SUB_PLATFORM                  = "android";

    /**
     * Numbered 1, 2, 3 in declaration order, so a numeric test such as stage > STAGE_LOAD_CONFIG
     * relies on keeping that sequence.
     */
    public static final int STAGE_LOAD_CONFIG                = 1;
    public static final int STAGE_READ_LOCATION              = 2;
    public static final int STAGE_PING_LOCATION              = 3;

    /**
     * Every preference key carries the io.zalderel.droid.beacon prefix. A stored value stays
     * reachable only while its key text is unchanged, because a renamed key reads as absent.
     */
    public static final String USER_CREDENTIALS_PREF_KEY     = "io.zalderel.droid.beacon.credentials";
    public static final String USER_ACCOUNT_PREF_KEY         = "io.zalderel.droid.beacon.account";
    public static final String GEOFENCE_PREF_KEY             = "io.zalderel.droid.beacon.GEOFENCE_PREF_KEY";
    public static final String USER_TEAM                     = "io.zalderel.droid.beacon.user_team";
    public static final String USER_MAP_LAYERS               = "io.zalderel.droid.beacon.selected_map_layers";
    public static final String USER_GHOST_MODE               = "io.zalderel.droid.beacon.ghost_mode";
    public static final String TICK_COUNT_PREF_KEY           = "io.zalderel.droid.beacon.TICK_COUNT_PREF_KEY";
    public static final String USER_TERMS_PREF_KEY           = "io.zalderel.droid.beacon.user_terms";
    public static final String CONFIGURATION_PREF_KEY        = "io.zalderel.droid.beacon.configuration";
    public static final String USER_LAST_EMERGENCY           = "io.zalderel.droid.beacon.USER_LAST_EMERGENCY";
    public static final String ENVIRONMENT_PREF_KEY          = "io.zalderel.droid.beacon.ENVIRONMENT_PREF_KEY";
    public static final String TUTORIAL_STAGE                = "io.zalderel.droid.beacon.TUTORIAL_STAGE";

    public static final String SHARED_NAME                   = "io.zalderel.droid.beacon.SHARED_NAME";
    public static final String SHARED_PHONE                  = "io.zalderel.droid.beacon.SHARED_PHONE";
    public static final String SHARED_EMAIL                  = "io.zalderel.droid.beacon.SHARED_EMAIL";
    public static final String SHARED_REPORT                 = "io.zalderel.droid.beacon.SHARED_REPORT";

    public static final String LOCATION_ENABLE               = "LOCATION_ENABLE";

    /**
     * The NOTIFICATION_ constants hold text beginning CONVERSATION_, so the string seen at run
     * time differs from the constant name; all twelve texts in this group are distinct.
     */
    public static final String NOTIFICATION_TAG              = "CONVERSATION_TAG";
    public static final String NOTIFICATION_CONTENT          = "CONVERSATION_CONTENT";
    public static final String NOTIFICATION_DATE             = "CONVERSATION_DATE";
    public static final String NOTIFICATION_AUTHOR           = "CONVERSATION_AUTHOR";
    public static final String NOTIFICATION_AUTHOR_NAME      = "CONVERSATION_AUTHOR_NAME";
    public static final String CONVERSATION_LINK             = "CONVERSATION_LINK";
    public static final String CONVERSATION_CLEAR            = "CONVERSATION_CLEAR";
    public static final String CONVERSATION_ID               = "CONVERSATION_ID";
    public static final String CONVERSATION_HASH             = "CONVERSATION_HASH";
    public static final String CONVERSATION_NAME             = "CONVERSATION_NAME";
    public static final String CONVERSATION_MESSAGE          = "CONVERSATION_MESSAGE";
    public static final String CONVERSATION_NEW_MESSAGE      = "CONVERSATION_NEW_MESSAGE";

    public static final String STOP_HIGH_PRECISION_LOCATION_TRACKING = "io.zalderel.droid.beacon.STOP_HIGH_PRECISION_LOCATION_TRACKING";

    public static final String NETWORK_CONNECTED             = "NETWORK_CONNECTED";

    public static final String CONTACT_DATA                  = "CONTACT_DATA";

    public static final String TOTAL_TEAMMATES               = "TOTAL_TEAMMATES";

    /**
     * The key text here is GCM_TOKEN, and lookups depend on that text, not on the constant name.
     * FCM_TOKEN_DEVICE holds the same text as SUB_PLATFORM but is a separate constant.
     */
    public static final String FCM_TOKEN                    = "GCM_TOKEN";
    public static final String FCM_TOKEN_DEVICE             = "android";

    /**
     * Push notification codes run from 1 to 8 with no gaps or repeats, so a new one needs a number
     * not yet taken in this group.
     */
    public static final int PUSH_NOTIFICATION_MESSAGE                 = 1;
    public static final int PUSH_NOTIFICATION_GHOST                   = 2;
    public static final int PUSH_NOTIFICATION_PACE                    = 3;
    public static final int PUSH_NOTIFICATION_RESULT                  = 4;
    public static final int PUSH_NOTIFICATION_GEOFENCE                = 5;
    public static final int PUSH_NOTIFICATION_CIR                     = 6;
    public static final int PUSH_NOTIFICATION_WIDGET                  = 7;
    public static final int PUSH_NOTIFICATION_FOREGROUND_LOCATION_UPDATES = 8;

    public static final int ACTION_CODE_CHECK_IN             = 20;
    public static final int ACTION_CODE_ALERT                = 21;

    /**
     * On and off are ints rather than booleans: 1 is on and 0 is off for both pairs.
     */
    public static final int CIR_ON                           = 1;
    public static final int CIR_OFF                          = 0;

    public static final int REPORTING_ON                     = 1;
    public static final int REPORTING_OFF                    = 0;

    /**
     * Log labels are lowercase strings; the text of LOG_TYPE_CHATS is messages, not chats.
     */
    public static final String LOG_TYPE_HOME                 = "home";
    public static final String LOG_TYPE_MAPS                 = "maps";
    public static final String LOG_TYPE_CHATS                = "messages";
    public static final String LOG_TYPE_LAYERS               = "layers";
    public static final String LOG_TYPE_LAYER_SELECTED       = "layer-selected";
    public static final String LOG_TYPE_LAYER_DESELECTED     = "layer-deselected";

    public static final String LOG_CLASS_USAGE               = "usage";

    /**
     * Each action string is distinct and carries the full package prefix, which keeps it apart
     * from same-named strings of other apps.
     */
    public static final String ACTIONS_NEW_MESSAGE           = "io.zalderel.droid.beacon.ACTIONS_NEW_MESSAGE";
    public static final String ACTIONS_MASS_NOTIFICATION     = "io.zalderel.droid.beacon.ACTIONS_MASS_NOTIFICATION";
    public static final String ACTIONS_DISABLE_GHOST         = "io.zalderel.droid.beacon.ACTIONS_DISABLE_GHOST";
    public static final String ACTIONS_CHECK_IN              = "io.zalderel.droid.beacon.ACTIONS_CHECK_IN";
    public static final String ACTIONS_ALERT                 = "io.zalderel.droid.beacon.ACTIONS_ALERT";
    public static final String ACTIONS_MESSAGES              = "io.zalderel.droid.beacon.ACTIONS_MESSAGES";
    public static final String ACTIONS_ENTER_GEOFENCE        = "io.zalderel.droid.beacon.ACTIONS_ENTER_GEOFENCE";
    public static final String ACTIONS_CI_SUCCESS            = "io.zalderel.droid.beacon.ACTIONS_CI_SUCCESS";
    public static final String ACTIONS_ALERT_SUCCESS         = "io.zalderel.droid.beacon.ACTIONS_ALERT_SUCCESS";
    public static final String ACTIONS_CI_FAIL               = "io.zalderel.droid.beacon.ACTIONS_CI_FAIL";
    public static final String ACTIONS_ALERT_FAIL            = "io.zalderel.droid.beacon.ACTIONS_ALERT_FAIL";
    public static final String ACTIONS_FEED_REFRESH          = "io.zalderel.droid.beacon.ACTIONS_FEED_REFRESH";
    public static final String ACTIONS_LOCATION_CHANGE       = "io.zalderel.droid.beacon.ACTIONS_LOCATION_CHANGE";
    public static final String ACTIONS_STATUS_UPDATE         = "io.zalderel.droid.beacon.ACTIONS_STATUS_UPDATE";

    public static final int MN_OPERATION_CHECK               = 1;
    public static final int MN_OPERATION_PANIC               = 2;
    public static final int MN_OPERATION_OFFLINE             = 3;
    /**
     * Only a file name; where the file is stored is decided by the code that uses it.
     */
    public static final String LOGS                          = "logs.txt";
    /**
     * When passed to FileProvider.getUriForFile, this text has to match the authority of a
     * provider declared in the manifest, or the call throws IllegalArgumentException.
     */
    public static final String FILE_PROVIDER_AUTHORITY       = "io.zalderel.droid.beacon.fileprovider";

    /**
     * Multiply seconds by this to get milliseconds; for example, 30 seconds times 1000 gives 30000
     * ms.
     */
    public static final int MILLIS_IN_SECONDS                = 1000;
    /**
     * Declared as a float, so it compares with float zoom levels without a cast.
     */
    public static final float MIN_CLUSTER_ZOOM               = 14;
}
