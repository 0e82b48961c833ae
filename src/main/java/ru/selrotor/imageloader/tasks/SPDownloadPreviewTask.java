/*
 * Makes sure the largest preview file for one attachment is on disk, then passes the attachment's
 * scale task back to the image loader. The work runs under a lock that the loader keeps for each
 * attachment key. If the file already exists, or the server request returns code 200, the scale
 * task is executed and the pending state is cleared. If the request fails, the retry delay doubles
 * up to a one-hour cap and the task registers itself with the loader as put aside. Its due time is
 * exposed through getPendedTime.
 */
package ru.selrotor.imageloader.tasks;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import ru.selrotor.imageloader.SPImageLoaderImpl;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public class SPDownloadPreviewTask implements Runnable {

    public static final String          TAG                 = SPDownloadPreviewTask.class.getSimpleName ();

    /**
     * Retry cap in seconds, that is 3600.
     */
    private long                        MAX_DELAY           = 1 * 60 * 60; // sec
    /**
     * Current retry delay in seconds. putAside doubles it and removeFromPended resets it to 1.
     */
    private long                        delay               = 1;
    /**
     * Epoch second at which a retry is due, or 0 while the task is not pended.
     */
    private long                        pendedTime          = 0;

    private SPImageLoaderImpl           imageLoader;
    private SPAttachInfo                attachInfo;

    private SPAppInfo                   appInfo;
    private SPRunInfo                   runInfo;
    private SPAccessInfo                accessInfo;
    private SPHeadersAttacher           ha;

    private SPScalePreviewTask          scaleTask;

    /**
     * Held weakly so that a queued or pended task does not keep the listener reachable.
     */
    protected WeakReference<SPLogOutListener> wLogOutListener;

    public SPDownloadPreviewTask ( SPImageLoaderImpl imageLoader, SPAttachInfo attachInfo, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPScalePreviewTask scaleTask, SPLogOutListener logOutListener, SPHeadersAttacher ha ) {

        this.imageLoader = imageLoader;
        this.attachInfo = attachInfo;
        this.appInfo = appInfo;
        this.runInfo = runInfo;
        this.accessInfo = accessInfo;
        this.ha = ha;
        this.scaleTask = scaleTask;
        this.wLogOutListener = new WeakReference<SPLogOutListener> (logOutListener);

    }

    @Override
    public void run () {

        runDownloadTask ();

    }

    private void runDownloadTask () {

        SPLog.d ( TAG, "runDownloadTask(" + attachInfo.relPath + ")", false );

        // The lock is shared by every download task for the same attachment key, so they run one
        // at a time. Whichever task waits then finds the file already written and skips the
        // network call.
        ReentrantLock lock = imageLoader.getLockForDownload ( attachInfo.key );
        // isLocked only decides whether to log; lock() below still blocks until the holder
        // releases it.
        if ( lock.isLocked () ) SPLog.d ( TAG, "Download locked", false );
        lock.lock ();
        try {

            // Checked only after the lock is taken, so that a download finished by another task
            // counts.
            if ( attachInfo.maxPreviewFile.exists () ) {
                SPLog.d ( TAG, "Max preview file already exists", false );

                imageLoader.executeScaleTask ( scaleTask );
                removeFromPended ();
                return;
            }

            // With no access info the task neither downloads nor calls putAside, so it ends
            // without being scheduled for a retry.
            boolean needDownloadMaxPreview = accessInfo != null;
            SPLog.d ( TAG, "isAuth() = " + needDownloadMaxPreview, false );
            if ( needDownloadMaxPreview ) {

                // download preview max
                boolean downloadSuccess = fetchMaxPreviewFromServer ();
                if ( downloadSuccess ) {

                    // Execute scale. If download fails, pend it for a later retry
                    imageLoader.executeScaleTask ( scaleTask );
                    removeFromPended ();
                }
                else {

                    putAside ();
                }
            }
        }
        finally {
            // Released in finally so that the early return and any unchecked exception both free
            // the key for other tasks.
            lock.unlock ();
        }

    }

    /**
     * Returns true only when the response field srvMessageCode is 200. Any other code gives false,
     * and so does any Throwable, including a missing field that makes get() return null.
     */
    private boolean fetchMaxPreviewFromServer () {

        SPLog.d ( TAG, "fetchMaxPreviewFromServer (" + attachInfo.relPath + "): " + attachInfo.attachID, false );

        boolean success;
        try {
            JsonObject response = SPSyncUtils.requestFile ( "GET", attachInfo.entityID, attachInfo.attachID, SPAttachInfo.MAX_VIEW_AS_STRING, attachInfo.version, null, null, accessInfo.getFileNode (), accessInfo.getUserID (), appInfo.getDevID (), runInfo.getRunID (), accessInfo.getAlg (), accessInfo.getSk (), appInfo.getUserFolder ( runInfo.getRootFolder (), accessInfo.getUserID () ).getPath (), appInfo, ha );
            int srvMessageCode = response.get ( "srvMessageCode" ).getAsInt ();

            if ( srvMessageCode == 200 ) {

                SPLog.d ( TAG, "FILE (" + attachInfo.relPath + ") DOWNLOADING SUCCESS: " + attachInfo.attachID, false );
                success = true;
            }
            else {

                SPLog.d ( TAG, "FILE (" + attachInfo.relPath + ") DOWNLOADINF FAIL: " + attachInfo.attachID, false );
                success = false;
            }

        }
        catch ( Throwable e ) {

            SPLog.x ( TAG, "FILE (" + attachInfo.relPath + ") DOWNLOAD EXCEPTION: " + attachInfo.attachID, e, false );
            success = false;
        }

        return success;

    }

    /**
     * Epoch seconds at which the retry is due, or 0 when the task is not pended.
     */
    public long getPendedTime () {

        return pendedTime;

    }

    private void putAside () {

        // Starting from 1, successive failures give 2, 4, and so on up to 2048, then 4096. Because
        // 4096 is not below 3600, every later failure sets 3600.
        if ( delay >= MAX_DELAY ) {

            delay = MAX_DELAY;
        }
        else {

            delay = delay * 2;
        }

        // Converts the current time in milliseconds to seconds before adding the delay. For
        // example, at 1000 s with a delay of 8 the task is due at 1008.
        pendedTime = System.currentTimeMillis () / 1000 + delay;

        SPLog.d ( TAG, "putAside() delay = " + delay + " pendedTime = " + pendedTime, false );
        // The loader keeps this same instance under the attachment key, so the grown delay carries
        // over to the next attempt.
        imageLoader.putAside ( attachInfo.key, this );

    }

    private void removeFromPended () {

        SPLog.d ( TAG, "removeFromPended()", false );

        // Resetting here means that a later failure starts the backoff again at 2 seconds.
        delay = 1;
        pendedTime = 0;

        imageLoader.removeFromPended ( attachInfo.key );

    }

}
