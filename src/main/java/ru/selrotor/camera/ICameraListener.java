package ru.selrotor.camera;

/**
 * Callbacks from CameraWrapper, all delivered on the camera callback thread.
 */
public interface ICameraListener {
	/**
	 * Запрос изменения поворота устройства
	 * @param orientation
	 */
	void onCameraBaseOrientation(int orientation);
	
	/**
	 * После сохранения файла
	 */
	void onCameraPictureTaking(String path);

	/**
	 * При ошибке сохранения файла, напр. нет места
	 */
	void onCameraSaveError();
}
