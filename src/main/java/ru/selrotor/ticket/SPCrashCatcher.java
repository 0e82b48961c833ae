package ru.selrotor.ticket;

import android.content.Context;

import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;

/**
 * Handler of uncaught exceptions: logs the crash, resets the launches count,
 * reports the crash to analytics and passes it on to the previous handler.
 */
public class SPCrashCatcher implements Thread.UncaughtExceptionHandler {
    public static final String TAG = SPCrashCatcher.class.getSimpleName();
    Thread.UncaughtExceptionHandler oldHandler = null;
    private Context ct;

    public SPCrashCatcher(Context ct) {
        this.ct = ct;
        // Captures whatever handler was installed before this one, so it must be constructed
        // before it is set as the default handler.
        this.oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Written on this thread, not queued for the log thread, so the crash ticket is marked
        // before the process ends; not written to LogCat here.
        SPTicketManager.getInstance().addLogSync(new SPLogInfo(TAG, "CRASH INFO:", null, ex, SPLogLevel.CRASH_LEVEL, false));

        // Assumes the context's application is an SPApplication; any other application class
        // throws ClassCastException inside the handler.
        SPApplication application = (SPApplication) ct.getApplicationContext();
        // Resets the launches count to 1 so the next start counts from a fresh launch after the
        // crash.
        application.prefs.setLaunchesCount(1);

        SPEventLogger.logCrashException(ct, ex);

        if (oldHandler != null) {
            // Chained handler runs after local reporting; if it ends the process itself, the exit
            // below is never reached.
            oldHandler.uncaughtException(thread, ex);
        }

        // Ends the process even when no previous handler exists, so a crashed thread never leaves
        // the app running.
        System.exit(0);
    }
}
