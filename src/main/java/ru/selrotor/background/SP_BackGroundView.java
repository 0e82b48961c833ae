/*
 * A SurfaceView that fills itself with a vertical grey gradient and draws two to five cloud
 * bitmaps that drift sideways. surfaceCreated measures the view, decodes the bitmaps, builds the
 * SP_CloudHolder objects and starts the SP_DrawerThread, replacing it if it has already finished.
 * surfaceDestroyed stops that thread and joins it before the clouds and bitmaps are freed. onPause
 * and onResume only switch the thread's running flag. In the layout editor only the gradient
 * rectangle is painted.
 */
package ru.selrotor.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Calendar;
import java.util.Random;

import params.EMP;

import ru.bossnote.R;

public class SP_BackGroundView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TOG = SP_BackGroundView.class.getSimpleName();

	private SP_CloudHolder[] clouds;
	private int cloudNum;
	/**
	 * Clouds take these drawables in turn, so four resources serve up to five clouds.
	 */
	private int[] cloudResources = new int[]{
			R.drawable.cloud_1_1,
			R.drawable.cloud_1_2,
			R.drawable.cloud_1_3,
			R.drawable.cloud_1_4
	};
	private Bitmap[] cloudBitmaps = new Bitmap[cloudResources.length];
	private Context context;
	private Rect rect;
	private Paint paint;
	private int[] gradientColors = new int[]{0xFFF0F0F0, 0xFFE6E6E6, 0xFFE6E6E6};
	private float[] gradientColorsPosition = new float[]{0.0f, 0.4f, 1.0f};
	private float windSpeed = 0.5f;
	int count;
	private SP_DrawerThread drawerThread;
	private SurfaceHolder holder;
	Calendar calendar;
	float deltaX;
	float deltaY;
	float parallaxX = 0;
	float parallaxY = 0;

	/**
	 * When false, no drawer thread is made and surfaceCreated installs an empty cloud array.
	 */
	private boolean enabled = true;
	
	/**
	 * Outside edit mode this depends on rect and the gradient shader set in surfaceCreated. Each
	 * cloud gets a baseline 20% down the view, for example 200 for a height of 1000.
	 */
	public void draw(Canvas canvas) {
		if(isInEditMode()){
			if(rect == null){
				rect = new Rect(0,0,getMeasuredWidth(), getMeasuredHeight());
				paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, gradientColors, gradientColorsPosition, Shader.TileMode.CLAMP));
			}
			canvas.drawRect(rect, paint);
		}else{
			super.draw(canvas);
			canvas.drawPaint(paint);
			for(int i=0; i<cloudNum; i++){
				if(clouds!=null && clouds[i]!=null){
					clouds[i].draw(canvas, windSpeed, rect, (float)(rect.bottom - rect.top) * 0.2f);
				}
			}
			deltaX = 0;
			deltaY = 0;
		}
	}

	public SP_BackGroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SP_BackGroundView(Context context) {
		super(context);
		init(context);
	}

	public SP_BackGroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		calendar = Calendar.getInstance();
		// The thread is only constructed here; surfaceCreated starts it once there is a surface to
		// draw on.
		if(enabled){
			drawerThread = new SP_DrawerThread(this);
			drawerThread.FPS = 5;
			holder = getHolder();
			holder.addCallback(this);
		}
	}


    /**
     * The offsets are kept until the next draw clears them to zero.
     */
    public void parallax(float deltaX, float deltaY){
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        EMP.d(LOG_TOG, "surfaceDestroyed");
		if(enabled){
			// An interrupted join is retried until the thread has really ended, so resources are
			// never freed while it might still run.
			boolean retry = true;
			drawerThread.setRunning(false);
			while (retry) {
				try {
					// The drawer thread finishes its frame before the clouds it draws are freed.
					drawerThread.join();
					for(SP_CloudHolder cloud : clouds){
						cloud.clear();
					}
					for(Bitmap b: cloudBitmaps){
						b.recycle();
					}
					clouds = null;
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        EMP.d(LOG_TOG, "surfaceCreated");

		if(rect == null){
			rect= new Rect();
		}
		// The clouds share this same Rect object, so filling it in place updates their bounds too.
		getDrawingRect(rect);
		// With a height of 1000, the colour fades from F0 grey at the top to E6 grey at y=400 and
		// stays E6 below.
		paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, gradientColors, gradientColorsPosition, Shader.TileMode.CLAMP));
		
		if(!enabled){
			cloudNum = 0;
			clouds = new SP_CloudHolder[0];
		}else{
			Random random = new Random();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 32-bit colour with alpha and no density scaling keep each cloud at its exact pixel
			// size with transparent edges.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			for(int i=0; i<cloudBitmaps.length; i++){
				cloudBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), cloudResources[i], options);
			}
			windSpeed = 0.5F;
			// nextInt(4) gives 0 to 3, so there are 2 to 5 clouds.
			cloudNum = random.nextInt(4) + 2;
			clouds = new SP_CloudHolder[cloudNum];
			// With 5 clouds, n runs 0,1,2,3,0, so the first and fifth clouds share one bitmap.
			int n = 0;
			for(int i=0; i<cloudNum; i++){
				clouds[i] = new SP_CloudHolder(context, i, cloudNum, cloudBitmaps[n], rect);
				n++;
				if(n == cloudBitmaps.length){
					n=0;
				}
			}
			
			// A thread that is already running is left as it is.
			if(drawerThread.getState() == Thread.State.NEW){
				drawerThread.setRunning(true);
				drawerThread.start();
			}else if(drawerThread.getState() == Thread.State.TERMINATED){
				// a finished thread cannot be restarted, so a new one is created
				drawerThread = new SP_DrawerThread(this);
				drawerThread.setRunning(true);
				drawerThread.start();
			}
		}
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        EMP.d(LOG_TOG, "surfaceChanged("+format+", "+width+", "+height+");");
		getDrawingRect(rect);
	}

	public void onResume(){
		if(drawerThread != null){
			drawerThread.setRunning(true);
		}
	}
	
	public void onPause(){
		if(drawerThread != null){
			drawerThread.setRunning(false);
		}
	}
}
