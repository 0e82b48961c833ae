/*
 * Holds only a log tag derived from the class's simple name.
 */
package ru.selrotor.files;

public class SPFileManager_v2 {

    public static final String LOG_TAG = SPFileManager_v2.class.getSimpleName();
}
