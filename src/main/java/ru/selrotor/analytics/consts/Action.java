/*
 * Holds fixed English strings for user actions, grouped by name prefix: auth, navigation, creating
 * and opening items, event durations, notification offsets, menu and settings. Besides the
 * constants, getActionForTime turns a notification offset in seconds into one of the notification
 * strings by matching digits, and it relies on the order of two private arrays.
 */
package ru.selrotor.analytics.consts;

public class Action {

    public static final String AUTH_REG = "Register";
    public static final String AUTH_ENTER_SYSTEM = "Enter system";
    public static final String AUTH_CHECKBOX = "Save pass";
    public static final String AUTH_OPEN_SITE = "Open site";

    public static final String BACK = "Back";
    public static final String CANCEL = "Cancel";
    public static final String SAVE = "Save";

    public static final String DELETE = "Delete";
    public static final String SWIPE_LEFT = "Swipe left";
    public static final String SWIPE_RIGHT = "Swipe right";
    public static final String DO_NOTES = "Do notes";
    public static final String DO_EVENT = "Do event";

    public static final String CREATE_EVENT = "Create event";
    public static final String CREATE_NOTE = "Create note";
    public static final String CREATE_PHOTO = "Create photo";
    public static final String OPEN_NOTEPAD = "Open notepad";
    public static final String OPEN_DIARY = "Open diary";
    public static final String OPEN_CONTROLPANEL = "Open control panel";
    public static final String OPEN_WEEKCALENDAR = "Open week calendar";
    public static final String OPEN_MONTHCALENDAR = "Open month calendar";

    public static final String CUSTOM = "Custom";
    /**
     * MINS_ and HOUR_ values are the entries of EVENT_DURATIONS, and some repeat NTF_ values:
     * MINS_15 and NTF_15M both hold "15 minutes", so the string alone cannot tell which constant
     * produced it.
     */
    public static final String MINS_15 = "15 minutes";
    public static final String MINS_30 = "30 minutes";
    public static final String MINS_45 = "45 minutes";
    public static final String HOUR_1 ="1 hour";
    public static final String HOUR_1_30 = "1 hour 30 minutes";
    public static final String HOUR_2 = "2 hour";
    public static final String HOUR_3 = "3 hour";
    public static final String HOUR_4 = "4 hour";
    public static final String HOUR_8 = "8 hour";
    public static final String HOUR_24 = "24 hour";

    public static final String ADD_GEO = "Add geo";
    public static final String ADD_PHOTO = "Add photo";
    public static final String ADD_FROM_GALLERY = "Add gallery";
    public static final String OPEN_GALLERY = "Go to Gallery";
    public static final String TIME = "Time";
    public static final String GOTO_CURRENTTIME = "Go to current time";
    public static final String OPEN_ATTACHMENT = "Open attachment";
    public static final String OPEN_EVENT = "Open event";
    public static final String OPEN_NOTE = "Open note";

    public static final String ADD_NOTIFICATION_1 = "Add 1 notification";
    public static final String ADD_NOTIFICATION_2 = "Add 2 notification";

    public static final String NTF_10M = "10 minutes";
    public static final String NTF_15M = "15 minutes";
    public static final String NTF_30M = "30 minutes";
    public static final String NTF_1H = "1 hour";
    public static final String NTF_2H= "2 hours";
    public static final String NTF_4H = "4 hours";
    public static final String NTF_1M = "1 minute";
    public static final String NTF_2M = "2 minutes";
    public static final String NTF_3M = "3 minutes";
    public static final String NTF_5M = "5 minutes";
    public static final String NTF_IN_TIME = "In time";

    public static final String PREV_DAY = "Previous day";
    public static final String NEXT_DAY = "Next day";

    /**
     * Ten entries ordered from shortest to longest, 15 minutes up to 24 hours.
     */
    public static final String[] EVENT_DURATIONS = {
            MINS_15, MINS_30, MINS_45, HOUR_1, HOUR_1_30, HOUR_2, HOUR_3, HOUR_4, HOUR_8, HOUR_24
    };

    /**
     * The order decides getActionForTime's result, because it returns the first entry that
     * contains the minute count as a substring. "In time" holds no digits, so it is reached only
     * through the zero check.
     */
    private static final String[] NOTIFICATION_DURATIONS_MIN = {
            NTF_IN_TIME, NTF_1M, NTF_2M, NTF_3M, NTF_5M, NTF_10M, NTF_15M, NTF_30M
    };
    /**
     * Searched only when the offset is at least one hour.
     */
    private static final String[] NOTIFICATION_DURATIONS_HR = {
            NTF_1H, NTF_2H, NTF_4H
    };

    public static final String SHOW = "Show";
    public static final String FAST_CHOOSE_DAY = "Fast_choose_day";

    /**
     * Menu strings reuse the values of other constants: MENU_OPEN_SETTINGS equals
     * OPEN_CONTROLPANEL and MENU_OPEN_CALENDAR equals OPEN_WEEKCALENDAR, so equals() cannot tell a
     * menu action from the other one.
     */
    public static final String MENU_OPEN_NOTEPAD = "Open notepad";
    public static final String MENU_OPEN_DIARY = "Open diary";
    public static final String MENU_OPEN_SETTINGS = "Open control panel";
    public static final String MENU_OPEN_CALENDAR = "Open week calendar";
    public static final String MENU_CLOSE = "Hide";
    public static final String SEARCH = "Search";
    public static final String MENU_CREATE_NOTE = "Create note";
    public static final String MENU_CREATE_PHOTO = "Create photo";
    public static final String MENU_CREATE_EVENT = "Create event";

    public static final String SETTINGS_WEBCLIENT = "Web.notes.example";
    public static final String SETTINGS_ONLINEHELP = "Online help";
    public static final String SETTINGS_HELP = "Help";


    public static final String SETTINGS_OPEN = "Open";
    public static final String SETTINGS_NOTEPAD = "Notepad settings";
    public static final String SETTINGS_CALENDAR = "Calendar settings";

    /**
     * Maps an offset in seconds to a notification string, or to "" when no entry fits. Seconds are
     * truncated to whole minutes, and to whole hours from 60 minutes on. The decimal count is then
     * searched for as a substring of each entry, in array order.
     */
    public static String getActionForTime(long timeInSeconds) {
        if (timeInSeconds == 0)
            return Action.NTF_IN_TIME;

        // Integer division drops leftover seconds: 330 seconds gives 5, which first appears in "5
        // minutes".
        int temp = (int) (timeInSeconds / 60);
        if (temp < 60) {
            for (String aNOTIFICATION_DURATIONS_MIN : NOTIFICATION_DURATIONS_MIN)
                if (aNOTIFICATION_DURATIONS_MIN.contains("" + temp))
                    return aNOTIFICATION_DURATIONS_MIN;
        } else {
            // Whole hours, truncated: 5400 seconds is 90 minutes, which gives 1 and so "1 hour".
            // 7200 seconds gives 2 and so "2 hours".
            temp = temp / 60;
            for (String aNOTIFICATION_DURATIONS_HR : NOTIFICATION_DURATIONS_HR)
                if (aNOTIFICATION_DURATIONS_HR.contains("" + temp))
                    return aNOTIFICATION_DURATIONS_HR;
        }

        // Reached when no entry holds the digits. For example, 420 seconds gives 7 minutes, and no
        // minute entry contains "7".
        return "";
    }

}
