/*
 * Captures one log entry at construction: time, level, message, params, used memory divided by MB
 * and, for levels 80 and up, the current thread's id, name and priority. determinateCML can
 * replace the tag with the caller's class, method and line by walking the throwable's stack.
 * getStackTrace renders the trace lazily and caches it, and toJsonArray emits a fixed nine-element
 * array.
 */
package ru.selrotor.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.selrotor.info.SPMemoryInfo;

/**
 * Класс, хранящий информацию о логе и возвращающий строку для записи в тикет
 */
public class SPLogInfo {
    /**
     * 1048576; a used-memory reading of 52428800 becomes 50.0.
     */
    public static final int MB = 1024 * 1024;
    private static final String LOG_TAG = SPLogInfo.class.getSimpleName();
    private String message = "";
    private String logsParams = "";
    private String className = "";
    private String method = "";
    private int line = 0;
    private int logLevel;
    private boolean forceSend = false;
    private String stackTrace = null;
    private long millis;
    private Throwable throwable;
    private double usedMemory;
    private JsonObject threadInfo;

    /**
     * @param logMessage сам лог
     * @param level      уровень логирования
     * @param ticket     нужно ли отправлять тикет на сервер
     */
    public SPLogInfo(String tag, String logMessage, String logParams, Throwable throwable, int level, boolean ticket) {
        millis = System.currentTimeMillis();
        logLevel = level;
        message = logMessage;
        logsParams = logParams == null ? "" : logParams;
        usedMemory = SPMemoryInfo.getMemoryUsed() / (double) MB;

        initLogo(tag, throwable, level);
        forceSend = ticket;
    }

    private void initLogo(String tag, Throwable throwable, int level) {
        this.throwable = throwable;

        // Below level 80 threadInfo stays null, and toJsonArray puts a JSON null at index 3.
        if (level >= SPLogLevel.ERROR_LEVEL) {
            initThreadInfo();
        }

        // The tag stays as the class name unless determinateCML later finds a caller frame.
        className = tag;
    }

    private void initThreadInfo() {
        final Thread currentThread = Thread.currentThread();

        long id = currentThread.getId();
        String name = currentThread.getName();
        int priority = currentThread.getPriority();

        threadInfo = new JsonObject();
        threadInfo.addProperty("id", id);
        threadInfo.addProperty("nm", name);
        threadInfo.addProperty("p", priority);
    }

    /**
     * Определяет класс, метод и строку первого элемента стека,
     * идущего после классов логики тикетов
     */
    public void determinateCML() {
        if (throwable != null) {
            StackTraceElement[] st = throwable.getStackTrace();

            boolean after = false;

            for (int i = 0; i < st.length; i++) {
                String stackTraceElement = st[i].getClassName();

                if (stackTraceElement != null) {
                    // A frame is taken only after at least one ticket-class frame has been seen.
                    // An application exception logged through x has no such frames, so className
                    // stays the tag and method and line stay empty and 0.
                    if (SPTicketClassesNames.contains(stackTraceElement)) {
                        after = true;
                    } else {
                        if (after) {//если до сих пор то ставим значения
                            className = stackTraceElement;
                            method = st[i].getMethodName();
                            // getLineNumber returns a negative value when the line is unknown, and
                            // that value is stored as is.
                            line = st[i].getLineNumber();

                            break;
                        }
                    }
                }
            }
        }
    }

    public int getLogLevel() {
        return logLevel;
    }

    private void initStackTrace() {
        StringWriter w = new StringWriter();
        PrintWriter p = new PrintWriter(w);
        throwable.printStackTrace(p);

        stackTrace = w.toString();
    }

    /**
     * With no throwable this returns "" and builds nothing; otherwise the text is built on the
     * first call and reused.
     */
    public String getStackTrace() {
        if (throwable == null) {
            return "";
        }
        if (stackTrace == null) {
            initStackTrace();
        }
        return stackTrace;
    }

    /**
     * Order is millis, level, message, thread info, params, class, method, line, memory; readers
     * depend on these positions.
     */
    public JsonArray toJsonArray() {
        final JsonArray jsonArray = new JsonArray();
        jsonArray.add(new JsonPrimitive(millis));
        jsonArray.add(new JsonPrimitive(logLevel));
        jsonArray.add(new JsonPrimitive(message));
        jsonArray.add(threadInfo);
        jsonArray.add(new JsonPrimitive(logsParams));
        jsonArray.add(new JsonPrimitive(className));
        jsonArray.add(new JsonPrimitive(method));
        jsonArray.add(new JsonPrimitive(line));
        // Formats with six decimals in the default locale: 50.0 gives "50.000000", or "50,000000"
        // where a comma is the decimal separator.
        jsonArray.add(new JsonPrimitive(String.format("%.6f", usedMemory)));

        return jsonArray;
    }

    @Override
    public String toString() {
        return toJsonArray().toString();
    }
}
