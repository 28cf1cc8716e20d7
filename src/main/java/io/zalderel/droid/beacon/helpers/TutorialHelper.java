/*
 * Stores and reads the current tutorial step through SharedPreferenceUtils, wrapping the step
 * string in a ToolTip.
 */
package io.zalderel.droid.beacon.helpers;

import android.content.Context;

import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils;
import io.zalderel.droid.beacon.entities.ToolTip;

public class TutorialHelper {

    /**
     * Steps are saved as the strings "0" through "6", with TUTORIAL_FINISH as the last.
     */
    public static final String TUTORIAL_CHECK_IN = "0";
    public static final String TUTORIAL_EMERGENCY = "1";
    public static final String TUTORIAL_TEAMMATE_MENU = "2";
    public static final String TUTORIAL_SIDE_MENU = "3";
    public static final String TUTORIAL_MAP = "4";
    public static final String TUTORIAL_ALERT = "5";
    public static final String TUTORIAL_FINISH = "6";

    public static String getTutorialStage(Context context) {
        ToolTip toolTip = SharedPreferenceUtils.getToolTipStage(context);
        // Returns an empty string when no ToolTip has been saved, which matches none of the stage
        // constants.
        return toolTip != null ? toolTip.stage : "";
    }

    public static void setTutorialStage(String number, Context context) {
        ToolTip toolTip = new ToolTip();
        toolTip.stage = number;
        SharedPreferenceUtils.saveToolTipStage(toolTip, context);
    }
}
