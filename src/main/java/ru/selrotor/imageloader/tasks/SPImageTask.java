/*
 * Loads a bitmap sized for one ImageView and posts it to that view through a Handler. It can first
 * decode a placeholder resource, cache it under the resource ID and show it. It then looks up the
 * final bitmap in the loader's cache by key. On a miss it decodes the file at path if the file
 * exists, then caches and shows the result. Image, audio and video files are decoded differently,
 * chosen by extension. Images are subsampled by a power of two towards the requested size and can
 * be rotated. The view is held weakly and skipped if the loader reports it reused for another key.
 */
package ru.selrotor.imageloader.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import params.Ant;

import ru.selrotor.audio.utils.AudioUtils;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.imageloader.SPImageLoaderImpl;
import ru.selrotor.imageloader.SPImageUtils;
import ru.selrotor.ticket.SPLog;

public class SPImageTask implements Runnable {

    public static final String          TAG  = SPImageTask.class.getSimpleName ();

    public static final int             MODE_DISPATCH = 1;
    public static final int             MODE_SCALE    = 2;
    public static final int             MODE_DOWNLOAD = 3;

    private SPImageLoaderImpl           imageLoader;
    /**
     * Weak so that a task still waiting to run does not keep a discarded view, and its activity,
     * in memory.
     */
    private WeakReference<ImageView>    wImageView;
    private String                      path;
    private BitmapFactory.Options       options;

    public boolean                             needDisplayPlaceHolder;

    private Handler                     handler;

    public int                          placeHolderID;

    /**
     * Cache key of the final bitmap. It is also the key that displayBitmap checks against view
     * reuse.
     */
    private String                      key;

    /**
     * Cache key of the placeholder: the decimal text of placeholderID.
     */
    private String                      phKey;

    private File                        exactlyFile;

    private static String               maxViewAsString = String.valueOf ( 2 );

    private int                   width;
    private int                   height;
    /**
     * Clockwise degrees passed to Matrix.postRotate; 0 leaves the decoded bitmap unrotated.
     */
    private int                   rotation = 0;

    public SPImageTask ( SPImageLoaderImpl imageLoader, ImageView imageView, String path, BitmapFactory.Options options, int width, int height, boolean needDisplayPlaceHolder, Handler handler, int placeHolderID, String whKey ) {

        // Same as the full constructor with no rotation.
        this ( imageLoader, imageView, path, options, 0, width, height, needDisplayPlaceHolder, handler, placeHolderID, whKey );

    }

    public SPImageTask ( SPImageLoaderImpl imageLoader, ImageView imageView, String path, BitmapFactory.Options options, int rotation, int width, int height, boolean needDisplayPlaceHolder, Handler handler, int placeHolderID, String whKey ) {

        this.imageLoader = imageLoader;
        this.wImageView = new WeakReference<ImageView> ( imageView );
        this.path = path;
        this.options = options;
        this.needDisplayPlaceHolder = needDisplayPlaceHolder;
        this.handler = handler;
        this.placeHolderID = placeHolderID;
        this.key = whKey;
        this.phKey = String.valueOf ( placeHolderID );

        this.exactlyFile = new File ( path );

        this.width = width;
        this.height = height;

        this.rotation = rotation;

    }

    @Override
    public void run () {

        SPLog.d ( TAG, "run() Thread name = " + Thread.currentThread ().getName (), false );

        runImageTask ();

    }

    private void runImageTask () {

        SPLog.d ( TAG, "runImageTask() Thread name = " + Thread.currentThread ().getName (), false );

        // display placeholder bitmap
        loadAndDisplayPlaceHolderIfNeed ();

        // load exactly bitmap from cache or sdcard
        Bitmap exactlyBitmap = imageLoader.getFromCache ( key );

        // A cache hit skips both the file check and decoding.
        if ( exactlyBitmap == null ) {

            boolean exactlyFileExists = exactlyFile.exists ();

            SPLog.d ( TAG, "exactlyFile = " + exactlyFile.getPath (), false );
            SPLog.d ( TAG, "exactlyFileExists = " + exactlyFileExists, false );

            // try get bitmap from exactly width and height preview
            if ( exactlyFileExists ) {

                // If the file is missing the bitmap stays null, so only the placeholder, if any,
                // is shown.
                exactlyBitmap = decodeBitmap ();
            }

        }

        // cache and display the bitmap
        if ( exactlyBitmap != null ) {

            // Cached before display so that later tasks with the same key hit the cache.
            imageLoader.putToCache ( key, exactlyBitmap );

            displayBitmap ( exactlyBitmap, key );
        }

    }

    private void loadAndDisplayPlaceHolderIfNeed () {

        SPLog.d ( TAG, "loadAndDisplayPlaceHolderIfNeed() needDisplayPlaceHolder = " + needDisplayPlaceHolder, false );

        if ( needDisplayPlaceHolder ) {

            BitmapFactory.Options bwpOpts = new BitmapFactory.Options ();
            Bitmap phBitmap = BitmapFactory.decodeResource ( imageLoader.getResources (), placeHolderID );
            SPLog.d ( TAG, "phBitmap = " + phBitmap, false );

            // The placeholder is cached under phKey but displayed under key, so the reuse check
            // compares the view against the final image it is meant to show.
            imageLoader.putToCache ( phKey, phBitmap );

            // display placeholder
            displayBitmap ( phBitmap, key );

        }

    }

    private Bitmap decodeBitmap () {

        // A missing options object is created and stored in the field, so a later call on this
        // task reuses it.
        if ( options == null ) {

            options = new BitmapFactory.Options ();
        }

        // Decodes at four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.Options realOptions = null;

        try {

            // realOptions supplies the raw outWidth and outHeight that calculateInSampleSize
            // compares against width and height.
            realOptions = SPImageUtils.getBitmapOptions ( path );
        }
        catch ( IOException e ) {
            e.printStackTrace ();
        }

        // If reading the bounds threw, realOptions is null and no sampling is applied.
        options.inSampleSize = realOptions != null ? calculateInSampleSize ( realOptions, width, height ) : 1;

        SPLog.d ( TAG, "inSampleSize = " + options.inSampleSize, false );

        Bitmap exactlyBitmap = null;

        String filePath = exactlyFile.getPath ();
        String extension = FileChecker.getExtension ( filePath );

        // The type comes from the file extension. Unhandled types fall to default and leave the
        // bitmap null.
        switch ( FileChecker.getFileType ( extension ) ) {

            case IMAGE:
                // Only this branch uses options, so the sample size and pixel config apply to
                // images alone.
                exactlyBitmap = BitmapFactory.decodeFile ( exactlyFile.getPath (), options );
                break;

            case AUDIO:
                exactlyBitmap = AudioUtils.generateAudioPreview ( path, FileChecker.getExtension ( filePath ), 0xff000000 );
                break;

            case VIDEO:
                // The video branch ignores width and height and asks the platform for its
                // MINI_KIND thumbnail.
                exactlyBitmap = ThumbnailUtils.createVideoThumbnail ( filePath, Images.Thumbnails.MINI_KIND );
                break;

            default:
                break;
        }
        if ( exactlyBitmap != null ){
            if ( rotation != 0 ) {
                Matrix m = new Matrix ();
                m.postRotate ( rotation );
                Ant.d ( TAG, "decode bitmap: use matrix rotation to " + rotation );
                // Creates a new filtered bitmap through the matrix. A 90 or 270 degree rotation
                // swaps the width and height. The source is recycled afterwards, so only the
                // rotated copy is returned and cached.
                Bitmap rotatedBitmap = Bitmap.createBitmap ( exactlyBitmap, 0, 0, exactlyBitmap.getWidth (), exactlyBitmap.getHeight (), m, true );
                exactlyBitmap.recycle ();
                return rotatedBitmap;
            } else {
                SPLog.d ( TAG, "decodeBitmap = " + ( exactlyBitmap != null ), false );
                return exactlyBitmap;
            }
        }

        return null;
    }

    private void displayBitmap ( Bitmap exactlyBitmap, String k ) {

        SPLog.d ( TAG, "displayBitmap() k = " + k, false );

        // May be null once the view has been garbage collected, and then nothing is shown.
        ImageView iv = wImageView.get ();
        // Skips the view when the loader reports it reused for key k, so a late result cannot
        // overwrite the image of a recycled list row.
        if ( iv != null &&  ! imageLoader.isImageViewReused ( iv, k ) ) {

            display ( exactlyBitmap, iv );

        }

    }

    /**
     * setImageBitmap runs on the handler's thread rather than on the worker thread that calls
     * this.
     */
    public void display ( final Bitmap bmp, final ImageView iv ) {

        SPLog.d ( TAG, "display ", false );

        Runnable task = new Runnable () {
            @Override
            public void run() {
                iv.setImageBitmap ( bmp );
            }
        };

        handler.post ( task );

    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * 4000x3000 with a request of 500x500, halves are 2000x1500. Steps 1 and 2 pass, reaching 4,
     * and 1500/4=375 stops the loop, so the result is 4. That decodes at 1000x750, still no
     * smaller than requested. An image not larger in either dimension gets 1.
     */
    public static int calculateInSampleSize ( BitmapFactory.Options options, int reqWidth, int reqHeight ) {

    //        Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Either dimension over the request enters, but the loop needs both halves above it to keep
    // doubling.
    if ( height > reqHeight || width > reqWidth ) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ( ( halfHeight / inSampleSize ) > reqHeight
                && ( halfWidth / inSampleSize ) > reqWidth ) {

            inSampleSize *= 2;
        }
    }

    return inSampleSize;
}

}
