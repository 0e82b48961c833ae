/*
 * Loads preview images into ImageViews and calendar DayViews, serving them from an LRU memory
 * cache when it can and otherwise queuing work on three thread pools for display, scaling and
 * download. Each display request first records, under the view's hashCode, which key that view
 * last asked for, so tasks can later call isImageViewReused or isDayViewReused to see whether the
 * view still wants their image. createAndExecuteScaleTask is handed a display task and
 * createAndExecuteDownloadTask a scale task, and each passes it into the task it creates.
 * Downloads start only while sync is allowed and access info is set, and a background thread
 * retries tasks that were put aside. Losing access shuts down every pool, and a pool is rebuilt on
 * its next submit.
 */
package ru.selrotor.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Process;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.assist.deque.LIFOLinkedBlockingDeque;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import ru.bossnote.R;
import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.imageloader.tasks.SPAttachInfo;
import ru.selrotor.imageloader.tasks.SPDisplayPreviewTask;
import ru.selrotor.imageloader.tasks.SPDownloadPreviewTask;
import ru.selrotor.imageloader.tasks.SPImageTask;
import ru.selrotor.imageloader.tasks.SPScalePreviewTask;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.sync.allow.SPSyncAllowListener;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.BNUtils;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

/**
 * Also listens for access and sync-permission changes, which start and stop the pools and the
 * pended-download thread.
 */
public class SPImageLoaderImpl implements SPImageLoader,
		SPAccessChangeListener, SPSyncAllowListener {
	
	public static final String TAG = SPImageLoaderImpl.class.getSimpleName();
	
	public static final int DEFAULT_THREAD_PRIORITY = Thread.NORM_PRIORITY - 1;
	
	/**
	 * Replaced by a fresh pool in initExecutorsIfNeed whenever it has been shut down, so never
	 * cache these references elsewhere.
	 */
	private ThreadPoolExecutor displayExecutor;
	private ThreadPoolExecutor scaleExecutor;
	private ThreadPoolExecutor downloadExecutor;
	
	private Handler handler;
	/**
	 * Maps ImageView.hashCode() to the last cache key requested for that view; isImageViewReused
	 * compares a task's key against it.
	 */
	private Map<Integer,String> uriFromImageView;
	/**
	 * Maps DayView.hashCode() to the last dayKey requested for that view, read by isDayViewReused.
	 */
	private Map<Integer,Integer> dayKeyFromDayView;
	/**
	 * Downloads set aside for a later retry, keyed by attach key; while a key is here,
	 * createAndExecuteDownloadTask starts no new download for it.
	 */
	private Map<String, SPDownloadPreviewTask> pendedDownloadTasks;
	/**
	 * Holds one lock per key, created on demand. Because this is a WeakHashMap, an entry can be
	 * dropped once the key string is no longer strongly referenced, and a later call with an equal
	 * key then gets a new lock.
	 */
	private Map<String,ReentrantLock> downloadLocks = new WeakHashMap<>();
	private Map<String,ReentrantLock> scaleLocks = new WeakHashMap<>();
	
	private MemoryCacheAware<String, Bitmap> memoryCache;
	private SPAppInfo appInfo;
	private SPRunInfo runInfo;
	private SPHeadersAttacher ha;
	
	private Resources res;
	/**
	 * Its String.valueOf form is the memory-cache key under which the placeholder bitmap is looked
	 * up.
	 */
	private int placeHolderID = R.drawable.attachment_nofile;
	
	/**
	 * A null value means there is no signed-in access, so no display or download tasks are
	 * created.
	 */
	private AtomicReference<SPAccessInfo> refAccessInfo = new AtomicReference<SPAccessInfo>();
	/**
	 * Starts false, so downloads and the pended-retry loop stay off until syncAllowChanged(true)
	 * runs.
	 */
	private AtomicBoolean allowSync = new AtomicBoolean();
	/**
	 * Holds the current pended-retry thread; syncAllowChanged replaces it with a new one each time
	 * sync is allowed.
	 */
	private AtomicReference<Thread> refThread = new AtomicReference<Thread>();
	private SPLogOutListener logOutListener;
	
	public SPImageLoaderImpl(Handler handler, SPAppInfo appInfo, SPRunInfo runInfo, 
			SPAccessInfo accessInfo, Resources res, SPLogOutListener logOutListener, SPHeadersAttacher ha){
		
		SPLog.d(TAG, "SPImageLoader <init>", false);
		
		this.handler = handler;
		this.appInfo = appInfo;
		this.runInfo = runInfo;
		this.ha = ha;
		this.refAccessInfo.set(accessInfo);
		this.res = res;
		this.logOutListener = logOutListener;
		
		// init must run first, because the thread and initExecutorsIfNeed use the maps and pools
		// it creates.
		init();
		// allowSync is still false here, so this first thread's loop exits at once;
		// syncAllowChanged(true) starts the one that actually polls.
		initPendedThread();
		refThread.get().start();
		initExecutorsIfNeed();
	}
	
	/**
	 * The loop runs only while allowSync is true and rechecks pended downloads every 15 seconds;
	 * an interrupt ends it, so the join after it returns.
	 */
	private void initPendedThread() {
		SPLog.d(TAG, "initPendedThread() ", false);
		Thread thread = new Thread(){
			public void run() {
				// Process.setThreadPriority affects the calling thread, so it is set here inside
				// run rather than where the thread is created.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				while (allowSync.get()) {
					try {
						Thread.sleep(15000); //15 sec
					} catch (InterruptedException e) {
						break;
					}
					checkAndRunPendedDownloadTasks();
				}
			}
		};
		// The thread is only stored here; each caller starts it through refThread.
		refThread.set(thread);
	}
	
	private void init() {
		SPLog.d(TAG, "start()", false);
		
		//cache
		uriFromImageView = Collections.synchronizedMap(new HashMap<Integer,String>());
		dayKeyFromDayView = Collections.synchronizedMap(new HashMap<Integer,Integer>());
		pendedDownloadTasks = Collections.synchronizedMap(new HashMap<String,SPDownloadPreviewTask>());
		// The budget is one eighth of available memory; see calculateCacheSize.
		memoryCache = new LRULimitedMemoryCache(calculateCacheSize());
		//loaders
		displayExecutor = createDisplayExecutor();
		scaleExecutor = createScaleExecutor();
		downloadExecutor = createDownloadExecutor();
	}
	
	@Override
	public void displayImage(String attachName, String noteID, String attachID, int taskType,
			int prevVer, ImageView imageView, int w, int h) {
		this.displayImage(attachName, noteID, attachID, taskType, prevVer, imageView, null, w, h);
	}
	
	@Override
	public void displayImage(SPAttach attach, int taskType, ImageView imageView, BitmapFactory.Options options, int w, int h) {
		this.displayImage(attach.getRelativePath(taskType), attach.noteID, attach.id, taskType, attach.prevVer, imageView, options, w, h);
	}

	/**
	 * The cache key here is attachName alone, with no size in it. Both the placeholder and a
	 * cached hit are posted through handler rather than set directly, so the view is updated on
	 * the handler's thread.
	 */
	@Override
	public void displayImage(String attachName, String noteID, String attachID, int taskType, int prevVer, ImageView imageView,
			BitmapFactory.Options options, int w, int h) {
		
		// Recorded before the cache lookup, so any task still running for this view's earlier
		// request sees a different key and counts the view as reused.
		uriFromImageView.put(imageView.hashCode(), attachName);
		Bitmap bmp = getFromCache(attachName);
		
		SPLog.d(TAG, "DISPLAY IMAGE (" + attachName + ") w: " + w + " h: " + h + " cache: " + (bmp!=null), false);
		
		if (bmp == null) {
			final Bitmap phBmp = getFromCache(String.valueOf(placeHolderID));
			final ImageView iv = imageView;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// If the placeholder is not cached, phBmp is null and this clears the view.
					iv.setImageBitmap(phBmp);
				} 
			});
			
			// success is false when no placeholder bitmap was cached; the display task then gets
			// displayPHL true and placeholder-showing flags.
			boolean success = phBmp!=null;
			
			SPAccessInfo accessInfo = refAccessInfo.get();
			// Without access info no user folder can be resolved, so the view keeps only the
			// placeholder and no task is queued.
			if(accessInfo!=null) {
				File userFolder = appInfo.getUserFolder(runInfo.getRootFolder(),
						accessInfo.getUserID());
				
				SPAttachInfo attachInfo = new SPAttachInfo(imageView, attachName, noteID, attachID, taskType, prevVer, options, placeHolderID, !success, userFolder, w, h);
				createAndExecuteDisplayTask(attachInfo, !success);
			}
		}
		else{
			final Bitmap finalBmp = bmp;
			final ImageView iv = imageView;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					iv.setImageBitmap(finalBmp);
				}
			});
		}
	}
	
	@Override
	public void displayImage(String path, ImageView iv, int w, int h){
		this.displayImage(path, iv, null, w, h);
	}
	
	/**
	 * Unlike the attach overloads, this sets the bitmap directly, so it must be called on the
	 * thread that owns the view.
	 */
	@Override
	public void displayImage(String path, ImageView iv, BitmapFactory.Options options, int w, int h){		
		// The key includes the target size, so the same file is cached once per requested size.
		String whKey = makeKey(path, w, h);
		uriFromImageView.put(iv.hashCode(), whKey);		
		Bitmap bmp = getFromCache(whKey);
		
		SPLog.d(TAG, "DISPLAY IMAGE (" + whKey + ") w: " + w + " h: " + h + " cache: " + (bmp!=null), false);
		
		if (bmp == null) {
			// When the placeholder was not cached, the task is told to show one later.
			boolean phWasLoaded = displayPlaceHolder(iv);
			createAndExecuteImageTask(iv,path, options, 0, w, h, !phWasLoaded, whKey);
		}
		else{
			iv.setImageBitmap(bmp);
		}
	}

	/**
	 * Example: path "a.jpg", w 120, h 80 gives "a.jpg_120x80".
	 */
	public String makeKey(String path, int w, int h) {
		String whKey = path + "_" + w + "x" + h;
		return whKey;
	}
	
	@Override
	public void displayImage(DayView.CalendarCellInfo cellInfo, DayView dayView,
			int imageWidth, int imageHeight) {
		this.displayImage(cellInfo, dayView, null, imageWidth, imageHeight);
	}
	
	/**
	 * The cache key is attachmentPath with no size, and no placeholder is shown on a miss. A hit
	 * goes straight to dayView.imageLoaded on the calling thread.
	 */
	@Override
	public void displayImage(DayView.CalendarCellInfo cellInfo, DayView dayView, BitmapFactory.Options options,
			int imageWidth, int imageHeight) {
		// Records the dayKey so a task can later ask isDayViewReused before delivering.
		dayKeyFromDayView.put(dayView.hashCode(), cellInfo.dayKey);
		
		Bitmap bmp = getFromCache(cellInfo.attachmentPath);
		
		SPLog.d(TAG, "DISPLAY CALENDAR IMAGE (" + cellInfo.attachmentPath + ") w: " + imageWidth + " h: " + imageHeight + " cache: " + (bmp!=null), false);
		
		if (bmp == null) {
			SPAccessInfo accessInfo = refAccessInfo.get();
			if(accessInfo!=null) {
				File userFolder = appInfo.getUserFolder(runInfo.getRootFolder(),
						accessInfo.getUserID());
				
				SPAttachInfo attachInfo = new SPAttachInfo(dayView, cellInfo, options, userFolder, imageHeight, imageWidth);
				// displayPHL is false because calendar cells get no placeholder.
				createAndExecuteDisplayTask(attachInfo, false);
			}
		}
		else{
			dayView.imageLoaded(cellInfo, bmp);
		}
	}

	/**
	 * Example: with 256 MiB available the cache gets 32 MiB. The byte count is cast to int before
	 * it is divided.
	 */
	private static int calculateCacheSize() {
		int memoryClass = (int) SPFileUtils.getAvailableMemoryInBytes();
		int cacheSize = memoryClass / 8;
		SPLog.d(TAG, "calculateCacheSize cacheSize = "+BNUtils.humanReadableByteCount(cacheSize), false);
		return cacheSize;
	}

	/**
	 * Returns whether a placeholder was cached; if not, the view is cleared with null.
	 */
	public boolean displayPlaceHolder(ImageView iv) {
		Bitmap bmp = getFromCache(String.valueOf(placeHolderID));
		iv.setImageBitmap(bmp);
		return bmp!=null;
	}

	public Bitmap getFromCache(String attachName) {
		return memoryCache.get(attachName);
	}
	
	public void putToCache(String attachName, Bitmap bitmap){
		SPLog.d(TAG, "putToCache ("+attachName+") bitmap exists = " + (bitmap!=null), false);
		// The put result is only logged; on failure the bitmap is simply not cached and later
		// requests reload it.
		boolean success = memoryCache.put(attachName, bitmap);
		SPLog.d(TAG, "PUT TO CACHE IMAGE (" + attachName + ") SUCCESS = "+success, false);
	}

	/**
	 * Returns false only when iv is non-null and its recorded key equals attachName. For example,
	 * recorded "a.jpg_120x80" against "b.jpg_120x80" gives true, and a null view or a view with
	 * nothing recorded also gives true.
	 */
	public boolean isImageViewReused(ImageView iv, String attachName) {
		boolean reuse = true;
		String lUri = null;
		if(iv!=null){
			lUri = uriFromImageView.get(iv.hashCode());
			if(lUri!=null && attachName.equals(lUri)){
				reuse = false;
			}
			else{
				reuse = true;
			}
		}
		SPLog.d(TAG, "IS IMAGEVIEW REUSED = " + reuse+" lUri: "+lUri+" iv: "+(iv!=null?iv.hashCode():null), false);
		return reuse;
	}
	
	/**
	 * After removal, isImageViewReused reports true for this view, so pending tasks for it treat
	 * it as reused.
	 */
	public void removeImageView(ImageView iv){
		uriFromImageView.remove(iv.hashCode());
	}

	public Resources getResources() {
		return res;
	}

	public void createAndExecuteImageTask(ImageView iv, String attachName,
			BitmapFactory.Options options, int rotation, int w, int h, boolean displayPHL, String key) {
		
		SPLog.d(TAG, "createAndExecuteImageTask() = "+displayExecutor.getQueue().size(), false);
		
		SPImageTask task = new SPImageTask(this, iv, attachName, options, rotation, w, h, displayPHL,
				handler, this.placeHolderID, key);
		
		// A pool may have been shut down by accessChanged or syncAllowChanged, and execute on a
		// shut-down ThreadPoolExecutor is rejected, so it is rebuilt before every submit.
		initExecutorsIfNeed();
		displayExecutor.execute(task);
	}
	
	/**
	 * Used for attach and calendar previews; both go on the display pool, where the newest request
	 * runs first.
	 */
	public void createAndExecuteDisplayTask(SPAttachInfo attachInfo, boolean displayPHL) {
		
		SPLog.d(TAG, "createAndExecuteDisplayTask() = "+displayExecutor.getQueue().size(), false);
		
		SPDisplayPreviewTask task = new SPDisplayPreviewTask(this, attachInfo, displayPHL, handler);
		
		initExecutorsIfNeed();
		displayExecutor.execute(task);
	}

	/**
	 * Resubmits an existing display task, for example one handed over when a scale task was
	 * created.
	 */
	public void executeDisplayTask(SPDisplayPreviewTask displayTask) {
		
		SPLog.d(TAG, "executeDisplayTask() = "+displayExecutor.getQueue().size(), false);
		
		initExecutorsIfNeed();
		displayExecutor.execute(displayTask);
	}

	/**
	 * The new scale task is given displayTask to pass on.
	 */
	public void createAndExecuteScaleTask(SPAttachInfo attachInfo, SPDisplayPreviewTask displayTask) {
		
		SPLog.d(TAG, "createAndExecuteScaleTask() = "+scaleExecutor.getQueue().size(), false);
		
		SPScalePreviewTask task = new SPScalePreviewTask(this, attachInfo, displayTask);
		
		initExecutorsIfNeed();
		scaleExecutor.execute(task);
	}
	
	public void executeScaleTask(SPScalePreviewTask scaleTask) {
	
		SPLog.d(TAG, "executeScaleTask() = "+scaleExecutor.getQueue().size(), false);
		
		initExecutorsIfNeed();
		scaleExecutor.execute(scaleTask);
	}

	/**
	 * Nothing is queued when a task for the same key is pended, sync is off or access is gone;
	 * scaleTask is then not run from here.
	 */
	public void createAndExecuteDownloadTask(SPAttachInfo attachInfo, SPScalePreviewTask scaleTask) {
		
		SPLog.d(TAG, "createAndExecuteDownloadTask() = "+downloadExecutor.getQueue().size(), false);
		
		SPDownloadPreviewTask pendedTask = pendedDownloadTasks.get(attachInfo.key);
		
		if(pendedTask==null){
			SPAccessInfo accessInfo = refAccessInfo.get();
			if(allowSync.get() && accessInfo!=null){
				SPDownloadPreviewTask task = new SPDownloadPreviewTask(this, attachInfo, appInfo,
						runInfo, accessInfo, scaleTask, logOutListener, ha);
				
				initExecutorsIfNeed();
				downloadExecutor.execute(task);
			}
		}
	}
	
	private static ThreadFactory createThreadFactory(int threadPriority) {
		return new DefaultThreadFactory(threadPriority);
	}

	/**
	 * lastDayKey is unboxed for the comparison, so keys are compared by value. The result is true
	 * when nothing is recorded for the view or its recorded dayKey differs.
	 */
	public boolean isDayViewReused(DayView dayView, int dayKey) {
		Integer lastDayKey = this.dayKeyFromDayView.get(dayView.hashCode());
		boolean reuse = lastDayKey==null || (dayKey!=lastDayKey?true:false);
		SPLog.d(TAG, "isDayViewReused = "+reuse, false);
		return reuse;
	}
	
	/**
	 * Repeated calls with the same key return the same lock while its map entry lives; the first
	 * call creates it.
	 */
	public ReentrantLock getLockForDownload(String key) {
		ReentrantLock lock = downloadLocks.get(key);
		if (lock == null) {
			lock = new ReentrantLock();
			downloadLocks.put(key, lock);
		}
		return lock;
	}
	
	public ReentrantLock getLockForScale(String key) {
		ReentrantLock lock = scaleLocks.get(key);
		if (lock == null) {
			lock = new ReentrantLock();
			scaleLocks.put(key, lock);
		}
		return lock;
	}
	
	private void checkAndRunPendedDownloadTasks() {
		
		// Pended times are compared against this value, so they are in epoch seconds too.
		long currentTime = System.currentTimeMillis()/1000;
		SPLog.d(TAG, "checkAndRunPendedDownloadTasks() currentTime = "+currentTime, false);
		
		// The map is synchronized per call only, so a copy is taken under its lock and iterated
		// instead, leaving putAside and removeFromPended free to change the map meanwhile.
		Map<String, SPDownloadPreviewTask> snapshot;
		synchronized (pendedDownloadTasks) {
			snapshot = new HashMap<String, SPDownloadPreviewTask>(pendedDownloadTasks);
		}
		for(Map.Entry<String, SPDownloadPreviewTask> entry : snapshot.entrySet()){
			
			SPDownloadPreviewTask task = entry.getValue();
			SPLog.d(TAG, "Pended task = "+entry.getKey()+" pendedTime = "+task.getPendedTime(), false);
			
			// Example: with pendedTime 1000 and currentTime 1000 the task runs, and with
			// pendedTime 1001 it waits for a later pass. A due task stays in the map here and
			// leaves it only through removeFromPended.
			if(task.getPendedTime() <= currentTime){
				SPLog.d(TAG, "task.getPendedTime()<=currentTime", false);
				if(allowSync.get()){
					initExecutorsIfNeed();
					downloadExecutor.execute(task);
				}
			}
		}
	}
	
	/**
	 * Replaces any task already pended under the same key.
	 */
	public void putAside(String key, SPDownloadPreviewTask task) {
		SPLog.d(TAG, "putAside("+key+")", false);
		pendedDownloadTasks.put(key, task);
	}
	
	public void removeFromPended(String key) {
		SPLog.d(TAG, "removeFromPended("+key+")", false);
		pendedDownloadTasks.remove(key);
	}
	
	/**
	 * The LIFO deque serves the most recently queued request first. Two core threads stay alive;
	 * the 10-second keep-alive applies only to threads above the core size.
	 */
	private ThreadPoolExecutor createDisplayExecutor() {
		SPLog.d(TAG, "createDisplayExecutor()", false);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2,
				10, TimeUnit.SECONDS, new LIFOLinkedBlockingDeque<Runnable>(),
				createThreadFactory(DEFAULT_THREAD_PRIORITY));
		return executor;
	}
	
	private ThreadPoolExecutor createScaleExecutor() {
		SPLog.d(TAG,"createScaleExecutor", false);
		// A single thread, so scale tasks run one at a time.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
				10, TimeUnit.SECONDS, new LIFOLinkedBlockingDeque<Runnable>(),
				createThreadFactory(DEFAULT_THREAD_PRIORITY));
		return executor;
	}
	
	private ThreadPoolExecutor createDownloadExecutor() {
		SPLog.d(TAG, "createDownloadExecutor()", false);
		// With an unbounded queue, ThreadPoolExecutor adds threads above the core size only when
		// the queue refuses a task, so this pool runs one thread.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2,
				10, TimeUnit.SECONDS, new LIFOLinkedBlockingDeque<Runnable>(),
				createThreadFactory(DEFAULT_THREAD_PRIORITY));
		return executor;
	}

	/**
	 * isShutdown turns true as soon as shutdownNow is called, even while old tasks are still
	 * finishing, so a replacement can start alongside them.
	 */
	private void initExecutorsIfNeed(){
		if(this.displayExecutor.isShutdown()){
			this.displayExecutor = createDisplayExecutor();
		}
		if(this.scaleExecutor.isShutdown()){
			this.scaleExecutor = createScaleExecutor();
		}
		if(this.downloadExecutor.isShutdown()){
			this.downloadExecutor = createDownloadExecutor();			
		}
	}
	
	private void stopDisplayExecutor(){
		
		SPLog.d(TAG, "stopDisplayExecutor()", false);
		
		// shutdownNow interrupts running workers and drops queued tasks. The wait that follows can
		// block the caller for up to an hour.
		displayExecutor.shutdownNow();
		try {
			displayExecutor.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			SPLog.e(TAG, "Await stopping display executor exception", false);
		}
	}
	
	private void stopScaleExecutor(){
	
		SPLog.d(TAG, "stopScaleExecutor()", false);
		
		scaleExecutor.shutdownNow();
		try {
			scaleExecutor.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			SPLog.e(TAG, "Await stopping scale executor exception", false);
		}
	}
	
	private void stopDownloadExecutor() {
		
		SPLog.d(TAG, "stopDownloadExecutor()", false);
		
		downloadExecutor.shutdownNow();
		try {
			downloadExecutor.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			SPLog.e(TAG, "Await stopping download executor exception", false);
		}
	}
	
	@Override
	public void accessChanged(SPAccessInfo accessInfo) {
		
		SPLog.d(TAG, "accessChanged() accessInfo:\n"+accessInfo, false);
		
		// Any later task creation uses this value, so a new account takes effect without
		// rebuilding anything.
		refAccessInfo.set(accessInfo);
		
		// On access loss all three pools are stopped and the retry thread is interrupted and
		// joined. The pools come back only when the next submit calls initExecutorsIfNeed.
		if(accessInfo==null){
			stopDisplayExecutor();
			stopScaleExecutor();
			stopDownloadExecutor();
			
			Thread thread = refThread.get();
			if(thread!=null){
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					SPLog.x(TAG, "InterruptedException", e, false);
				}
			}
		}
	}
	
	@Override
	public void syncAllowChanged(Context context, boolean allow) {
		SPLog.d(TAG, "syncAllowChanged() allow = "+allow, false);
		// The flag is set first so the old loop stops at its condition and the new thread's loop
		// can run.
		this.allowSync.set(allow);
		if(allow){
			Thread thread = refThread.get();
			// The old thread is interrupted out of its sleep and joined before a new one starts,
			// so only one retry loop polls at a time.
			if(thread!=null){
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					SPLog.x(TAG, "InterruptedException", e, false);
				}
			}
			initPendedThread();
			refThread.get().start();
		}
		else{
			Thread thread = refThread.get();
			if(thread!=null){
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					SPLog.x(TAG, "InterruptedException", e, false);
				}
			}
			// Only the download pool is stopped; display and scale keep working from cache and
			// local files.
			stopDownloadExecutor();
		}
	}
	
	/**
	 * Names threads "image-loader-pool-N-thread-M". N counts factories across the process and M
	 * counts threads within one factory, so the first thread of the second factory is
	 * "image-loader-pool-2-thread-1". Each rebuilt pool gets a new factory, so N keeps growing.
	 */
	private static class DefaultThreadFactory implements ThreadFactory {
		private static final AtomicInteger poolNumber = new AtomicInteger(1);

		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		private final int threadPriority;

		DefaultThreadFactory(int threadPriority) {
			this.threadPriority = threadPriority;
			// Uses the security manager's thread group when one is installed, and otherwise the
			// creating thread's group.
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
					.getThreadGroup();
			namePrefix = "image-loader-pool-" + poolNumber.getAndIncrement()
					+ "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			final Runnable r2 = r;
			Runnable wrapperRunnable = new Runnable() {
				@Override
				public void run() {
					// Set inside the wrapper because Process.setThreadPriority only changes the
					// thread that calls it.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					r2.run();
				}
			};
			// A stack size of 0 lets the platform pick its default.
			Thread t = new Thread(group, wrapperRunnable, namePrefix + threadNumber.getAndIncrement(),
					0);
			// Forces non-daemon threads even if the group is a daemon group.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			return t;
		}
	}

	@Override
	public void displayImage(String path, ImageView iv, int degrees, int w, int h) {
		this.displayImage(path, iv, null, degrees, w, h);
	}

	/**
	 * Same as the sized path overload, but also passes the rotation in degrees to the image task.
	 * The cache key still holds only path and size.
	 */
	@Override
	public void displayImage(String path, ImageView iv,
			BitmapFactory.Options options, int degrees, int w, int h) {
		String whKey = makeKey(path, w, h);
		uriFromImageView.put(iv.hashCode(), whKey);		
		Bitmap bmp = getFromCache(whKey);
		
		SPLog.d(TAG, "DISPLAY IMAGE (" + whKey + ") rotate "+degrees+"w: " + w + " h: " + h + " cache: " + (bmp!=null), false);
		
		if (bmp == null) {
			boolean phWasLoaded = displayPlaceHolder(iv);
			createAndExecuteImageTask(iv,path,options, degrees, w, h, !phWasLoaded, whKey);
		}
		else{
			iv.setImageBitmap(bmp);
		}		
	}

	@Override
	public void displayImage(String path, final ImageView iv, int degrees, int w,
			int h, boolean showPlaceholder) {
		this.displayImage(path, iv, null, degrees, w, h, showPlaceholder);
	}
	/**
	 * On a cache miss no placeholder is set, and the task is told not to show one either.
	 */
	@Override
	public void displayImage(String path, final ImageView iv,
			BitmapFactory.Options options, int degrees, int w, int h,
			boolean showPlaceholder) {
		String whKey = makeKey(path, w, h);
		uriFromImageView.put(iv.hashCode(), whKey);		
		Bitmap bmp = getFromCache(whKey);
		
		SPLog.d(TAG, "DISPLAY IMAGE (" + whKey + ") rotate "+degrees+"w: " + w + " h: " + h + " cache: " + (bmp!=null), false);
		
		if (bmp == null) {
			createAndExecuteImageTask(iv,path,options, degrees, w, h, false, whKey);
		}
		else{
			iv.setImageBitmap(bmp);
		}	
	}
}
