/*
 * Keeps a list of visibility listeners and passes each reported state on to them. addListener
 * skips a listener that is already present by equals, and removeListener drops it.
 * appVisibilityStateChanged forwards to notifyChange, which calls every non-null listener in the
 * order added.
 */
package ru.selrotor.application.visibility;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.ticket.SPLog;

public class SPAppVisibilityStateChangeNotifier {

    public static final String TAG =
            SPAppVisibilityStateChangeNotifier.class.getSimpleName();

    private List<SPAppVisibilityStateChangeListener> listeners;

    public SPAppVisibilityStateChangeNotifier() {

        listeners = new ArrayList<SPAppVisibilityStateChangeListener>();
    }

    public void addListener(SPAppVisibilityStateChangeListener listener) {
        SPLog.d(TAG, "addListener", false);
        // The contains check keeps each listener in the list once, so it is called once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SPAppVisibilityStateChangeListener listener) {
        SPLog.d(TAG, "removeListener", false);
        listeners.remove(listener);
    }

    private void notifyChange(AppVisibilityState state) {

        SPLog.d(TAG, "notifyChange:\n" + state, false);

        for (SPAppVisibilityStateChangeListener listener : listeners) {
            if (null != listener) listener.appStateChanged(state);
        }
    }

    public void appVisibilityStateChanged(AppVisibilityState state) {

        notifyChange(state);
    }
}
