/*
 * Runnable that shows one attachment in its target view. It returns early if the view was
 * collected or reused for another item, and can show a placeholder first. It then looks the bitmap
 * up in the loader's memory cache, and on a miss decodes exactlyFile from disk and caches it. If
 * neither gives a bitmap, the work passes to the loader's scale task along with this task. View
 * updates are posted through the given Handler rather than made on the running thread.
 */
package ru.selrotor.imageloader.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.imageloader.SPImageLoaderImpl;
import ru.selrotor.ticket.SPLog;

public class SPDisplayPreviewTask implements Runnable {

	public static final String TAG = SPDisplayPreviewTask.class.getSimpleName();
	 	
	private Handler handler;
	private SPImageLoaderImpl imageLoader;
	private SPAttachInfo attachInfo;	
	private boolean needDisplayPlaceHolder;
	
	public SPDisplayPreviewTask(SPImageLoaderImpl imageLoader, 
								  SPAttachInfo attachInfo, 
								  boolean needDisplayPlaceHolder,
								  Handler handler) {
		this.imageLoader = imageLoader;
		this.attachInfo = attachInfo;		
		this.needDisplayPlaceHolder = needDisplayPlaceHolder;
		this.handler = handler;
	}

	@Override
	public void run() {
		runDisplayTask();
	}
	
	private void runDisplayTask() {
		SPLog.d(TAG, "runDisplayTask (" + attachInfo.relPath + ") threadName: " + Thread.currentThread().getName(), false);
        // Calendar cells are checked by their day key and plain image views by the cache key, so a
        // stale request returns before any decoding.
        if(attachInfo.isCalendarCell) {
            if(attachInfo.isDayViewCollected() || imageLoader.isDayViewReused(attachInfo.getDayView(), attachInfo.cellInfo.dayKey)) {
                SPLog.d(TAG, "Display task not actual (DayView)", false);
                return;
            }
        }
        else {
            if(attachInfo.isImageViewCollected() || imageLoader.isImageViewReused(attachInfo.getImageView(), attachInfo.key)) {
                SPLog.d(TAG, "Display task not actual (ImageView)", false);
                return;
            }
        }
		loadAndDisplayPlaceHolderIfNeed();		
		// On a cache miss the exact file is decoded only if it exists, and a successful decode is
		// stored under key so the next request skips the disk.
		Bitmap exactlyBitmap = imageLoader.getFromCache(attachInfo.key); 
		if(exactlyBitmap == null) {
			boolean exactlyFileExists = attachInfo.exaclyFileExists();
			SPLog.d(TAG, "exactlyFileExists (" + attachInfo.exactlyFile.getPath() + ") = " + exactlyFileExists, false);
			if(exactlyFileExists) {			
				exactlyBitmap = decodeBitmap();
				if(exactlyBitmap != null) {
					imageLoader.putToCache(attachInfo.key, exactlyBitmap);	
				}
			}
		}		
		if(exactlyBitmap != null) {
			displayBitmap(exactlyBitmap, attachInfo.key);
		} else {
			// With no exact bitmap, the loader's scale task takes over and is also given this
			// task.
			imageLoader.createAndExecuteScaleTask(attachInfo, this);
		}
	}	
	
	private void loadAndDisplayPlaceHolderIfNeed() {
		SPLog.d(TAG, "loadAndDisplayPlaceHolderIfNeed() needDisplayPlaceHolder = " + needDisplayPlaceHolder, false);
		// Uses the flag passed to this task, not attachInfo.needDisplayPlaceHolder. The
		// placeholder is decoded from resources on each call and cached under phKey. It is then
		// shown under key, so the reuse check matches the real image.
		if(needDisplayPlaceHolder) {
			Bitmap phBitmap = BitmapFactory.decodeResource(imageLoader.getResources(), attachInfo.placeHolderID, attachInfo.options); 
			SPLog.d(TAG, "phBitmap = " + phBitmap, false);
			imageLoader.putToCache(attachInfo.phKey, phBitmap);
			displayBitmap(phBitmap, attachInfo.key);
		}		
	}
	
	private Bitmap decodeBitmap() {
		SPLog.d(TAG, "decodeBitmap (" + attachInfo.relPath + ")", false);
		// Caller-supplied options, such as a sample size, are used when present; otherwise the
		// image is decoded with default options. Null means the decode failed.
		BitmapFactory.Options options = attachInfo.options != null ? attachInfo.options : new BitmapFactory.Options();
		Bitmap exactlyBitmap = BitmapFactory.decodeFile(attachInfo.exactlyFile.getPath(), options);		
		SPLog.d(TAG, "DECODE BITMAP (" + attachInfo.relPath + ") SUCCESS = " + (exactlyBitmap != null), false);
		if(exactlyBitmap != null) {
			SPLog.d(TAG,	"bitmap params w:" + exactlyBitmap.getWidth() + 
					            " h:" + exactlyBitmap.getHeight() + 
					            " iss:" + options.inSampleSize, false);
		}
		return exactlyBitmap;		
	}
	
	private void displayBitmap(final Bitmap bmp, final String k) {
		SPLog.d(TAG, "displayBitmap (" + k + ")", false);
		if(attachInfo.isCalendarCell) {
			final DayView dayView = attachInfo.getDayView();
			// Reuse is checked again here, because the view may have been bound to another item
			// while this task was decoding.
			if(dayView != null && !imageLoader.isDayViewReused(dayView, attachInfo.cellInfo.dayKey)) {
				Runnable r = new Runnable() {
					public void run() {
						dayView.imageLoaded(attachInfo.cellInfo, bmp);
					}
				};
				// The view is changed only inside the runnable posted to handler, on that
				// handler's thread.
				handler.post(r);
			}
		}
		else {
			final ImageView iv = attachInfo.getImageView();
			if(iv != null && !imageLoader.isImageViewReused(iv, k)) {
				Runnable r = new Runnable() {
					public void run() {
						iv.setImageBitmap(bmp);
					}
				};
				handler.post(r);
			}
		}
	}	
}
