/*
 * Base activity that turns activity resumes and pauses into an app-wide foreground or background
 * state, held in static fields shared by all subclasses. onResume cancels any pending switch and
 * sets FOREGROUND at once. onPause posts a task that sets BACKGROUND only after a delay, so going
 * from one subclass activity to another reports no background when the next resume comes within
 * that delay. changeAppState tells the registered notifier only when the state really changes.
 */
package ru.selrotor.application.visibility;

import android.content.Context;
import android.os.Handler;

import params.Ant;

import ru.selrotor.analytics.SPTrackingActivity;

public class SPAppVisibilityStateCheckerActivity extends SPTrackingActivity {

    private static class Task implements Runnable {

        @Override
        public void run() {

            changeAppState(AppVisibilityState.BACKGROUND);
        }
    }

    public static final int BACKGROUND_TRANSITION_DELAY = 1000;

    private static final String TAG =
            SPAppVisibilityStateCheckerActivity.class.getSimpleName();

    private static SPAppVisibilityStateChangeNotifier sNotifier;

    /**
     * Null until the first onResume, so isForeground is false before then and the first FOREGROUND
     * always counts as a change.
     */
    private static AppVisibilityState sVisibilityState = null;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that initializes
     * this class, and Task runs there.
     */
    private static Handler sHandler = new Handler();

    private static Runnable sTask = null;

    public static AppVisibilityState getState() {
        return sVisibilityState;
    }

    public static boolean isForeground() {

        return sVisibilityState == AppVisibilityState.FOREGROUND;
    }

    public static void setAppStateChangeNotifier(SPAppVisibilityStateChangeNotifier notifier) {
        sNotifier = notifier;
    }

    private static synchronized void changeAppState(AppVisibilityState state) {

        /* Notify only if the state actually changed: */
        boolean stateChanged = sVisibilityState != state;

        sVisibilityState = state;

        Ant.d(TAG, "changeForegroundState(" + state + ")");

        if (stateChanged && null != sNotifier)
            sNotifier.appVisibilityStateChanged(sVisibilityState);
    }

    private static void postSwitchOnBackgroundDelayedTask() {

        sTask = new Task();
        sHandler.postDelayed(sTask, BACKGROUND_TRANSITION_DELAY);
    }

    private static void dismissSwitchOnBackgroundDelayedTaskIfNeed() {

        if (null != sTask) {
            sHandler.removeCallbacks(sTask);
            sTask = null;
        }
    }

    private static synchronized void setForeground() {

        dismissSwitchOnBackgroundDelayedTaskIfNeed();
        changeAppState(AppVisibilityState.FOREGROUND);
        Ant.d(TAG, "setForeground()");
    }

    private static synchronized void setBackgroundDelayed(Context context) {

        dismissSwitchOnBackgroundDelayedTaskIfNeed();
        // Cancelling first leaves only one pending task. For example, a pause at 0 ms followed by
        // a resume at 300 ms cancels it, but with no resume by 1000 ms the state becomes
        // BACKGROUND.
        postSwitchOnBackgroundDelayedTask();
        Ant.d(TAG, "setBackground()");
    }

    @Override
    protected void onResume() {

        Ant.d(TAG, "onResume " + getClass().getSimpleName());
        super.onResume();
        setForeground();
    }

    @Override
    protected void onPause() {

        Ant.d(TAG, "onPause " + getClass().getSimpleName());
        setBackgroundDelayed(this);
        super.onPause();
    }
}
