/*
 * Front door for syncing: it owns a task manager and a queue loop built over shared counters and
 * holders, and forwards entity and file posts and requests to the task manager. Sync-allowed
 * changes from the notifier and the auth state together decide when the queue loop runs: it starts
 * only when sync is allowed and the user is authenticated, and it stops on logout or disallow.
 * Access changes swap the header attacher in a reference shared with both workers. setAuthManager
 * must be called before allow changes reach the task manager. Only requestFile performs a file
 * request itself, through SPSyncUtils, and reports success from the server message code.
 */
package ru.selrotor.sync;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import params.EMP;

import ru.selrotor.application.SPApplication;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.sync.allow.SPSyncAllowListener;
import ru.selrotor.sync.tasks.SP2TaskManager;
import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public class SPSyncManager implements SPSyncAllowListener, SPAccessChangeListener {

	public static final String TAG = SPSyncManager.class.getSimpleName();
	SP2TaskManager taskManager;
	SPQueueLoop queueLoop;
	SPAuthManager usersMgr;
	/**
	 * Starts at 1, which is SPSyncStatus.STATUS_OFFLINE; the same counter object is handed to the
	 * task manager.
	 */
	AtomicInteger syncStatus = new AtomicInteger(1);
	/**
	 * Shared with both the task manager and the queue loop, so both read and write one time delta.
	 */
	public AtomicLong deltaTS = new AtomicLong(0);
	/**
	 * Last flag received from the allow notifier; logIn reads it to decide whether to start the
	 * loop.
	 */
	public AtomicBoolean syncAllow = new AtomicBoolean(false);
	private AtomicReference<SPAppInfo> refAppInfo = new AtomicReference<SPAppInfo>();
	private AtomicReference<SPRunInfo> refRunInfo = new AtomicReference<SPRunInfo>();
	private AtomicReference<SPAccessInfo> refAccessInfo = new AtomicReference<SPAccessInfo>();
	/**
	 * The holder itself, not its content, is passed to both workers, so a new attacher set in
	 * accessChanged is seen through that same holder.
	 */
	private AtomicReference<SPHeadersAttacher> refHA = new AtomicReference<SPHeadersAttacher>();
    Context ct;
	
	public SPSyncManager(Context ct, SPDM dm, String devID, SPAppInfo appInfo,
                         SPRunInfo runInfo, SPAccessInfo accessInfo, SPHeadersAttacher hatt) {
		this.ct = ct;
		refHA.set(hatt);
		refAppInfo.set(appInfo);
		refRunInfo.set(runInfo);
		refAccessInfo.set(accessInfo);
		// The task manager is built first because the queue loop takes it as a constructor
		// argument.
		taskManager = new SP2TaskManager(ct, syncStatus, deltaTS, dm, appInfo, runInfo, accessInfo, refHA);
		queueLoop = new SPQueueLoop(ct, deltaTS, taskManager, appInfo.getDevID(), runInfo.getRunID(), appInfo, refHA);
		queueLoop.setDataManager(dm);
	}

	/**
	 * Returns null when the application object is not an SPApplication.
	 */
	public static SPSyncManager getInstance(Context ct) {
		Application applicationContext = (Application) ct.getApplicationContext();
		if (applicationContext instanceof SPApplication) {
			return ((SPApplication) ct.getApplicationContext()).getSyncManager();
		}
		else return null;
	}
	
	public void setAuthManager(SPAuthManager uMgr) {
		this.usersMgr = uMgr;
		// Both workers get the same auth manager; allowSync does nothing until this has been
		// called.
		taskManager.setUsersManager(usersMgr);
		queueLoop.setAuthManager(usersMgr);
	}
	
	public void logIn(String login) {
		SPLog.d(TAG, "logIn", false);
		// Read once so the task manager and the loop start decision see the same value.
		boolean sA = syncAllow.get();
		taskManager.logIn(login, sA);
		if (sA) queueLoop.startQueueLoop();
	}
	
	public void logOut() {
		SPLog.d(TAG, "logOut", false);
		queueLoop.stopQueueLoop();
		taskManager.logOut();
	}
	
	public void allowSync(boolean allow) {
		SPLog.d(TAG, "allowSync: "+allow, false);
		// Returning here also skips taskManager.setAllowSync, so an allow change before
		// setAuthManager never reaches the task manager.
		if (usersMgr == null) {
			SPLog.d(TAG, "usersMgr == null", false);
			return;
		}
		else if (allow) {
			boolean authState = usersMgr.isAuth();
			// Allowed but not authenticated leaves the loop stopped; logIn starts it later.
			if (authState) queueLoop.startQueueLoop();
		}
		else { 
			queueLoop.stopQueueLoop();
		}
		// Reached on both allow and disallow, even when the loop was not started for lack of auth.
		taskManager.setAllowSync(allow);
	}
	
	public void postEntity(SPEntity entity) {
		SPLog.d(TAG, "postEntity eID:"+entity.id+" type:"+entity.type, false);
		taskManager.postEntity(entity);
	}
	
	public void getEntity(String eID, String type) {
		SPLog.d(TAG, "getEntitiy eID:"+eID+" type:"+type, false);
		taskManager.requestEntity(eID, type);
	}
	
	public void postFile(String eID, String aID, int view, int version, String filename, String mime) {
		SPLog.d(TAG, "postFile eID:"+eID+" aID:"+aID+" view:"+view+" version:"+version, false);
		taskManager.postFile(eID, aID, view, version, filename, mime);
	}
	
	public void postAttachment(SPAttach a, int view) {
		// Same version choice as getFile(SPAttach, int): view 1 sends fileVer, any other view
		// prevVer.
		taskManager.postFile(a.noteID, a.id, view, (view==1 ? a.fileVer : a.prevVer), a.fileName, a.fileContentType);
	}
	
	public void getFile(String eID, String aID, int view, int version) {
		SPLog.d(TAG, "getFile eID:"+eID+" aID:"+aID+" v:"+view, false);
		taskManager.requestFile(eID, aID, view, version);
	}
	
	/**
	 * View 1 asks the current file version; any other view the preview version, as posted.
	 */
	public void getFile(SPAttach a, int view) {
		getFile(a.noteID, a.id, view, (view==1 ? a.fileVer : a.prevVer));
	}
	
	@Override
	public void syncAllowChanged(Context ct, boolean allow) {
		SPLog.d(TAG, "syncAllowChanged allow = "+allow, false);
		// Stored before allowSync so a later logIn sees the flag even when allowSync returns
		// early.
		syncAllow.set(allow);
		allowSync(allow);
	}

	public void forceSync() {
		queueLoop.forceSync();
	}

	@Override
	public void accessChanged(SPAccessInfo accessInfo) {
		refAccessInfo.set(accessInfo);
		// A fresh attacher is built from the stored app and run info plus the new access info.
		refHA.set(new SPHeadersAttacher(ct, refAppInfo.get(), refRunInfo.get(), accessInfo));
		taskManager.accessChanged(accessInfo);
	}

	public boolean requestFile(String eID, String aID, int v, int fileVer) {
		SPAppInfo appInfo;
		SPRunInfo runInfo;
		SPAccessInfo accessInfo;
		appInfo = refAppInfo.get();
		runInfo = refRunInfo.get();
		accessInfo = refAccessInfo.get();
		boolean noErrors = true;
		if ( (appInfo == null || runInfo == null) &&
				accessInfo == null ) { EMP.e("SPSyncManager", " just false "); noErrors = false; }
		else {

		JsonObject jo = null;
		try {
			// Any Throwable leaves jo null, so the check below also yields false.
			jo = SPSyncUtils.requestFile("GET",	eID, aID, String.valueOf(v), String.valueOf(fileVer), null, null,
				accessInfo.getFileNode(), accessInfo.getUserID(), appInfo.getDevID(), runInfo.getRunID(),
				accessInfo.getAlg(), accessInfo.getSk(), appInfo.getUserFolder(runInfo.getRootFolder(), accessInfo.getUserID()).getPath(),
				appInfo, refHA.get());
		} catch (Throwable e) {
			SPLog.x(TAG, "File request exception", e, false);
			EMP.d("SPSyncManager", " err "+e.getLocalizedMessage());
			noErrors = false;
		}
		// A reply without srvMessageCode counts as failure; with it, only 200 gives true, for
		// example 404 gives false.
		if ( jo == null || !jo.has("srvMessageCode")) {
			EMP.d("SPSYncManager", " err ");
			noErrors = false;
		} else {
			int code = jo.get("srvMessageCode").getAsInt();
			EMP.v("SPSyncManager", " code "+code);
			noErrors = (code == 200);
		}
		}
		return noErrors;
	}

	public boolean requestFile(SPAttach attach, int v) {
		return requestFile(attach.noteID, attach.id, v, (v==1 ? attach.fileVer : attach.prevVer));
	}
}
