/*
 * Runs a background polling loop that pulls the server's event queue for the current user, applies
 * it locally through SPQueueHolder and chooses how long to wait before the next request. Each pass
 * in oneIteration fills the task queues first. It then either fetches the queue, with getQueue
 * building the URL and requestQueue downloading and parsing the body, or re-authenticates after a
 * 401 or 403. The shared status, delay and deltaTS values carry results from one pass to the next,
 * and iterationLock keeps a forced pass from overlapping a loop pass. setAuthManager and
 * setDataManager must run before startQueueLoop, because the holder is built without managers.
 */
package ru.selrotor.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import ru.selrotor.application.SPHelper;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.sync.tasks.SP2TaskManager;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.DateTime;

import ruslan.research.sync.SPHeadersAttacher;

public class SPQueueLoop implements SPSyncStatus {
    public static final String TAG = SPQueueLoop.class.getSimpleName();

    /**
     * Batch size used while lastQTS is unset or "0.0", that is, for the first request.
     */
    public static final int FIRST_LIMIT = 10;

    public static final int DEFAULT_LIMIT = 50;

    /**
     * Wait in milliseconds, as Thread.sleep takes it, when no more data is expected or after a
     * failure.
     */
    public static final long DEFAULT_DELAY = 60000l;

    /**
     * Local time minus server time, shared with the caller; it is passed to the URL builder and
     * updated whenever a response carries srvTime.
     */
    AtomicLong deltaTS;

    /**
     * Sleep before the next pass, set by determinateDelay or by the re-auth branch; 0 means poll
     * again at once.
     */
    AtomicLong delay = new AtomicLong(0l);

    SP2TaskManager taskManager;

    /**
     * Pass mode: 1 or 2 fetches the queue, and 3 re-authenticates. getQueue sets 3 on a 401 or
     * 403, and a successful reauth sets it back to 1.
     */
    AtomicInteger status = new AtomicInteger(1);

    /**
     * True while the loop is not running; it is also handed to the holder so parsing can stop
     * partway through a batch.
     */
    AtomicBoolean isStoped = new AtomicBoolean(true);

    AtomicBoolean forceSync = new AtomicBoolean(false);

    /**
     * Held around each oneIteration call by both the loop thread and forceSync, so two passes
     * never run at the same time.
     */
    private final ReentrantLock iterationLock = new ReentrantLock();

    private boolean active = false;

    Thread qThread;

    Context context;

    /**
     * Batch size sent with the request and compared with the returned count to decide whether to
     * poll again at once.
     */
    private int limit = DEFAULT_LIMIT;

    String devID;

    String runID;

    /**
     * The open queue connection, kept in a field so stopQueueLoop on another thread can disconnect
     * it and unblock a pending read.
     */
    HttpURLConnection queueConn;

    SPQueueHolder queueHolder;

    SPAuthManager authMgr;

    SPDM dataMgr;

    SPAppInfo appInfo;

    private synchronized boolean isActive() {
        return active;
    }

    private synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The header attacher is read each time a connection opens, so a replaced attacher takes
     * effect from the next request.
     */
    AtomicReference<SPHeadersAttacher> refHA;

    public SPQueueLoop(Context ct, AtomicLong deltaTS, SP2TaskManager taskManager, String devID, String runID,
            SPAppInfo appInfo, AtomicReference<SPHeadersAttacher> refHA) {

        this.devID = devID;
        this.runID = runID;
        this.deltaTS = deltaTS;
        this.taskManager = taskManager;
        this.context = ct;
        // authMgr and dataMgr are still null at this point, so the holder receives them only
        // through setAuthManager and setDataManager.
        this.queueHolder = new SPQueueHolder(ct, authMgr, dataMgr);
        this.appInfo = appInfo;
        this.refHA = refHA;
    }

    public void setAuthManager(SPAuthManager authMgr) {
        this.authMgr = authMgr;
        queueHolder.setUsersManager(authMgr);
        SPLog.d(TAG, "setAuthManager = " + authMgr, false);
    }

    public void setDataManager(SPDM dataMgr) {
        this.dataMgr = dataMgr;
        queueHolder.setDataManager(dataMgr);
        SPLog.d(TAG, "setDataManager = " + dataMgr, false);
    }

    /** 
     * Вызывается при запуске очереди 
     */
    public synchronized void startQueueLoop() {
        SPLog.l(TAG, "startQueueLoop isStoped = " + isStoped.get(), false);
        // A new thread starts only when the loop is stopped, so repeated calls while it is running
        // do nothing.
        if (isStoped.get()) {
            isStoped.set(false);
            qThread = new Thread(new QueueLoop());
            qThread.start();
        }
    }

    /** 
     * Вызывается при остановке очереди. 
     * Если запущен запрос к серверу, то соединение обрывается 
     */
    public synchronized void stopQueueLoop() {
        SPLog.l(TAG, "stopQueueLoop", false);
        // Setting the flag first lets the loop, the parser and requestQueue all see the stop; the
        // interrupt wakes a sleep or a lock wait.
        isStoped.set(true);
        if (qThread != null) {
            qThread.interrupt();
            if (queueConn != null) {
                queueConn.disconnect();
                queueConn = null;
            }
            SPLog.l(TAG, "before join", false);
            try {
                // Waits for the thread to end, unless called from the loop thread itself (a failed
                // re-auth logs out from there), which then ends after this pass.
                if (qThread != Thread.currentThread()) qThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SPLog.l(TAG, "after join", false);
            qThread = null;
        }
    }

    /**
     * Метод - обертка для менеджера зарузки/отправки.
     */
    void fillTaskQueues() {
        taskManager.fillQueues();
    }

    /**
     * Метод - обертка для менеджера авторизации.
     */
    int reauth() {
        int authStatus = authMgr.reauth();
        return authStatus;
    }

    /**
     * Метод - обертка для менеджера авторизации.
     */
    void logOut() {
        authMgr.logOut(true);
    }

    /**
     * Метод устанавливает очереди события, lastQTS
     * @param lastQTS
     */
    void setLastQTS(String lastQTS) {
        authMgr.setLastQTS(lastQTS);
    }

    /**
     * Метод получает lastQTS
     * @return lastQTS
     */
    String getLastQTS() {
        return authMgr.mLastQTS;
    }

    /*
     * Синхронизация в одном цикле
     */
    void oneIteration() {
        // Each pass queues local work through the task manager before it contacts the server, then
        // acts on the current status.
        SPLog.d(TAG, "oneIteration() threadID = " + Thread.currentThread().getId(), false);
        SPLog.d(TAG, "isStoped.get() = " + isStoped.get(), false);

        // заполнение очередей tasks'ами с событиями из базы данных
        fillTaskQueues();

        // отработка сценариев при получении статуса от сервера 
        switch (status.get()) {
            case 1:
            case 2:
                // получение и обработка полученного от сервера списка событий
                long time = System.currentTimeMillis();
                JsonObject queueInfo = getQueue();
                time = System.currentTimeMillis() - time;

                // проверяем, нужно ли отображать количество заметок в облаке
                if (queueInfo != null && queueInfo.has("status")) {
                    JsonObject statusObject = queueInfo.get("status").getAsJsonObject();
                    if (statusObject != null && statusObject.has("notesCount")) {
                        // notesCount is read as a double and truncated to an int, so 12.0 becomes
                        // 12.
                        int notesCount = (int) statusObject.get("notesCount").getAsDouble();
                        SPLog.d(TAG, "notesCount = " + notesCount, false);
                        // записываем notes_count 
                        ContentValues cv = new ContentValues();
                        cv.put("notes_cloud", notesCount);
                        context.getContentResolver().insert(SettingSharedPreferences.CONTENT_URI, cv);
                    }
                }

                if (queueInfo != null && queueInfo.has("srvTime")) {
                    long srvTime = queueInfo.get("srvTime").getAsLong();
                    long localTS = DateTime.timestamp();
                    // Example: a local time of 1000 and a server time of 940 give a delta of 60,
                    // which is stored here and passed to prefs.setDeltaTS.
                    long srvTSdelta = localTS - srvTime;
                    deltaTS.set(srvTSdelta);

                    // записываем srvTimeDelta
                    SPHelper.getApp(context).prefs.setDeltaTS(deltaTS.get());

                    SPLog.d(TAG, "deltaTS = " + deltaTS.get(), false);
                }

                // queueInfo is null after a failed request, and determinateDelay gives the default
                // delay in that case.
                determinateDelay(time, queueInfo);
                break;

            case 3:
                // повторная авторизация
                int authStatus = reauth();
                // Outcomes: 1 resumes fetching at once; 2 or 3 log out and wait the default delay;
                // 4 waits while status stays 3, so the next pass re-authenticates again. Any other
                // value leaves delay unchanged.
                switch (authStatus) {
                    case 1:
                        status.set(1);
                        delay.set(0l);
                        break;
                    case 2:
                    case 3:
                        delay.set(DEFAULT_DELAY);
                        logOut();
                        break;
                    case 4:
                        delay.set(DEFAULT_DELAY);
                        break;
                }
                break;
        }
    }

    void determinateDelay(long time, JsonObject queueInfo) {
        if (queueInfo == null) {
            delay.set(DEFAULT_DELAY);
        } else {
            //определение времени простоя
            int code = queueInfo.has("srvMessageCode") ? queueInfo.get("srvMessageCode").getAsInt() : 0;
            switch (code) {
            case 200:
                // A full batch means more entries may be waiting. For example, with limit 50 a
                // count of 50 gives delay 0, and a count of 12 gives 60000 ms.
                int count = queueInfo.has("count") ? queueInfo.get("count").getAsInt() : 0;
                if (count < limit) {
                    delay.set(DEFAULT_DELAY);
                } else {
                    delay.set(0l);
                }
                break;

            case 401:
            case 403:
                // No wait, so the next pass, now in status 3, re-authenticates at once.
                delay.set(0l);
                break;

            // After 406 with srvTime the clock delta has just been corrected, so the request is
            // retried at once; otherwise the default delay applies.
            case 406:
                delay.set(queueInfo.has("srvTime") ? 0l : DEFAULT_DELAY);
                break;

            default:
                delay.set(DEFAULT_DELAY);
                break;
            }
        }
    }

    /** 
     * Метод создает запрос, отправляет и получает ответ от сервера 
     */
    public JsonObject getQueue() {
        JsonObject queueInfo = null;
        try {
            // обычное выполнение запроса
            String lastQTS = getLastQTS();
            // The first-sync limit is used when no queue timestamp has been stored yet.
            if (lastQTS == null || lastQTS.equals("0.0")) {
                limit = FIRST_LIMIT;
            } else {
                limit = DEFAULT_LIMIT;
            }

            String apiAddr = authMgr.mApiIP;
            String userID = authMgr.mUserID;
            int[] alg = authMgr.alg;
            String sk = authMgr.mSecretKey;
            // The request parameters come from the auth manager; without setAuthManager this
            // throws NullPointerException, which the catch below logs.
            String strUrl = SPSyncUtils.getQueueUrl(SPMethod.GET, deltaTS.get(), lastQTS, limit, apiAddr, userID, devID,
                    runID, alg, sk);

            URL url = new URL(strUrl);
            SPLog.l(TAG, "GET " + url.toString(), false);

            // установление соединения
            queueInfo = requestQueue(url);
            SPLog.d(TAG, "queue info:\n" + queueInfo, false);

            // A code of 444 from an interrupted batch matches no case, so lastQTS is not advanced
            // for that batch.
            int code = queueInfo.get("srvMessageCode").getAsInt();
            switch (code) {
            case 200:
                JsonElement qtsEl = queueInfo.get("lastQTS");
                if (qtsEl != null && qtsEl.isJsonPrimitive()) {
                    // The stored lastQTS is the starting point of the next request; a JSON null
                    // from an empty batch is skipped.
                    setLastQTS(qtsEl.getAsString());
                }
                break;
            case 401:
            case 403:
                status.set(3);
                break;
            case 406:
                // The corrected delta is used by the next request; oneIteration also recomputes
                // the same value from srvTime.
                if (queueInfo.has("srvTime")) {
                    long srvTime = queueInfo.get("srvTime").getAsLong();
                    long localTS = DateTime.timestamp();
                    long srvTSdelta = localTS - srvTime;
                    deltaTS.set(srvTSdelta);
                }
                break;
            }
        } catch (Throwable e) {
            // Any failure, including I/O and parse errors, is only logged and leaves queueInfo
            // null or partly filled; the caller treats null as a default wait.
            SPLog.x(TAG, "GET QUEUE EXCEPTION", e, false);
        }

        return queueInfo;
    }

    /**
     * Получение событий от сервера
     * @param url
     */
    public JsonObject requestQueue(URL url) throws Throwable {
        JsonObject obj;
        // The connection is stored in the shared field before connect so that a concurrent stop
        // can disconnect it.
        queueConn = SPSyncUtils.openConnection(url, refHA.get());
        try {
            queueConn.connect();
            // A stop during connect skips the body and reports code 0, which leads to the default
            // delay.
            if (!isStoped.get()) {
                // проверка кода
                int code = SPSyncUtils.getCode(queueConn);

                SPLog.d(TAG, "queue code = " + code, false);
                // Any 2xx status counts as success; other codes are returned as srvMessageCode
                // without reading a body.
                if (code / 100 == 2) {
                    // получение длины
                    SPLog.d(TAG, "headers: " + queueConn.getHeaderFields(), false);
                    long len = SPSyncUtils.getContentLength(queueConn);

                    SPLog.d(TAG, "queue length = " + len, false);
                    InputStream in = queueConn.getInputStream();
                    // The full body is written to the buffer file first, then parsed back from
                    // that file with the shared stop flag.
                    queueHolder.copyQueueToFile(in);
                    obj = queueHolder.insertQueueToCP(isStoped);

                } else {
                    obj = new JsonObject();
                    obj.addProperty("srvMessageCode", code);
                }
            } else {
                obj = new JsonObject();
                obj.addProperty("srvMessageCode", 0);
            }
        } finally {
            // Disconnects on every path; the null check covers the case where stopQueueLoop has
            // already disconnected and cleared the field.
            if (queueConn != null) {
                queueConn.disconnect();
                queueConn = null;
            }
        }
        return obj;
    }

    /**
     * Метод для внешнего вызова принудительной синхронизации
     */
    public void forceSync() {
        SPLog.l(TAG, "startQueueLoop", false);
        forceSync.set(true);
        // Clearing the stop flag lets a forced pass run even while the loop is stopped. The flag
        // is set back to true afterwards only if it was set before, so a running loop goes on.
        final boolean wasStoped = isStoped.getAndSet(false);

        // Runs one pass on its own thread, waiting on iterationLock until any loop pass in
        // progress has finished.
        new Thread() {

            @Override
            public void run() {
                iterationLock.lock();
                try {
                    oneIteration();
                } finally {
                    iterationLock.unlock();
                }
                if (wasStoped) isStoped.set(true);
                forceSync.set(false);
            }
        }.start();
    }

    class QueueLoop implements Runnable {

        @Override
        public void run() {
            SPLog.d(TAG, "run() [ Thread.currentThread().getId() = " + Thread.currentThread().getId() + "]", false);

            // Lowers this thread's scheduling priority to the background level.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SPLog.d(TAG, "isStoped = " + isStoped.get(), false);
            //бесконечный цикл. условие цикла: не остановлен
            while (!Thread.interrupted() && !isStoped.get()) {
                SPLog.d(TAG, "while (!Thread.interrupted() && isStoped.get() == false)", false);

                // Один запуск полного цикла с разбором события
                try {
                    // lockInterruptibly lets the interrupt from stopQueueLoop end the loop while a
                    // forced pass holds the lock.
                    iterationLock.lockInterruptibly();
                } catch (InterruptedException e) {
                    break;
                }
                try {
                    oneIteration();
                } finally {
                    iterationLock.unlock();
                }

                // Checked again after the pass so that a stop during it exits without sleeping.
                if (isStoped.get()) {
                    break;
                } else {
                    try {
                        SPLog.l(TAG, "delay = " + delay, false);
                        // Sleeps for the delay the pass chose; an interrupt from stopQueueLoop
                        // ends the loop.
                        Thread.sleep(delay.get());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }
}
