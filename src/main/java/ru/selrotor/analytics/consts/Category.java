/*
 * String constants naming ten groups, such as control panel, calendar, diary and auth. As
 * interface fields they are implicitly public, static and final.
 */
package ru.selrotor.analytics.consts;

public interface Category {

    String CONTROL_PANEL = "Control panel";
    String CALENDAR = "Calendar";
    String DIARY = "Diary";
    String MENU = "Menu";
    String NOTEPAD = "Notepad";
    String EDIT_EVENT = "Edit event";
    String EDIT_TEXT = "Edit text";
    String VIEW = "View";
    String NOTE_VIEW = "Note view";
    String AUTH = "Auth";

}
