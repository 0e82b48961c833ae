/*
 * Makes sure the preview file sized for one attachment exists, then hands the attachment's display
 * task to the image loader. The work runs under a scale lock that the loader keeps for each
 * attachment key. If the sized file is present, display runs at once. If only the largest preview
 * exists, it is scaled down, saved as JPEG and then displayed. If neither exists, the loader is
 * asked to create a download task that receives this task, which it executes again once the
 * largest preview is stored.
 */
package ru.selrotor.imageloader.tasks;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.imageloader.SPImageLoaderImpl;
import ru.selrotor.imageloader.SPImageUtils;
import ru.selrotor.ticket.SPLog;

public class SPScalePreviewTask implements Runnable {

    public static final String          TAG                 = SPScalePreviewTask.class.getSimpleName ();

    private SPImageLoaderImpl           imageLoader;
    private SPAttachInfo                attachInfo;

    private SPDisplayPreviewTask        displayTask;

    public SPScalePreviewTask ( SPImageLoaderImpl imageLoader, SPAttachInfo attachInfo, SPDisplayPreviewTask displayTask ) {

        this.imageLoader = imageLoader;
        this.attachInfo = attachInfo;
        this.displayTask = displayTask;

    }

    @Override
    public void run () {

        runScaleTask ();

    }

    private void runScaleTask () {

        SPLog.d ( TAG, "runScaleTask(" + attachInfo.relPath + ")", false );

        // Each attachment key has its own scale lock. The download task for the key takes a
        // separate download lock.
        ReentrantLock lock = imageLoader.getLockForScale ( attachInfo.key );
        if ( lock.isLocked () ) SPLog.d ( TAG, "Scale locked", false );
        lock.lock ();
        try {

            // Checked after locking, so a task that waited on the lock finds the file written by
            // the one before it and goes straight to display.
            if ( attachInfo.exactlyFile.exists () ) {
                SPLog.d ( TAG, "Exactly preview file already exists", false );

                imageLoader.executeDisplayTask ( displayTask );
                return;
            }

            boolean maxPreviewFileExists = attachInfo.maxPreviewFile.exists ();
            SPLog.d ( TAG, "maxPreviewFileExists (" + attachInfo.exactlyFile.getPath () + ") = " + maxPreviewFileExists, false );
            // When the largest preview is absent, this task itself is handed to the new download
            // task, which executes it again after a successful download.
            if ( maxPreviewFileExists ) {

                // resize max preview to exatly preview width and height
                Bitmap scaleBitmap = scaleFromMaxPreview ();

                // Execute display. If scaling fails, delete the max preview file
                if ( scaleBitmap != null ) {
                    imageLoader.executeDisplayTask ( displayTask );
                }
                else {
                    // Deleting the unusable file means the next run for this key takes the
                    // download branch and fetches it again.
                    SPFileUtils.delete ( attachInfo.maxPreviewFile );
                }

            }
            else {

                // download max preview
                imageLoader.createAndExecuteDownloadTask ( attachInfo, this );

            }
        }
        finally {
            lock.unlock ();
        }

    }

    private Bitmap scaleFromMaxPreview () {

        SPLog.d ( TAG, "scaleFromMaxPreview (" + attachInfo.exactlyFile.getPath () + ")", false );

        Bitmap exactlyBitmap = null;
        try {
            // resize preview
            if ( ( attachInfo.view == 8 ) || ( attachInfo.view == 4 ) ) {

                if ( attachInfo.view == 4 ) {

                    exactlyBitmap = SPImageUtils.makeSmallPreview ( attachInfo.maxPreviewFile.getPath (), 250 );
                }
                else {

                    exactlyBitmap = SPImageUtils.makeSmallPreview ( attachInfo.maxPreviewFile.getPath (), 125 );
                }

                if ( exactlyBitmap != null ) {
                    // Written at JPEG quality 100 to the path that the existence check in
                    // runScaleTask looks for, so later runs skip scaling.
                    SPImageUtils.saveBitmap ( attachInfo.exactlyFile.getPath (), exactlyBitmap, Bitmap.CompressFormat.JPEG, 100 );
                }
            }
        }
        catch ( IOException e ) {

            SPLog.x ( TAG, "scaleFromMaxPreview EXCEPTION", e, false );
        }

        SPLog.d ( TAG, "SCALE PREVIEW (" + attachInfo.exactlyFile.getPath () + ") SUCCESS = " + ( exactlyBitmap != null ), false );

        return exactlyBitmap;

    }

}
