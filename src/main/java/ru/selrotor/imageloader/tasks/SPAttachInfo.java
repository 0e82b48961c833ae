/*
 * Carries one attachment display request. It holds the target view through a WeakReference, so a
 * pending task does not keep the view alive, plus the ids, cache keys, decode options, size and
 * the two files where the image may be stored. One constructor targets a plain ImageView, the
 * other a calendar DayView cell. Both derive key from relPath and phKey from the placeholder id,
 * then resolve exactlyFile and maxPreviewFile under the user folder.
 */
package ru.selrotor.imageloader.tasks;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.ticket.SPLog;

public class SPAttachInfo {

	public static final String TAG = SPAttachInfo.class.getSimpleName();
	
	public String relPath;
	public String entityID;
	public String attachID;
	public int view;
	public String viewAsString;	
	public String version;
	public WeakReference<ImageView> wImageView;	 
	public BitmapFactory.Options options;
	public int placeHolderID;
	public boolean needDisplayPlaceHolder;
	public String key;
	public String phKey;
	public boolean isCalendarCell = false;
	public WeakReference<DayView> wDayView;
	public DayView.CalendarCellInfo cellInfo;
    public int width;
    public int height;

	public File exactlyFile;
	public File maxPreviewFile;
	/**
	 * View code placed in every maxPreviewFile path, whatever this request's own view is.
	 */
	public static String MAX_VIEW_AS_STRING = String.valueOf(2);

	public SPAttachInfo(	ImageView imageView,
						   	String relPath,
							String entityID, 
							String attachID, 
							int view, 
							int version, 
							BitmapFactory.Options options, 
							int placeHolderID, 
							boolean needDisplayPlaceHolder, 
							File userFolder,
                            int width, int height) {	
		
		wImageView = new WeakReference<ImageView>(imageView);		
		
		this.relPath = relPath;
		this.entityID = entityID; 
		this.attachID = attachID;
		this.view = view;
		this.viewAsString = String.valueOf(view);		
		this.version = String.valueOf(version);
		this.options = options;
		this.placeHolderID = placeHolderID;
		this.needDisplayPlaceHolder = needDisplayPlaceHolder;
		// The relative path doubles as the bitmap cache key, so requests for the same file share
		// one cache entry.
		this.key = relPath;
		this.phKey = String.valueOf(placeHolderID);
        this.width = width;
        this.height = height;
		
		// Must run after the fields above are set, since both files are built from relPath,
		// attachID and version.
		makeExactlyFile(userFolder);
		makeMaxPreviewFile(userFolder);
	}
	
	/**
	 * Parameters come in the order height, width, the reverse of the ImageView constructor.
	 * wImageView stays null, so getImageView returns null and isImageViewCollected returns false.
	 */
	public SPAttachInfo(DayView dayView, DayView.CalendarCellInfo cellInfo, BitmapFactory.Options options, File userFolder, int height, int width) {
		SPLog.d(TAG, "SPAttachInfo <init>", false);
		this.relPath = cellInfo.attachmentPath;
		this.entityID = cellInfo.noteID; 
		this.attachID = cellInfo.attachmentID;
		this.view = cellInfo.attachmentView;
		this.viewAsString = String.valueOf(view);		
		this.version = String.valueOf(cellInfo.attachmentVersion);
		this.options = options;
		// Calendar cells get no placeholder, and phKey becomes the string of 0.
		this.placeHolderID = 0;
		this.needDisplayPlaceHolder = false;
		this.key = relPath;
		this.phKey = String.valueOf(placeHolderID);
		this.wDayView = new WeakReference<DayView>(dayView);
		this.cellInfo = cellInfo;
		this.isCalendarCell = cellInfo != null ? true : false;
        this.width = width;
        this.height = height;
		
		makeExactlyFile(userFolder);
		makeMaxPreviewFile(userFolder);
	}
	
	private void makeExactlyFile(File userFolder) {
		exactlyFile = new File(userFolder, relPath);
	}
	
	private void makeMaxPreviewFile(File userFolder) {		
		String path = SPFileUtils.makeAbsolutelyPath(userFolder.getPath(), attachID, MAX_VIEW_AS_STRING, version);
		maxPreviewFile = new File(path);
	}
	
	public boolean exaclyFileExists() {		
		return exactlyFile.exists();
	}	
	
	public ImageView getImageView() {
		return wImageView == null ? null : wImageView.get();
	}
	
	public boolean isImageViewCollected() {
		// True only when a view was given and has since been collected. A request with no
		// ImageView reference reports false.
		return wImageView == null ? false : (wImageView.get() == null ? true : false);
	}

	public DayView getDayView() {
		// wDayView is set only by the calendar constructor, so this method and isDayViewCollected
		// apply only to calendar-cell requests.
		return wDayView.get();
	}

	public boolean isDayViewCollected() {
		return wDayView.get() == null;
	}
}
