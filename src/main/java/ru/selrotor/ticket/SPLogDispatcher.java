/*
 * Gives the ticket manager one background HandlerThread: execute wraps a log entry in a Message,
 * and the handler on that thread passes it to addLogSync. Callers never wait for the ticket write,
 * and entries are handled one at a time in the order they were sent.
 */
package ru.selrotor.ticket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * В данном классе происходит постановка в очередь логов на их добавление в тикет
 */
public class SPLogDispatcher {
    private static final String HANDLER_THREAD_NAME = "Make and addition logs thread";
    private static final String TAG = SPLogDispatcher.class.getSimpleName();
    private SPTicketManager ticketManager;
    private HandlerThread handlerThread;
    private LogHandler handler;

    public SPLogDispatcher(SPTicketManager ticketManager) {
        this.ticketManager = ticketManager;

        // Runs in the constructor so the handler exists before any execute call.
        init();
    }

    private void init() {
        handlerThread = new HandlerThread(HANDLER_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // getLooper is called after start, because the looper only exists once the thread is
        // running.
        handler = new LogHandler(handlerThread.getLooper());
    }

    public void execute(SPLogInfo logInfo) {
        Message message = new Message();
        message.obj = logInfo;
        handler.sendMessage(message);
    }

    private class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SPLogInfo logInfo = (SPLogInfo) msg.obj;
            // Runs on the background thread, one message at a time.
            ticketManager.addLogSync(logInfo);
        }
    }
}
