/*
 * Each level method forwards to log with a fixed level, no params string and the ticket flag
 * false. log then adds a throwable for levels 80 and up so a call stack is always recorded, echoes
 * to LogCat when show is true, and hands an SPLogInfo to the ticket manager's asynchronous path.
 * showInLogCat maps the numeric levels to Android log priorities.
 */
package ru.selrotor.ticket;

import android.util.Log;

/**
 * Set of methods for logging events.
 * Every message is passed to the ticket manager and optionally shown in LogCat.
 *
 * Use logging levels:
 * 0 - debug
 * 10 - log
 * 20 - inform
 * 25 - profile time
 * 30 - profile
 * 80 - error
 * 90 - exception
 * 100 - crash
 */
public abstract class SPLog {
    private static final String TAG = SPLog.class.getSimpleName();

    /**
     * For setting logs suspended in code
     *
     * @param tag      - TAG for LogCat
     * @param logMessage - message for LogCat
     */
    public static void d(String tag, String logMessage, Throwable throwable, boolean show) {
        log(tag, logMessage, null, throwable, SPLogLevel.DEBUG_LEVEL, show, false);
    }

    /**
     * Overloads without a throwable pass null; at the debug, log and inform levels (below 80) log
     * leaves it null.
     */
    public static void d(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.DEBUG_LEVEL, show, false);
    }

    public static void l(String tag, String logMessage, Throwable throwable, boolean show) {
        log(tag, logMessage, null, throwable, SPLogLevel.LOG_LEVEL, show, false);
    }

    public static void l(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.LOG_LEVEL, show, false);
    }

    public static void i(String tag, String logMessage, Throwable throwable, boolean show) {
        log(tag, logMessage, null, throwable, SPLogLevel.INFORM_LEVEL, show, false);
    }

    public static void i(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.INFORM_LEVEL, show, false);
    }

    /**
     * The profiling levels 25 and 30 have no throwable overload, so their entries never carry a
     * stack.
     */
    public static void t(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.PROFILE_TIME_LEVEL, show, false);
    }

    public static void p(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.PROFILE_LEVEL, show, false);
    }

    /**
     * Level 80 makes log create a Throwable here, so even a plain error message records the
     * caller's stack.
     */
    public static void e(String tag, String logMessage, boolean show) {
        log(tag, logMessage, null, null, SPLogLevel.ERROR_LEVEL, show, false);
    }

    public static void x(String tag, String logMessage, Throwable throwable, boolean show) {
        log(tag, logMessage, null, throwable, SPLogLevel.EXCEPTION_LEVEL, show, false);
    }

    /**
     * Goes through the asynchronous queue like every other level, unlike SPCrashCatcher, which
     * writes its crash entry synchronously.
     */
    public static void crash(String tag, String logMessage, Throwable throwable, boolean show) {
        log(tag, logMessage, null, throwable, SPLogLevel.CRASH_LEVEL, show, false);
    }

    public static void bugReport(String tag, String logMessage, boolean show) throws Throwable {
    }

    /**
     * Создание лога
     *
     * @param logMessage сам лог
     * @param level     уровень логирования
     * @param ticket    нужно ли отправлять тикет на сервер
     */
    public static void log(String tag, String logMessage, String logsParams, Throwable throwable, int level, boolean show, boolean ticket) {
        // A new Throwable captures this thread's stack at this point; its top frames are SPLog.log
        // and the level method, both in SPTicketClassesNames, so SPLogInfo.determinateCML skips
        // them and lands on the caller. Example: e("Tag", "x", false) has level 80, gets a
        // throwable, and the caller's class, method and line can replace "Tag".
        if (throwable == null && level >= SPLogLevel.ERROR_LEVEL) {
            throwable = new Throwable();
        }

        //Вывод в logcat, если требуется
        if (show) {
            // LogCat output happens on the calling thread before queuing and already includes the
            // synthesized throwable for levels 80 and up.
            showInLogCat(tag, logMessage, throwable, level);
        }

        // Built on the caller's thread, so the timestamp, memory reading and thread info describe
        // the caller rather than the background log thread.
        final SPLogInfo logInfo = new SPLogInfo(tag, logMessage, logsParams, throwable, level, ticket);

        // Before the ticket manager instance exists, the entry is dropped; only the LogCat output
        // above survives.
        if (SPTicketManager.getInstance() != null) {
            SPTicketManager.getInstance().addLogAsync(logInfo);
        }
    }

    /**
     * Логирование в logcat
     *
     * @param tag        таг
     * @param message    сообщение
     * @param throwable  наличие исключения
     * @param logLevel   уровень логирования
     */
    static void showInLogCat(String tag, String message, Throwable throwable, int logLevel) {
        // Cases 100, 90 and 80 go to error, 30 and 25 to verbose, and 20 and 10 to info; all other
        // values fall to default.
        switch (logLevel) {
            case 100: {
                if (throwable == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, throwable);
                }
                break;
            }
            case 90: {
                if (throwable == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, throwable);
                }
                break;
            }
            case 80: {
                if (throwable == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, throwable);
                }
                break;
            }
            case 30: {
                if (throwable == null) {
                    Log.v(tag, message);
                }else {
                    Log.v(tag, message, throwable);
                }
                break;
            }
            case 25: {
                if (throwable == null) {
                    Log.v(tag, message);
                }else {
                    Log.v(tag, message, throwable);
                }
                break;
            }
            case 20: {
                if (throwable == null) {
                    Log.i(tag, message);
                } else {
                    Log.i(tag, message, throwable);
                }
                break;
            }
            case 10: {
                if (throwable == null) {
                    Log.i(tag, message);
                } else {
                    Log.i(tag, message, throwable);
                }
                break;
            }
            // Covers level 0 and any unlisted value, including BUG_REPORT_LEVEL 85, which is
            // therefore written as debug.
            default: {
                if (throwable == null) {
                    Log.d(tag, message);
                } else {
                    Log.d(tag, message, throwable);
                }
            }
        }
    }
}
