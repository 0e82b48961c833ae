/*
 * Callback for updated Camera.Parameters and zoom seek-bar progress.
 */
package ru.selrotor.camera;

import android.hardware.Camera;

public interface IParametersUpdateListener {
    void onParametersUpdate(Camera.Parameters params);

	void updateZoomSeekBarProgress(int progress);
}
