/*
 * Two states of the app: in the foreground or in the background.
 */
package ru.selrotor.application.visibility;

public enum AppVisibilityState {

    FOREGROUND,
    BACKGROUND;
}
