/*
 * Keeps entity and file sync tasks as stored records and runs them on two thread pools, one for
 * entity tasks and one for file tasks. The four post/request methods each build a task, mark it
 * selected only when sync is allowed and the matching pool exists, hand it to that pool, and then
 * save it. Tasks saved unselected stay stored until fillQueues loads them and queues them.
 * setAllowSync, logIn and logOut create or shut down the pools and clear the selected mark on all
 * stored tasks. The logout listener given to every task re-authenticates and updates the shared
 * status counter.
 */
package ru.selrotor.sync.tasks;

import android.content.Context;
import android.os.Process;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public class SP2TaskManager implements SPAccessChangeListener {
	public static final String TAG = SP2TaskManager.class.getSimpleName();

	Context ct;
	SPDM dataMgr;
	AtomicInteger status;
	AtomicLong deltaTS;
	/**
	 * Read when each task is built, so a task keeps the header attacher that was current at that
	 * moment.
	 */
	AtomicReference<SPHeadersAttacher> refHA;
	
	/**
	 * Null until a pool is created, and null again after sync is disabled or the user logs out;
	 * each dispatch checks for null first.
	 */
	ThreadPoolExecutor entityTaskExecutor = null, fileTaskExecutor = null;
	
	SPAuthManager userManager;
	private SPLogOutListener logOutListener;
	/**
	 * Starts false, so tasks are only saved, not run, until setAllowSync(true) or logIn(...,
	 * true).
	 */
	AtomicBoolean allowSync = new AtomicBoolean(false);
	private SPAppInfo appInfo;
	private SPRunInfo runInfo;
	/**
	 * Replaced by accessChanged; tasks built before the change keep the old value.
	 */
	private SPAccessInfo accessInfo;
	
	public SP2TaskManager(Context context, AtomicInteger status_,
			AtomicLong deltaTS_, SPDM dataManager_, SPAppInfo appInfo_,
			SPRunInfo runInfo_, SPAccessInfo accessInfo_, AtomicReference<SPHeadersAttacher> refHA_) {
		ct = context;
		status = status_;
		deltaTS = deltaTS_;
		dataMgr = dataManager_;
		appInfo = appInfo_;
		runInfo = runInfo_;
		accessInfo = accessInfo_;
		refHA = refHA_;
	}

	/**
	 * Must run before setAllowSync(true), which calls userManager.isAuth(). Until it runs, tasks
	 * receive a null logout listener.
	 */
	public void setUsersManager(final SPAuthManager userManager_) {
		userManager = userManager_;
		logOutListener = new SPLogOutListener() {
			
			@Override
			public void logOut(boolean isFromServer) {
				// Status goes to 3 while reauth runs. A result of 1 sets it to 1, results 2 and 3
				// force a logout, and any other result leaves it at 3.
				status.set(3);
				int result = userManager_.reauth();
				switch(result){
				case 1:
					status.set(1);
					break;
				case 2:
				case 3:
					userManager_.logOut(true);
					break;
				}
				
			}
		};
	}

	public boolean postEntity(SPEntity entity){
		SPLog.d(TAG, "postEntity", false);
		SP2EntityTask task = new SP2EntityTask(ct, appInfo, runInfo, accessInfo, logOutListener,
				dataMgr, deltaTS, "POST", entity.id,
				entity.toString(), entity.modify.getTS(), refHA.get(), entity.type);
		// The selected flag records whether this task was handed to a pool; an unselected task
		// waits in storage for a later fillQueues.
		if (allowSync.get() && entityTaskExecutor != null) {
			task.setSelected(true);
			entityTaskExecutor.execute(task);
		} else {
			task.setSelected(false);
		}
		// The return value is the outcome of saving the record, not of the network call.
		return task.save();
	}

	public boolean requestEntity(String id, String type){
		SPLog.d(TAG, "requestEntity", false);
		// A GET carries no data and uses 0 as the modify timestamp.
		SP2EntityTask task = new SP2EntityTask(ct, appInfo, runInfo, accessInfo, logOutListener,
				dataMgr, deltaTS, "GET", id, null, 0, refHA.get(), type);
		if (allowSync.get() && entityTaskExecutor != null) {
			task.setSelected(true);
			entityTaskExecutor.execute(task);
		} else {
			task.setSelected(false);
		}
		return task.save();
	}

	public boolean postFile(String entityID, String attachID, int view,
			int version, String name, String mime){
		SPLog.d(TAG, "postFile", false);
		SP2FileTask task = new SP2FileTask(ct, appInfo, runInfo, accessInfo, logOutListener,
				"POST", entityID, attachID, view, version, name, mime, refHA.get());
		if (allowSync.get() && fileTaskExecutor != null) {
			task.setSelected(true);
			fileTaskExecutor.execute(task);
		} else {
			task.setSelected(false);
		}
		return task.save();
	}

	public boolean requestFile(String entityID, String attachID, int view,
			int version){
		SPLog.d(TAG, "requestFile", false);
		SP2FileTask task = new SP2FileTask(ct, appInfo, runInfo, accessInfo, logOutListener,
				"GET", entityID, attachID, view, version, null, null, refHA.get());
		if (allowSync.get() && fileTaskExecutor != null) {
			task.setSelected(true);
			fileTaskExecutor.execute(task);
		} else {
			task.setSelected(false);
		}
		return task.save();
	}

	public void fillQueues(){
		SPLog.d(TAG, "fillQueues", false);
		// Pools are created only if missing, so work already queued in an existing pool is kept.
		if (entityTaskExecutor == null) {
			// With an unbounded queue a ThreadPoolExecutor never grows past its core size, so each
			// pool runs its tasks on one thread at a time.
			entityTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
					TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
					createThreadFactory());
		}
		if (fileTaskExecutor == null)
			fileTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
					TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
					createThreadFactory());
		fillEntitiesQueue();
		fillFilesQueue();
	}
	
	void fillEntitiesQueue(){
		SPLog.d(TAG, "fillEntitiesQueue", false);
		List<SP2EntityTask> list = SP2EntityTask.loadTasks(ct, 10, appInfo, runInfo, accessInfo,
				logOutListener, dataMgr, deltaTS, refHA.get());
		for (SP2EntityTask task : list) {
			// Each task is marked selected and saved before it is executed, so its stored record
			// shows that it has been dispatched.
			task.setSelected(true);
			task.save();
			// Relies on fillQueues having created the pool just before this call.
			entityTaskExecutor.execute(task);
		}
	}

	void fillFilesQueue(){
		SPLog.d(TAG, "fillFilesQueue", false);
		List<SP2FileTask> list = SP2FileTask.loadTasks(ct, 10, appInfo, runInfo, accessInfo, logOutListener, refHA.get());
		for (SP2FileTask task : list) {
			task.setSelected(true);
			task.save();
			fileTaskExecutor.execute(task);
		}
	}

	public void setAllowSync(boolean allowSync_){
		SPLog.d(TAG, "setAllowSync: " + allowSync_, false);
		allowSync.set(allowSync_);
		if(allowSync_){
			// When the user is not authenticated, the flag is still set to true but the pools are
			// left unchanged.
			if(userManager.isAuth()){
				entityTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
						TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), createThreadFactory());
				fileTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
						TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), createThreadFactory());
				// The selected mark is cleared on every stored task before fillQueues reloads
				// them.
				SP2EntityTask.unselectAll(ct);
				SP2FileTask.unselectAll(ct);
				fillQueues();
			}
		} else {
			// shutdown stops new submissions, but tasks already queued still run to completion.
			SP2EntityTask.unselectAll(ct);
			SP2FileTask.unselectAll(ct);
			if(entityTaskExecutor != null){
				entityTaskExecutor.shutdown();
				entityTaskExecutor = null;
			}
			if(fileTaskExecutor != null){
				fileTaskExecutor.shutdown();
				fileTaskExecutor = null;
			}
		}
	}

	/**
	 * Creates the pools but does not load stored tasks; fillQueues has to be called separately to
	 * queue them.
	 */
	public void logIn(String userID, boolean allowSync_){
		SPLog.d(TAG, "logIn uID:"+userID+" allowSync:"+allowSync_, false);
		allowSync.set(allowSync_);
		if(allowSync_){
			entityTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
					TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), createThreadFactory());
			fileTaskExecutor = new ThreadPoolExecutor(1, 3, 10,
					TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), createThreadFactory());
		}
		SP2EntityTask.unselectAll(ct);
		SP2FileTask.unselectAll(ct);
	}

	/**
	 * allowSync is left unchanged, but with both pools null any later post or request call only
	 * saves its task.
	 */
	public void logOut(){
		SPLog.d(TAG, "logOut", false);
		if(entityTaskExecutor != null){
			entityTaskExecutor.shutdown();
			entityTaskExecutor = null;
		}
		if(fileTaskExecutor != null){
			fileTaskExecutor.shutdown();
			fileTaskExecutor = null;
		}
		SP2EntityTask.unselectAll(ct);
		SP2FileTask.unselectAll(ct);
	}

	@Override
	public void accessChanged(SPAccessInfo accessInfo) {
		this.accessInfo = accessInfo;
	}
	
    /**
     * Each call makes a new factory, which takes the next pool number from the static counter.
     */
    private static ThreadFactory createThreadFactory() {
        return new DefaultThreadFactory();
    }
	
    /**
     * Names threads by the pattern prefix, pool number, thread number; for example, the first
     * factory's first thread is "image-loader-pool-1-thread-1".
     */
    private static class DefaultThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        DefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "image-loader-pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override 
        public Thread newThread(final Runnable r) {
        	// Process.setThreadPriority affects the calling thread, so the priority is lowered
        	// inside the new thread before the task runs.
        	Runnable r_ = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					r.run();
				}
			};
            // A stack size of 0 leaves the platform default in place. A thread inherits daemon
            // status from its creator, so the check below forces it to be non-daemon.
            Thread t = new Thread(group, r_, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            return t;
        }
    }
}
