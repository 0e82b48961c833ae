/*
 * Names of the logging and ticket classes; SPLogInfo.determinateCML uses contains to skip their
 * stack frames when looking for the real caller.
 */
package ru.selrotor.ticket;

import java.util.ArrayList;

public class SPTicketClassesNames {
    private static ArrayList<String> ticketLogicClasses;

    static {
        ticketLogicClasses = new ArrayList<String>();
        ticketLogicClasses.add(SPLog.class.getName());
        ticketLogicClasses.add(SPTicketManager.class.getName());
        ticketLogicClasses.add(SPTicketUtils.class.getName());
        ticketLogicClasses.add(SPLogInfo.class.getName());
        ticketLogicClasses.add(SPTicketInfo.class.getName());
    }

    public static boolean contains(String className) {
        // Exact string match on fully qualified names, so nested or anonymous classes (names with
        // $) and SPLogDispatcher do not match.
        return ticketLogicClasses.contains(className);
    }
}
