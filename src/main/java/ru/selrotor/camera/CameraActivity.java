/*
 * Runs a photo-capture screen: it shows a live camera preview, collects the paths of taken photos,
 * and hands that list back to the calling activity. Adding the preview surface makes
 * surfaceCreated open a CameraWrapper, which reports captures, save errors, base orientation and
 * parameter changes back through the listener methods here. An OrientationEventListener turns
 * sensor degrees into an EXIF orientation that tags each capture and rotates the buttons. The
 * imagesPaths list is shared by the thumbnail adapter, the counter, saved state and the result
 * intent. onPause closes the camera and removes the preview, and onResume re-adds it so the camera
 * reopens.
 */
package ru.selrotor.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import params.Ant;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.ui.widgets.HorizontalListView;
import ru.selrotor.ui.widgets.IRemoveFromView;

public class CameraActivity extends SPRootActivity implements View.OnClickListener, SurfaceHolder.Callback, IParametersUpdateListener, ICameraListener, View.OnTouchListener, AdapterView.OnItemClickListener{

	/**
	 * Key used for the path list in both the saved instance state and the result intent extra.
	 */
	public static final String PATH = "path";
	
	private final String TAG = CameraActivity.class.getSimpleName();
	
	private RotateImageView flashButton;
	
	FrameLayout preview;
	/**
	 * Replaced by a new wrapper on every openCamera call and closed on pause, surface destruction
	 * and camera switch.
	 */
	private CameraWrapper camera;
	private SurfaceHolder surfaceHolder;
	private CameraPreview mPreview;
	private SPImageLoader imageLoader;
	
	/**
	 * Starts at 0, which equals CAMERA_FACING_BACK, and is toggled between the front and back
	 * constants by the switch button.
	 */
	private int cameraId = 0;

	private File pictureFile;
	private String filePath;
	private RotateImageView captured;
	private RotateImageView tvCount;
	private SeekBar zoomSeekBar;
	private OrientationEventListener orientationEventListener;
	private LocationInfo currLocation;
	private HorizontalListView imagesList;
	/**
	 * The same list instance is given to ImageListAdapter, so adding or removing here changes what
	 * the thumbnail strip shows once it is notified.
	 */
	private ArrayList<String> imagesPaths;
	private ImageListAdapter mImagesAdapter;
	
	/**
	 * Flipped only when the slide animation ends, so it always describes the strip's settled
	 * position.
	 */
	private boolean isImageListOpened = false;
	
	/**
	 * The last EXIF orientation derived from the sensor; capturePhoto passes it to takePicture.
	 */
	private int exif_orientation = ExifInterface.ORIENTATION_NORMAL;
	/**
	 * Degrees last applied to the rotated buttons, reused for the capture overlay and for
	 * thumbnails drawn later.
	 */
	private int currentRotation = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ant.d(TAG, "onCreate");
		setContentView(R.layout.sp_camera);
		// Paths are restored before createUI so the adapter and counter start with the photos
		// taken before recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey(PATH)) {
			imagesPaths = savedInstanceState.getStringArrayList(PATH);
		}
		// Location is refreshed this early so currLocation is available when takePicture needs it.
		setupLocation();
		createOrientationListener();
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		// The camera is not opened here; it opens only once the added surface reports
		// surfaceCreated.
		addPreview();
		imageLoader = SPHelper.getApp(this).getImageLoader();
		createUI();
	}

	private void createUI() {
		zoomSeekBar = (SeekBar) findViewById(R.id.zoom_seekbar);
		tvCount = (RotateImageView) findViewById(R.id.cam_tv_count);
		imagesList = (HorizontalListView) findViewById(R.id.camera_image_list);
		flashButton = (RotateImageView) findViewById(R.id.flash_btn);
		// A new empty list is created only when nothing was restored from the bundle.
		if (imagesPaths == null) {
			imagesPaths = new ArrayList<String>();
		}
		mImagesAdapter = new ImageListAdapter(this, imagesPaths);
		imagesList.setAdapter(mImagesAdapter);
		// The count is drawn as a TextDrawable inside a RotateImageView so it can rotate like the
		// other buttons.
		tvCount.setImageDrawable(new TextDrawable(getResources(), String.valueOf(imagesPaths.size()), true));
		addClickers();
		
		captured = (RotateImageView) findViewById(R.id.photo_preview);
		// Done stays invisible while there are no photos to return.
		findViewById(R.id.cam_done_btn).setVisibility(imagesPaths.size() == 0? View.INVISIBLE : View.VISIBLE);
		flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_holo_light));
		((RotateImageView)findViewById(R.id.cam_switch_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_photo_facing_holo_light));
		((RotateImageView)findViewById(R.id.cam_done_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_done_holo_light));
	}

	private void addClickers() {
		tvCount.setOnClickListener(this);
		findViewById(R.id.button_capture).setOnClickListener(this);
		findViewById(R.id.flash_btn).setOnClickListener(this);
		findViewById(R.id.cam_switch_btn).setOnClickListener(this);
		findViewById(R.id.cam_done_btn).setOnClickListener(this);
		// Consuming every touch on the strip container keeps those touches from reaching the
		// preview behind it and triggering tap-to-focus.
		findViewById(R.id.camera_image_list_container).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void showSavingPictureErrorToast(){
		Toast.makeText(this, "cant save pic", Toast.LENGTH_SHORT).show();
	}
	
	private void setupLocation(){
		currLocation = new LocationInfo(this);
		currLocation.refresh(this);

	}
	
	/*
	 * Обработчик вращения устройства: вычисляет EXIF ориентацию и поворачивает элементы интерфейса.
	 */
	private void onOrientationChanged(int orientation) {
        // The sensor reports UNKNOWN when the device lies flat, and the last orientation is kept.
        if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
          return;
        }
        // преобразовываем orientation в 0, 90, 180, 270
        int orientation_position = orientation / 90;
        // чтобы не было резких переходов 360 <-> 0.
        // а было 360, 0, 90, 180
        if((orientation - orientation_position * 90) > 45) {
          if(orientation_position == 3) {
            orientation_position = 0;
          } else {
            orientation_position++;
          }
        }

        // The previous value is kept so the views rotate only when the quadrant actually changes,
        // not on every sensor event.
        int old_exif_orientation = exif_orientation;

        // выставить EXIF ориентацию
        switch (orientation_position) {
          case 0:
            exif_orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
          case 1:
            exif_orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
          case 2:
            exif_orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
          default:
            exif_orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        }
        if(old_exif_orientation != exif_orientation) {
        	// CameraHelper converts the EXIF constant back to degrees for the views.
        	int rotateTo = CameraHelper.getDegreesFromEXIF(exif_orientation);
        	Ant.d(TAG, "rotate views to " + rotateTo);
        	rotateLayoutTo(rotateTo);
        }
 
	}
	
	/**
	 * Rotates each control to the given degrees and records them in currentRotation, so views
	 * created afterwards match.
	 */
	private void rotateLayoutTo(int toDegrees){
		Ant.d(TAG, "rotate to " + toDegrees);
		flashButton.setOrientation(toDegrees, true);
		((RotateImageView)findViewById(R.id.cam_switch_btn)).setOrientation(toDegrees, true);
		((RotateImageView)findViewById(R.id.cam_done_btn)).setOrientation(toDegrees, true);
		tvCount.setOrientation(toDegrees, true);
		imagesList.rotateTo(toDegrees);
		
		currentRotation = toDegrees;
	}
	
	/**
	 * Создаем новую поверхность(preview) для камеры
	 */
	private void setupPreview(){
		// The activity registers as the SurfaceHolder callback, so surface creation and
		// destruction drive opening and closing the camera. The touch listener provides
		// tap-to-focus.
		mPreview = new CameraPreview(this);
		// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
		mPreview.getHolder().addCallback(this);
		mPreview.setDrawingCacheQuality(100);
		mPreview.setDrawingCacheEnabled(true);
		mPreview.setZOrderOnTop(false);
		mPreview.setOnTouchListener(this); 
		surfaceHolder = mPreview.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
	}
	
	/**
	 * Открываем камеру, настраиваем необходимые параметры
	 */
	private void openCamera(){
		camera = new CameraWrapper();
		// If the wrapper cannot open the camera, the activity finishes. Otherwise the zoom bar and
		// flash icon read params_2, so they must run after the open succeeds.
		if(!camera.openCamera(this, this, preview, cameraId)){
			Ant.d(TAG, "openCamera fails");
			finish();
		}else{
			Ant.d(TAG, "openCamera success");
			camera.startCameraPreview(mPreview);
			camera.setCameraListener(this);
			camera.params_2.setParametersUpdateListener(this);
			installZoomSeekBar();
			refreshFlash();
		}
	}
	
	private void addPreview(){
		setupPreview();
		preview.addView(mPreview);
	}
	
	/**
	 * The callback is removed before the view is detached, so the surface destruction caused by
	 * removal does not close the camera a second time. Clearing mPreview tells onResume to rebuild
	 * it.
	 */
	private void removePreview(){
		mPreview.getHolder().removeCallback(this);
		preview.removeView(mPreview);
		mPreview = null;
		Ant.d(TAG, "done w preview");
	}
	
	private void refreshFlash(){
		// Mode codes map to icons: 0 shows off, 2 shows auto, and 1 or -1 show on. Any other value
		// leaves the icon unchanged.
		switch (camera.params_2.getCurrentFlashMode()){
			case -1:
			case 1:{
				flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_holo_light));
				break;
			}
			case 0:{
				flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off_holo_light));
				break;
			}
			case 2:{
				flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto_holo_light));
				break;
			}
		}
		
	}
	
	private void installZoomSeekBar(){
		if(camera.params_2.isZoomEnabled()){
			// The bar range runs from 0 to the camera's maximum zoom factor, and each progress
			// step is passed directly to zoomTo.
			zoomSeekBar.setMax(camera.params_2.getMaxZoomFactor() + 0);
			zoomSeekBar.setProgress(0);
			zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// After a zoom drag ends, focus is requested at the preview centre. For a
					// 1080x1920 preview, (540, 960) maps to (15, 15).
					Rect touchRect = getTransposedRect(preview.getWidth() / 2, preview.getHeight() / 2);
			        camera.focusArea(touchRect);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					camera.params_2.zoomTo(progress, false);
				}
			});
			// Only the activated state changes, and the change listener is attached only when zoom
			// is supported.
			zoomSeekBar.setActivated(true);
		}else{
			zoomSeekBar.setActivated(false);
		}
	}
	
	/**
	 * Создаем лисенер ориентации устройства
	 */
	private void createOrientationListener(){
		// This wraps the activity's own method. It is enabled in onResume and disabled in onPause.
		orientationEventListener = new OrientationEventListener(this) {
			  @Override
			  public void onOrientationChanged(int orientation) {
			    CameraActivity.this.onOrientationChanged(orientation);
			  }
		};
	}
	
	
	private void capturePhoto(){
		camera.takePicture(exif_orientation, currLocation, true);
		// The capture listener is removed so repeated presses cannot start another capture.
		// onCameraPictureTaking reattaches it after the preview restarts.
		findViewById(R.id.button_capture).setOnClickListener(null);
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cam_switch_btn:
                // Switching happens only with more than one camera. The listener is detached and
                // reattached 700 ms later to throttle repeated switches.
                if (Camera.getNumberOfCameras() > 1) {
                	v.setOnClickListener(null);
                	Ant.d(TAG, "number of cameras = " + Camera.getNumberOfCameras());
                	// Any id other than front becomes front, and front becomes back.
                	cameraId = cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT?Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    // The old camera is closed before openCamera replaces the camera field with a
                    // new wrapper.
                    camera.closeCamera();
                    openCamera();
	                v.postDelayed(new Runnable(){
	                	@Override
	                	public void run(){
			                findViewById(R.id.cam_switch_btn).setOnClickListener(CameraActivity.this);
	                	}
	                }, 700);
                } else {
                    return;
                }
                break;
            case R.id.flash_btn:
            	camera.params_2.changeFlashMode();
            	refreshFlash();
                break;
            case R.id.button_capture:
                capturePhoto();
                break;
            case R.id.cam_tv_count:
            {
            	// The strip container slides by the height of relativeLayout1: upward when closed,
            	// downward when open.
            	final View toAnimate = findViewById(R.id.camera_image_list_container);
            	toAnimate.clearAnimation();
            	float listHeight = findViewById(R.id.relativeLayout1).getHeight();
            	float fromY = 0;
            	float toY = 0;
            	if(isImageListOpened){
            		toY = listHeight;
            	}else{
            		toY = -listHeight;
            	}
            	Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.ABSOLUTE, fromY,
            			TranslateAnimation.ABSOLUTE, toY);
            	anim.setDuration(200);
            	// fillAfter holds the end position until onAnimationEnd swaps it for a real layout
            	// rule.
            	anim.setFillAfter(true);
            	// The state is captured before the animation because isImageListOpened flips only
            	// when it ends.
            	final boolean currState = isImageListOpened;
            	anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						toAnimate.clearAnimation();
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		            	// A strip that was open is closed by aligning it to the parent bottom; one
		            	// that was closed is opened by placing it above relativeLayout1.
		            	if(currState){
		            		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		            	}else{
		            		lp.addRule(RelativeLayout.ABOVE, R.id.relativeLayout1);
		            	}
		            	toAnimate.setLayoutParams(lp);
		            	isImageListOpened = !isImageListOpened;
		            	// Thumbnail clicks open the viewer only while the strip is open.
		            	imagesList.setOnItemClickListener(isImageListOpened? CameraActivity.this : null);
		            	
					}
				});
            	findViewById(R.id.camera_image_list_container).startAnimation(anim);
            	break;
            }

            case R.id.cam_done_btn:
				// Done with no photos does nothing.
				if(imagesPaths.size() != 0){
					sendResult(RESULT_OK);
				}
                break;
        }

    }
	
	  @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean result;
	    switch (event.getKeyCode()) {
	      // The volume keys step zoom progress by one within 0 to max, which reaches zoomTo
	      // through the bar's listener when it is installed. Both actions are consumed, so the
	      // system volume does not change.
	      case KeyEvent.KEYCODE_VOLUME_UP:
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	int progress = zoomSeekBar.getProgress();
	        	if(progress != zoomSeekBar.getMax()){
		        	zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 1);
	        	}
	        }
	        result = true;
	        break;
	      case KeyEvent.KEYCODE_VOLUME_DOWN:
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	int progress = zoomSeekBar.getProgress();
	        	if(progress != 0){
		        	zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 1);
	        	}
	        }
	        result = true;
	        break;
		// The hardware camera key captures on key down, and the key up is consumed.
		case KeyEvent.KEYCODE_CAMERA:
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				capturePhoto();
			}
			result = true;
			break;
	      default:
	        result = super.dispatchKeyEvent(event);
	        break;
	    }
	    return result;
	  }
	
	
	@Override
	public void onResume(){
		super.onResume();
		// onPause removed the preview, so re-adding it here leads to surfaceCreated and
		// openCamera. After onCreate, mPreview already exists and is not added twice.
		if(mPreview == null){
			addPreview();
		}
        Log.d(TAG, "onResume");
        if(orientationEventListener == null){
        	createOrientationListener();
        }
        orientationEventListener.enable();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
		// The camera is closed before the preview is removed.
		orientationEventListener.disable();
		Ant.d(TAG, "start closing camera");
		camera.closeCamera();
		Ant.d(TAG, "start closing preivew");
		removePreview();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Ant.d(TAG, "surfaceCreated");
    	// The camera is opened each time a preview surface appears.
    	openCamera();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// This covers the surface being destroyed while its callback is still registered.
		camera.closeCamera();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Ant.d(TAG, "restore");
		// The path list is read before super restores the view state.
		imagesPaths = savedInstanceState.getStringArrayList(PATH);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Ant.d(TAG, "save");
		// The list is saved only when it exists, which is why onCreate checks containsKey.
		if(imagesPaths != null){
			outState.putStringArrayList(PATH, imagesPaths);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onParametersUpdate(Camera.Parameters params) {
		Ant.d(TAG, "try to set params");
		// Parameter changes made through params_2 are applied to the camera through the wrapper.
		camera.setParameters(params);
		Ant.d(TAG, "set params ok!");
	}
	
	@Override
	public void updateZoomSeekBarProgress(int progress) {
		// Setting progress fires onProgressChanged, so the camera zoom follows when that listener
		// is installed.
		zoomSeekBar.setProgress(progress);		
	}
	
	@Override
	public void onCameraBaseOrientation(int orientation) {
		// The screen orientation is locked to the one the camera reports.
		setRequestedOrientation(orientation);
	}
	
	@Override
	public void onCameraSaveError() {
		// The activity finishes without calling setResult, so the caller receives the default
		// RESULT_CANCELED.
		showSavingPictureErrorToast();
		finish();
		
	}
	
	@Override
	public void onCameraPictureTaking(String filePath) {
		// The saved photo is shown in the overlay, sized to the preview and rotated by its EXIF
		// tag. Its path is then added to the list, and the counter, adapter and done button are
		// updated.
		int degreeToRotate = CameraHelper.getOrientationDegreeFromExif(filePath);
		captured.setOrientation(currentRotation, false);
	    imageLoader.displayImage(filePath, captured, degreeToRotate, preview.getWidth(), preview.getHeight(), false);
    
		this.filePath = filePath;
		imagesPaths.add(filePath);
        tvCount.setImageDrawable(new TextDrawable(getResources(), String.valueOf(imagesPaths.size()), true));
		mImagesAdapter.notifyDataSetChanged();
		findViewById(R.id.cam_done_btn).setVisibility(View.VISIBLE);
		((RotateImageView)findViewById(R.id.cam_done_btn)).setOrientation(currentRotation, false);
		// After 100 ms the preview restarts, the overlay animates toward the counter, and the
		// capture button listener is restored.
		new Handler().postDelayed(new Runnable() {

		    @Override
		    public void run() {
		        camera.startCameraPreview(mPreview);
		        animatePhoto();
		        findViewById(R.id.button_capture).setOnClickListener(CameraActivity.this);
		    }
		}, 100);

	}
	
	private void animatePhoto(){
		// Scale, fade and translate run together for 300 ms with linear timing. For example, a
		// 1080-wide preview and a 120-wide counter scale the width to about 0.111, while the
		// overlay moves by the counter's window position.
		AnimationSet set = new AnimationSet(true);
	    final int time = 300;
	    int[] loc = new int[2];
	    tvCount.getLocationInWindow(loc);
        float fromX = preview.getRight() / (float)2;
        float toX = loc[0];
        
        float fromY = preview.getBottom() / (float)2;
        float toY = loc[1];
	    
		final Animation translateAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, toX,
				TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, toY);
		Ant.d(TAG, "points = " + fromX + ", "+ toX +", " + fromY + ", " + toY);
	    Animation scaleAnim = new ScaleAnimation(1, (float)tvCount.getWidth() / preview.getWidth() , 1, (float)tvCount.getHeight() / preview.getHeight());
	    Animation fadeAnim = new AlphaAnimation( 1,  0 );
		set.setFillAfter(false);
		set.setDuration( time );
		set.setInterpolator(new LinearInterpolator());
		set.addAnimation(scaleAnim);
		set.addAnimation( fadeAnim );
		set.addAnimation(translateAnim);
	    captured.startAnimation( set );
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The bitmap is cleared at the end, so the overlay does not keep showing the last
				// photo.
				captured.setBitmap(null);
				captured.setBackgroundColor(Color.TRANSPARENT);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
	}
	
	/**
	 * The path list is returned only when it is non-empty and the result is not RESULT_CANCELED;
	 * otherwise the result is canceled. The activity finishes either way.
	 */
	private void sendResult(int result){
		if(imagesPaths.size() != 0 && result != RESULT_CANCELED){
			Intent intent = new Intent();
			intent.putStringArrayListExtra(PATH, imagesPaths);
			setResult(RESULT_OK, intent);
		}else{
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP focuses, at the lift point. Returning true for ACTION_DOWN is what lets
		// the view receive the rest of the gesture.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				event.getX();
				event.getY();
				break;
			}
			case MotionEvent.ACTION_UP:{
				float x = event.getX();
				float y = event.getY();
				Rect touchRect = getTransposedRect(x, y);
		        camera.focusArea(touchRect);
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				event.getX();
				event.getY();
				break;
			}
		}
		return true;
	}
	
	/**
	 * Maps view coordinates linearly into the camera's -1000 to 1000 area space, where x = 0 gives
	 * -970 and x = w gives 1000. A 20x20 box is built around the result.
	 */
	private Rect getTransposedRect(float x, float y){
		int[] loc = new int[2];
		preview.getLocationOnScreen(loc);
		int w = preview.getWidth();
		int h = preview.getHeight();
		int l = 0;
		int t = loc[1];
		int r = w;
		int b = t + h;
		
		// nX, nY should be between -1000 and 1000
		int nX = (int) (-970f + 1970 / (float)w * x);
		int nY = (int) (-970f + 1970 / (float)h * y);
		
		Ant.d(TAG, "old point = " + x + ", " + y + ". new point located at " + nX + ", "+nY);
		Ant.d(CameraActivity.class.getSimpleName(), "VIEW LOCATION: " + l + ", " + t + ", " + r + ", " + b);
		Rect rect = new Rect(nX - 10, nY - 10, nX+10, nY+10);
		return rect;
	}
	
	/**
	 * Backs the thumbnail strip with the activity's path list.
	 */
	private class ImageListAdapter extends BaseAdapter implements IRemoveFromView{

	    private LayoutInflater inflater;
	    private List<String> images = null;
		
		public ImageListAdapter(Context context, List<String> filePath){
			inflater = LayoutInflater.from(context);
			images = filePath;
		}
		
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = inflater.inflate(R.layout.camera_image_item, parent, false);
			}
			RotateImageView imv = (RotateImageView) v.findViewById(R.id.camera_image);
			int degreeToRotate = CameraHelper.getOrientationDegreeFromExif(images.get(position));
			imv.setOrientation(currentRotation, false);
			// Thumbnails load at 125x125, with the photo's EXIF rotation and the current UI
			// rotation.
			imageLoader.displayImage(images.get(position), imv, degreeToRotate, 125, 125);
			return v;
		}

		@Override
		public void onRemoveCallbackFromView(int position) {
			String fileName = imagesPaths.get(position);
			imagesPaths.remove(position);
			if(imagesPaths.size() == 0){
				findViewById(R.id.cam_done_btn).setVisibility(View.INVISIBLE);
			}
	        tvCount.setImageDrawable(new TextDrawable(getResources(), String.valueOf(imagesPaths.size()), true));
			notifyDataSetChanged();
			new DeleteFileTask().execute(new String[]{fileName});
			
		}
		
		/**
		 * Collects every file in the CameraHelper output directory, not only those listed, and
		 * deletes them in the background.
		 */
		public void clear(){
			File dir = CameraHelper.getOutputMediaFilesDir(CameraActivity.this);
			if(dir != null){
				File[] files = dir.listFiles();
				String[] paths = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					paths[i] = files[i].getAbsolutePath();
				}
				new DeleteFileTask().execute(paths);
			}
		}
		
		private class DeleteFileTask extends AsyncTask<String, Void, Void> {
			
			@Override
			protected Void doInBackground(String... params) {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						File target = new File(params[i]);
						target.delete();
					}
				}
				return null;
			}
			
		}
		
	}


	/**
	 * Yes returns the collected photos. No deletes the output directory's files and cancels.
	 */
	public void showDialog(){
        new AlertDialog.Builder(this)
                .setMessage(R.string.camera_save_dialog)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	sendResult(RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	mImagesAdapter.clear();
                    	sendResult(RESULT_CANCELED);
                    }
                })
                .create().show();

	}
	
	
    @Override
    public void onBackPressed(){
    	// With photos taken, back asks whether to keep them. Without photos, the default back
    	// behaviour runs.
    	if(imagesPaths.size() > 0){
    		showDialog();
    	}else{
            super.onBackPressed();
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens PhotoActivity with the full list and the tapped position; this listener is set
		// only while the strip is open.
		PhotoActivity.open(this, imagesPaths, position);
	}
}
