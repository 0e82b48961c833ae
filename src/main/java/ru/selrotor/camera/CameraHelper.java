/*
 * Static helpers for camera capture: building a timestamped JPEG path in a per-user temp folder,
 * converting and rotating EXIF orientation codes, reading a photo's orientation, and choosing
 * camera preview and picture sizes. The class holds no state besides constants, so its methods can
 * be called in any order. getOutputMediaFile builds on getOutputMediaFilesDir, both size helpers
 * delegate to determineBestSize, and getOptimalPreviewSize takes its aspect ratio from
 * getTargetRatio.
 */
package ru.selrotor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import params.Ant;

import ru.selrotor.application.SPHelper;
import ru.selrotor.files.SPFileUtils;

/**
 * Helper class used to save and configure camera
 *
 */
@SuppressLint("NewApi")
public class CameraHelper {
    /**
     * Second-resolution pattern, so two files created within the same second get the same name.
     */
    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    private static final String TAG = "CameraHelper";
    /**
     * Subfolder created under the current user's directory to hold captured photos.
     */
    private static final String DIR_NAME = "photo_temp";

    /**
     * Width caps for the 4:3 size search in determineBestSize; a supported size wider than its cap
     * is never chosen there.
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = 640;
    private static final int PICTURE_SIZE_MAX_WIDTH = 1280;

    /**
     * Create a File for saving an image
     */
    public static File getOutputMediaFile(Context context){
        // Null means the folder was missing and could not be created, and callers get that null
        // back.
        File mediaStorageDir = getOutputMediaFilesDir(context);
        if (mediaStorageDir == null){
            return null;
        }
        else
        {
            // The file count is only logged; it plays no part in the returned path.
            File files[] = mediaStorageDir.listFiles();
            Ant.d(TAG, "camera storage contains " + files.length + " files");

            // Create a media file name
            String timeStamp = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
            // The result looks like <userDir>/photo_temp/yyyyMMdd_HHmmss.jpg; only the path is
            // built here, and no file is created on disk.
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");

            return mediaFile;
        }
    }

    public static File getOutputMediaFilesDir(Context context){
        // The folder depends on the user ID stored for this context, so each user gets a separate
        // photo folder.
        File mediaStorageDir = new File(SPFileUtils.getUserDir(context, SPHelper.getUserID(context))
                + File.separator + DIR_NAME);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs also creates missing parent folders; if it fails, null is returned instead of
            // a path that does not exist.
            if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    /**
     * Returns newDegree minus oldDegree, except that steps across the 270/0 boundary count as a
     * quarter turn: old 270 to new 0 gives 90 instead of -270, and old 0 to new 270 gives -90. Old
     * 90 to new 180 gives 90, and 180 to 0 stays -180.
     */
    public static int calculateDegreeBetween(int oldEXIF, int newEXIF) {
        int oldDegree = getDegreesFromEXIF(oldEXIF);
        int newDegree = getDegreesFromEXIF(newEXIF);

        Log.d(TAG, "oldDegree = " + oldDegree + " new Degree = " + newDegree);

        if (oldDegree == 270 && newDegree == 0 ){
            //old rotated -90 new rotated 0
            return 90;
        }else if (oldDegree == 0 && newDegree == 270){
            // old rotated 0 new rotated -90
            return -90;
        }else{
            return newDegree - oldDegree;
        }
    }

    /**
     * Any code not listed here, such as flipped or undefined orientations, maps to 0 degrees.
     */
    public static int getDegreesFromEXIF(int exif){
        switch (exif) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;

            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Rotate exif code value to value,
     * also accepted in {@link android.media.ExifInterface}
     * @param exifOld
     * @param rotation
     * @return
     */
    public static int revertEXIFOrientation(int exifOld, int rotation){
        // The four codes in clockwise 90-degree order, so moving one index forward adds a quarter
        // turn.
        int arr_exif_values[] = {
                ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270
        };

        Log.d(TAG, "rotate exif " + exifOld + " to " + rotation);

        // Integer division, so 270 gives three steps and any value below 90, including negative
        // ones, gives none; 100 counts as one step.
        int degreeIndex = rotation / 90;
        // An exifOld that is not one of the four codes is treated as NORMAL, the entry at index 0.
        int currentIndex = 0;
        for (int i = 0; i < arr_exif_values.length; i++) {
            if (exifOld == arr_exif_values[i]){
                currentIndex = i;
                break;
            }
        }

        for (int i = 0; i < degreeIndex; i++) {
            currentIndex++;
            // Wraps from ROTATE_270 back to NORMAL. For example, ROTATE_90 (index 1) rotated by
            // 180 moves two steps to index 3, ROTATE_270.
            if (currentIndex == arr_exif_values.length) currentIndex = 0;
        }

        // return value will be 1, 6, 3, 8 to accept by {@link ExifInterface.setAttribute }
        return arr_exif_values[currentIndex];
    }

    public static Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
    }

    public static Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MAX_WIDTH);
    }

    protected static Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        for (Camera.Size currentSize : sizes) {
            Ant.d(TAG, "size = " + currentSize.width + "x" + currentSize.height);

            // Integer division makes this a loose 4:3 test: 640x480 gives 160 == 160 and passes,
            // while 1280x720 gives 320 vs 240 and fails.
            boolean isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            boolean isInBounds = currentSize.width <= widthThreshold;

            // Keeps the widest 4:3 size that does not exceed the width cap.
            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        // When no size passes, the first size the camera lists is used.
        if (bestSize == null) {
            return sizes.get(0);
        }

        return bestSize;
    }

    /**
     * Returns 0 if the file cannot be read or its tag holds a value other than the four plain
     * rotations.
     */
    public static int getOrientationDegreeFromExif(String filepath) {
        int orientation = 0;
        try{
            ExifInterface ei = new ExifInterface(filepath);
            // A missing orientation tag defaults to NORMAL, so it also yields 0.
            int javascript_orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (javascript_orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    orientation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        }
        catch(IOException e){
            Log.e(TAG,"Unable to get image exif orientation",e);
        }
        Log.d(TAG, "getOrientationDegreeFromExif: "+filepath);
        return orientation;
    }

    /**
     * Among sizes whose width/height ratio is within 0.05 of the view's long/short ratio, picks
     * the one whose height is closest to the view's longer side. For a 1080x1920 view (ratio about
     * 1.78, target 1920), 1920x1080 (difference 840) beats 1280x720 (difference 1200).
     */
    public static Camera.Size getOptimalPreviewSize(View mPreview, Camera.Parameters camera_parameters) {
        final double ASPECT_TOLERANCE = 0.05;

        Log.d(TAG, "getOptimalPreviewSize()");

        List<Camera.Size> sizes = camera_parameters.getSupportedPreviewSizes();
        // Null when the camera reports no preview sizes.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        final double targetRatio = getTargetRatio(mPreview);
        int h = mPreview.getHeight();
        int w = mPreview.getWidth();
        // The longer side is used as the target because the aspect ratio from getTargetRatio is
        // always long over short, whatever the view's orientation.
        int targetHeight = Math.max(h, w);

        for (Camera.Size size : sizes) {
            Log.d(TAG, "    supported preview size: " + size.width + ", " + size.height);
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        /*  No preview size matches the aspect ratio?
            Choose the one with the closest aspect ratio instead  */
        if (optimalSize == null) {
            Log.d(TAG, "no preview size matches the aspect ratio");
            // Fallback pass that ignores height and keeps the size whose ratio is nearest the
            // target.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(ratio - targetRatio);
                }
            }
        }

        Log.d(TAG, "chose optimalSize: " + optimalSize.width + " x " + optimalSize.height);
        Log.d(TAG, "optimalSize ratio: " + (double) optimalSize.width / optimalSize.height);

        return optimalSize;
    }

    public static double getTargetRatio(View mPreview) {
        Log.d(TAG, "set preview aspect ratio from display size");

        // Height over width is inverted when below 1, so a 1080x1920 view and a 1920x1080 view
        // both give about 1.78.
        double targetRatio = (double) mPreview.getHeight() / mPreview.getWidth();
        if (targetRatio < 1.0)
            targetRatio = 1.0 / targetRatio;
        Log.d(TAG, "targetRatio: " + targetRatio);

        return targetRatio;
    }
}
