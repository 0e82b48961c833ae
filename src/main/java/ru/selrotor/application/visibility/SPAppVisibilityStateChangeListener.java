/*
 * Callback that receives each app visibility change reported by a notifier.
 */
package ru.selrotor.application.visibility;

public interface SPAppVisibilityStateChangeListener {

    void appStateChanged(AppVisibilityState state);
}
