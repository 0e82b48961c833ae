/*
 * Label strings: an enable/disable pair and five values of the form "By ...", such as by button or
 * by diary.
 */
package ru.selrotor.analytics.consts;

public interface Label {

    String DISABLE = "Disable";
    String ENABLE = "Enable";

    String BY_BUTTON = "By button";
    String BY_DIARY = "By diary";
    String BY_NOTEPAD = "By notepad";
    String BY_WEEKCALENDAR = "By weekcalendar";
    String BY_DAYHEADER = "By day header";
}
