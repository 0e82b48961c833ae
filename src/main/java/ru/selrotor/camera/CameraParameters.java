package ru.selrotor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import params.Ant;

/**
 * Helper class to change all parameters of a {@link Camera}
 *
 */
public class CameraParameters {
    private static final String TAG = CameraParameters.class.getSimpleName();
    public static final int ZOOM_FACTOR_MIN = 0;
    public static final int FLASH_MODE_UNEXPECTED = -1;
    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_AUTO = 2;
    private final int mFocusRectRadius = 10;
    private int cameraID;
    private int previewWidth;
    private int previewHeight;
    private boolean flashEnabled = false;
    private List<String> supportedFlashModes = null;
    private int currFlashIndex;
    private boolean zoomEnabled = false;
    private int currZoomFactor = 0;
    private int maxZoomFactor = 0;
    private List<Integer> zoomRatios = null;
    private boolean hasAutoFocus = false;
    private List<String> supportedFocusModes;
    private List<Camera.Area> focusAreas = null;
    private List<Camera.Area> metheringAreas = null;
    private IParametersUpdateListener mUpdateListener = null;
    /**
     * Working copy of the camera parameters; changes here have no effect on the device until
     * setParams() is called.
     */
    public Camera.Parameters params_2;

    /**
     * The listener is set before configureParams() so it already receives the updates that
     * configuration sends.
     */
    public CameraParameters(
            int display_orientation, Context mContext, View mPreview,
            IParametersUpdateListener mParamsUpdateListener, Camera mCameraDevice,
            int cameraID
    ) {
        // save Camera's ID
        this.cameraID = cameraID;

        // get Camera's parameters
        this.params_2 = mCameraDevice.getParameters();

        // save reference to listener
        setParametersUpdateListener(mParamsUpdateListener);

        // configure parameters (supported image sizes, zooms, etc)
        configureParams(mContext, mPreview, display_orientation);
    }

    /**
     * Set camera's parameters
     * @param cameraDevice
     */
    public void setParams(Camera cameraDevice) {
        cameraDevice.setParameters(params_2);
    }

    /**
     * Configure camera's parameters
     * @param mContext
     * @param mPreview
     * @param display_orientation
     */
    private void configureParams(Context mContext, View mPreview, int display_orientation)
    {
        // The display size is read but not used further in this method.
        Point dSize = new Point();
        WindowManager wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getSize(dSize);

        // determine best sizes
        Camera.Size best_preview_size = CameraHelper.determineBestPreviewSize(params_2);
        Camera.Size best_picture_size = CameraHelper.determineBestPictureSize(params_2);

        // Both sizes come from the camera's own lists, so they are non-null unless a list is
        // empty, where determineBestSize throws first.
        Ant.d(TAG, "preview size = " + best_preview_size.width + "x" + best_preview_size.height);
        Ant.d(TAG, "picture size = " + best_picture_size.width + "x" + best_picture_size.height);

        params_2.setPictureFormat(ImageFormat.JPEG);

        // Camera ID 0 gets 90 degrees and any other ID gets 270.
        int rotation = cameraID == 0 ? 90 : 270;
        params_2.setRotation(rotation);

        Ant.d(TAG, "supportedVideoFormats = " + params_2.getSupportedPreviewFormats());

        params_2.setPreviewSize(best_preview_size.width, best_preview_size.height);
        updateParams();

        Ant.d(TAG, "setPicSize");
        params_2.setPictureSize(best_picture_size.width, best_picture_size.height);
        updateParams();

        params_2.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

        params_2.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

        if( params_2.isAutoExposureLockSupported() )
            params_2.setAutoExposureLock(false);

        // notify the listener about the updated params
        updateParams();

        Ant.d(TAG, "start checking all");
        // set all initial params
        checkZoom();
        checkFocus();
        checkFlash();

        updateParams();
    }

    /**
     * Check camera's flash modes
     */
    private void checkFlash() {
        supportedFlashModes = params_2.getSupportedFlashModes();
        currFlashIndex = -1;
        // Flash counts as available only with more than one mode, since a single mode leaves
        // nothing to switch to.
        if( supportedFlashModes != null && supportedFlashModes.size() > 1 ) {
            currFlashIndex = 0;
            flashEnabled = true;
        }
        Ant.d("CameraActivity", "flash checked");
    }

    /**
     * Get list of all supported flash modes.
     * @return
     */
    public List<String> getSupportedFlashModes() {
        return this.supportedFlashModes;
    }

    /**
     * Get current flash mode.
     * @return
     */
    public int getCurrentFlashMode() {
        return convertFlashMode(params_2.getFlashMode());
    }

    /**
     * Convert flash mode to integer from string representation.
     * @param flash_mode
     * @return
     */
    private int convertFlashMode(String flash_mode) {
        if (flash_mode != null && !flash_mode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
            if (flash_mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                return FLASH_MODE_ON;
            } else if (flash_mode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                return FLASH_MODE_AUTO;
            }
        } else {
            return FLASH_MODE_OFF;
        }
        return FLASH_MODE_UNEXPECTED;
    }

    /**
     * Convert flash mode to string from int representation.
     * @param flash_mode
     * @return
     */
    private String convertFlashMode(int flash_mode)
    {
        String new_flash_mode;
        switch (flash_mode) {
            case FLASH_MODE_OFF:
                new_flash_mode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case FLASH_MODE_ON:
                new_flash_mode = Camera.Parameters.FLASH_MODE_ON;
                break;
            default:
                new_flash_mode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
        }
        return new_flash_mode;
    }

    /**
     * Swith basic on-off flash mode of the camera
     */
    public void changeFlashMode() {
        int currentFlashMode = getCurrentFlashMode();
        if (supportedFlashModes != null && supportedFlashModes.size() > 1) {
            // Pre-increment gives the next mode, e.g. OFF (0) becomes ON (1); AUTO wraps to OFF.
            int nextMode = currentFlashMode < FLASH_MODE_AUTO ? ++currentFlashMode : FLASH_MODE_OFF;
            // Skip modes the camera does not list.
            for (int i = 0; i < 2 && !supportedFlashModes.contains(convertFlashMode(nextMode)); i++)
                nextMode = nextMode < FLASH_MODE_AUTO ? nextMode + 1 : FLASH_MODE_OFF;

            if (supportedFlashModes.contains(convertFlashMode(nextMode))) {
                params_2.setFlashMode(convertFlashMode(nextMode));
                updateParams();
            }
        }
    }

    /**
     * Determine if camera supports zoom.
     */
    private void checkZoom() {
        zoomEnabled = params_2.isZoomSupported();

        Ant.d(TAG, "has_zoom? " + zoomEnabled);
        // maxZoomFactor is not reset, so it keeps its initial 0 when zoom is unsupported and
        // zoomTo() clamps every request to 0.
        currZoomFactor = 0;

        if( zoomEnabled ) {
            maxZoomFactor = params_2.getMaxZoom();
            try {
                // Some devices report ratios the platform cannot parse; zoom is then disabled
                // entirely.
                zoomRatios = params_2.getZoomRatios();
            } catch (NumberFormatException e) {
                Ant.e(TAG, "NumberFormatException in getZoomRatios()");
                e.printStackTrace();

                zoomEnabled = false;
                zoomRatios = null;
            }
        }

        Ant.d(TAG, "maxZoomFactor = " + maxZoomFactor);
        Ant.d(TAG, "zoom ratios = " + zoomRatios);
    }

    /**
     * Check all supported focus modes.
     */
    private void checkFocus() {
        supportedFocusModes = params_2.getSupportedFocusModes();
        // Assumes the focus mode list is non-null; an unsupported auto mode leaves the current
        // focus mode unchanged.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params_2.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        else {
            Ant.d(TAG, supportedFocusModes);
        }

        // The area lists are created here, so focusArea() is valid only after construction has run
        // checkFocus().
        focusAreas = new ArrayList<Camera.Area>();
        metheringAreas = new ArrayList<Camera.Area>();

        Ant.d("CameraActivity", "focus checked");
    }

    /**
     * Swith focus mode of the camera.
     * @param newMode
     * @return
     */
    public boolean changeFocusMode(String newMode) {
        if ( supportedFocusModes != null && supportedFocusModes.contains(newMode) ){
            params_2.setFocusMode( newMode );
            updateParams();

            return true;
        }
        else
            return false;
    }

    /**
     * Determine if flash is enabled to prevent redesign in the future.
     * @return
     */
    public boolean isFlashEnabled() {
        return this.flashEnabled;
    }

    /**
     * Determine if zoom is enabled to prevent redesign in the future.
     * @return
     */
    public boolean isZoomEnabled(){
        return this.zoomEnabled;
    }

    /**
     * Get max zoom factor of camera.
     * @return
     */
    public int getMaxZoomFactor() {
        return this.maxZoomFactor;
    }

    /**
     * Current camera's zoom factor
     * @return
     */
    public int getCurrentZoomFactor() {
        return this.currZoomFactor;
    }

    /**
     * Cancel all focus and metering areas.
     */
    @SuppressLint("NewApi")
    public void clearFocusAreas() {
        // Focus and metering areas need API level 14; listeners are notified only when something
        // actually changed.
        if( Build.VERSION.SDK_INT >= 14 ) {
            Ant.d(TAG, "clearFocusAreas()");
            boolean update_parameters = false;
            if (params_2.getMaxNumFocusAreas() > 0) {
                params_2.setFocusAreas(null);
                update_parameters = true;
            }
            if (params_2.getMaxNumMeteringAreas() > 0) {
                params_2.setMeteringAreas(null);
                update_parameters = true;
            }

            if (update_parameters) {
                updateParams();
            }
        }
    }

    /**
     * Set zoom to a specific factor.
     * @param new_zoom_factor
     * @param update_seek_bar
     */
    public void zoomTo(int new_zoom_factor, boolean update_seek_bar) {
        Ant.d(TAG, "ZoomTo(): " + new_zoom_factor);

        if( new_zoom_factor < ZOOM_FACTOR_MIN )
            new_zoom_factor = ZOOM_FACTOR_MIN;
        if( new_zoom_factor > maxZoomFactor )
            new_zoom_factor = maxZoomFactor;

        //already at that factor
        if( new_zoom_factor + ZOOM_FACTOR_MIN == currZoomFactor )
            return;

        if( !zoomEnabled )
            return;

        Ant.d(TAG, "zoom was: " + params_2.getZoom());
        params_2.setZoom(new_zoom_factor + ZOOM_FACTOR_MIN);
        try {
            this.currZoomFactor = new_zoom_factor + ZOOM_FACTOR_MIN;

            updateParams();

            if (update_seek_bar)
                updateZoomProgress(this.maxZoomFactor - this.currZoomFactor);
        } catch (RuntimeException e) {
            Ant.e(TAG, "runtime exception in ZoomTo()");
            e.printStackTrace();
        }
    }

    /**
     * Set focus areas using a {@link android.graphics.Rect}.
     * @param touchRect
     */
    public void focusArea(Rect touchRect) {
        focusAreas.clear();
        metheringAreas.clear();

        Camera.Area area = new Camera.Area(touchRect, 1000);
        focusAreas.add(area);

        Ant.d(TAG, "focusAreas has count " + focusAreas.size());
        metheringAreas.add(area);

        Ant.d(TAG, "max num of metering areas = " + params_2.getMaxNumMeteringAreas() + ", focus areas = " + params_2.getMaxNumFocusAreas());
        if( params_2.getMaxNumFocusAreas() > 0 )
        {
            params_2.setFocusAreas(focusAreas);
            // Reads back the first area only to log the rectangle the parameters now hold.
            Rect r = params_2.getFocusAreas().get(0).rect;
            Ant.d(TAG, "getFocusAreas " + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
        }
        if( params_2.getMaxNumMeteringAreas() > 0 ) {
            params_2.setMeteringAreas( metheringAreas );
            Rect r = params_2.getMeteringAreas().get(0).rect;
            Ant.d(TAG, "getMeteringAreas " + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
        }

        requestUpdate();
    }

    /**
     * Set key-value pair as integer.
     * @param key
     * @param value
     * @param update_params
     */
    public void set(String key, int value, boolean update_params){
        this.params_2.set(key, value);
        if (update_params) updateParams();
    }

    /**
     * Set key-value pair as String.
     * @param key
     * @param value
     * @param update_params
     */
    public void set(String key, String value, boolean update_params){
        this.params_2.set(key, value);
        if (update_params) updateParams();
    }

    /**
     * Remove value by key
     * @param key
     * @param update_params
     */
    public void remove(String key, boolean update_params){
        this.params_2.remove(key);
        if (update_params) updateParams();
    }

    /**
     *  Getters
     */
    public Camera.Size getPictureSize(){
        return this.params_2.getPictureSize();
    }

    /**
     * Request to update all parameters
     */
    public void requestUpdate() {
        updateParams();
    }

    /**
     * Set rotation of the camera and saved image.
     * @param rotation
     */
    public void setRotation(int rotation) {
        params_2.setRotation(rotation);
    }

    /**
     * Set jpeg quality value.
     * @param q
     */
    public void setJpegQulity(int q) {
        params_2.setJpegQuality(q);
    }

    /**
     * Set IParametersUpdateListener if holder want to get notification on parameters changes.
     * @param mUpdateListener
     */
    public void setParametersUpdateListener(IParametersUpdateListener mUpdateListener) {
        this.mUpdateListener = mUpdateListener;
    }

    /**
     * Notify the {@link IParametersUpdateListener} about changed parameters.
     */
    private void updateParams() {
        // Listeners receive the live params_2 object, not a copy, so their changes also affect
        // this instance.
        if (this.mUpdateListener != null)
            mUpdateListener.onParametersUpdate(this.params_2);
    }

    private void updateZoomProgress(int progress){
        if (this.mUpdateListener != null)
            mUpdateListener.updateZoomSeekBarProgress(progress);
    }
}
