/*
 * String constants naming screens and pickers: sign-up and sign-in, password and account pages,
 * the notepad, diary and calendars, views, editors, pickers, galleries, camera and browser.
 * Several values differ from their field names; for example, REGISTRATION holds "SignUp" and
 * MULTISELECT holds "Multichoice".
 */
package ru.selrotor.analytics.consts;

public interface ScreenName {
    String REGISTRATION = "SignUp";
    String AUTHORIZATION = "SignIn";
    String RECOVER_PASSWORD = "Forgot pass";
    String CHANGE_PASSWORD = "Change pass";
    String DELETE_ACCOUNT = "Delete account";
    String ONLINE_SUPPORT = "Support";
    String BUGREPORT = "Bug report";

    String NOTEPAD = "Notepad";
    String DIARY = "Diary";
    String CALENDAR_WEEK = "Week calendar";
    String CALENDAR_MONTH = "Month calendar";

    /**
     * Holds the same string as Category.NOTE_VIEW, just as NOTEPAD and DIARY match their Category
     * counterparts.
     */
    String NOTE_VIEW = "Note view";
    String NOTE_EDIT = "Note text edit";
    String PHOTO_VIEW = "Photo view";
    String GEO_VIEW = "Geo view";

    String EVENT_EDIT = "Event edit";
    String GEO_EDIT = "Geo edit";

    String MULTISELECT = "Multichoice";
    String ALARM_PICKER = "Alarm picker";
    String DATE_PICKER = "Date picker";

    String GALLERY_EXTERNAL = "External gallery";
    String CAMERA = "Camera";
    String GALLERY = "Gallery";
    String CUSTOM_BROWSER = "Custom browser";
}
