/*
 * Queues entity requests as rows of the entity-task table through a content provider and replays
 * each one against the API with exponential backoff. loadTasks rebuilds up to a limit of tasks
 * from rows whose selected column is off. run checks the backoff deadline, sends the request
 * through SPSyncUtils and passes the JSON reply to resultProcessing. A 200 reply with a data
 * object is parsed into an entity, handed to the data manager, and its row is deleted; any other
 * outcome doubles the delay and writes it back with selected turned off. The clock offset in
 * deltaTS is shared by every task built with the same AtomicLong and is updated on a 406 reply.
 */
package ru.selrotor.sync.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.selrotor.data.SPDM;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.provider.Contract;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.DateTime;

import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public class SP2EntityTask extends SP2Task {
	public static final String					TAG			= SP2EntityTask.class.getSimpleName();

	/**
	 * Ceiling, in seconds, for the backoff delay; incrementDelay checks it before doubling, so
	 * from 1 the delay runs 2, 4, ... 2048, 4096 and then stays at 3600.
	 */
	private long								MAX_DELAY	= 3600; //1 hour

	/**
	 * Column names of the entity-task table; toContentValues, the cursor constructor and the
	 * selection strings in unselect and remove must all use these same names.
	 */
	public interface Keys {
		public static final String				METHOD				= "method";
		public static final String				DELAY				= "delay";
		public static final String				TIME_POINT			= "timePoint";
		public static final String				ENTITY_ID			= "entityID";
		public static final String				ENTITY_DATA			= "data";
		public static final String				ENTITY_MODIFY_TS	= "modifyTS";
		public static final String				ENTITY_TYPE			= "entityType";
		public static final String				SELECTED			= "selected";
		public static final String				RESP_DATA			= "respData";
		public static final String				RESP_CODE			= "respCode";
	}

	/**
	 * Server clock offset shared between tasks; read on every request and overwritten by a 406
	 * reply.
	 */
	protected AtomicLong						deltaTS;
	protected String							method;
	/**
	 * delay is the current backoff step in seconds, and timePoint is the epoch second before which
	 * run will not send; 0 means send at once.
	 */
	protected long								delay;
	protected long								timePoint;
	protected String							id;
	protected String							reqData;
	protected long								modifyTS;
	protected String							entityType;
	/**
	 * Held weakly, so if the data manager is gone, a 200 reply neither stores the entity nor
	 * removes or unselects the row.
	 */
	protected WeakReference<SPDM>			wDataMgr;

	/**
	 * Shared setup for both public constructors; each calls it first and then fills the request
	 * fields.
	 */
	private SP2EntityTask(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, SPDM dataMgr,
			AtomicLong deltaTS, SPHeadersAttacher ha) {
		super(ct, appInfo, runInfo, accessInfo, logOutListener, ha);
		this.wDataMgr = new WeakReference<SPDM>(dataMgr);
		this.deltaTS = deltaTS;
	}

	/**
	 * Builds a new task ready to send at once (delay 1, timePoint 0), meant to be stored with
	 * save.
	 */
	public SP2EntityTask(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, SPDM dataMgr,
			AtomicLong deltaTS, String method, String entityID, String entityData, long modifyTS, SPHeadersAttacher ha, String entityType) {
		this(ct, appInfo, runInfo, accessInfo, logOutListener, dataMgr, deltaTS, ha);
		this.method = method;
		timePoint = 0;
		delay = 1;
		id = entityID;
		reqData = entityData;
		this.modifyTS = modifyTS;
		this.entityType = entityType;
	}

	/**
	 * Rebuilds a task from the current cursor row, which must contain every column read here;
	 * selected, respData and respCode are not read and keep their defaults.
	 */
	public SP2EntityTask(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, SPDM dataMgr,
			AtomicLong deltaTS, Cursor cr, SPHeadersAttacher ha) {
		this(ct, appInfo, runInfo, accessInfo, logOutListener, dataMgr, deltaTS, ha);
		method = cr.getString(cr.getColumnIndex(Keys.METHOD));
		delay = cr.getLong(cr.getColumnIndex(Keys.DELAY));
		timePoint = cr.getLong(cr.getColumnIndex(Keys.TIME_POINT));
		id = cr.getString(cr.getColumnIndex(Keys.ENTITY_ID));
		reqData = cr.getString(cr.getColumnIndex(Keys.ENTITY_DATA));
		// Read with getLong, so a stored modify timestamp keeps its full range on reload.
		modifyTS = cr.getLong(cr.getColumnIndex(Keys.ENTITY_MODIFY_TS));
		entityType = cr.getString(cr.getColumnIndex(Keys.ENTITY_TYPE));
	}

	/**
	 * Used by save for insert; selected is written as SELECT_ON or SELECT_OFF, and a task built by
	 * the constructors has selected true unless setSelected changed it.
	 */
	ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(Keys.METHOD, method);
		cv.put(Keys.DELAY, delay);
		cv.put(Keys.TIME_POINT, timePoint);
		cv.put(Keys.ENTITY_ID, id);
		cv.put(Keys.ENTITY_DATA, reqData);
		cv.put(Keys.ENTITY_MODIFY_TS, modifyTS);
		cv.put(Keys.ENTITY_TYPE, entityType);
		cv.put(Keys.SELECTED, selected ? SELECT_ON : SELECT_OFF);
		cv.put(Keys.RESP_DATA, respData);
		cv.put(Keys.RESP_CODE, respCode);
		return cv;
	}

	@Override
	public void run() {
		SPLog.d(TAG, "run() delay = " + delay, false);

		// Without access info, or before the backoff deadline has passed, the row is only written
		// back as unselected, with its delay and timePoint unchanged.
		if (accessInfo != null && canMakeRequest()) {
			JsonObject resp;
			try {
				resp = SPSyncUtils.requestJson(method, deltaTS.get(), id, reqData, accessInfo.getApiNode(), accessInfo.getUserID(), appInfo.getDevID(),
						runInfo.getRunID(), accessInfo.getAlg(), accessInfo.getSk(), this.appInfo, this.runInfo, ha);
			} catch (Throwable th) {
				SPLog.x(TAG, "Entity request exception", th, false);
				// Any failure becomes a reply with EXCEPTION_RESPONSE_CODE, which resultProcessing
				// handles in its default branch like other errors.
				resp = new JsonObject();
				resp.addProperty("srvMessageCode", EXCEPTION_RESPONSE_CODE);
			}
			resultProcessing(resp);
		} else {
			unselect();
		}
	}

	/**
	 * Stores the raw reply and its code on the task, then chooses what happens to the row from the
	 * code; only a 200 reply with a data object removes the row, and all other paths back off and
	 * unselect.
	 */
	void resultProcessing(JsonObject resp) {
		SPLog.d(TAG, "resultProcessing", false);
		respData = resp.toString();
		// A response without srvMessageCode takes the default branch and backs off.
		int code = resp.has("srvMessageCode") ? resp.get("srvMessageCode").getAsInt() : DEFAULT_RESPONSE_CODE;
		respCode = code;
		switch (code) {
			case 200:
				if (resp.has("data") && resp.get("data").isJsonObject()) {
					JsonObject data = resp.get("data").getAsJsonObject();
					SPEntity entity = SPT.parse(data);
					// Marked as synced before it is handed to the data manager, together with the
					// modify timestamp this task was queued with.
					entity.sync = true;
					SPDM dataMgr = wDataMgr.get();
					if (dataMgr != null) {
						dataMgr.updateResponse(entity, modifyTS);
						// resetDelay runs before remove, which deletes by entity id, method and
						// modifyTS.
						resetDelay();
						remove();
					}
				} else {
					incrementDelay();
					unselect();
					break;
				}
				break;
			case 401:
			// Authorisation failures back off like other errors and also ask the logout listener,
			// if it is still alive, to log out.
			case 403: {
				incrementDelay();
				unselect();
				SPLogOutListener logOutListener = wLogOutListener.get();
				if (logOutListener != null) {
					logOutListener.logOut(true);
				}
				break;
			}
			case 404:
				incrementDelay();
				unselect();
				break;
			case 406: {
				// server rejected the request time: remember the clock offset
				long srvTime = resp.get("srvTime").getAsLong();
				long localTS = DateTime.timestamp();
				// Example: a local value of 1000 and a server value of 940 give an offset of 60,
				// which every task sharing deltaTS passes to its next request.
				long srvTSdelta = localTS - srvTime;
				deltaTS.set(srvTSdelta);
				incrementDelay();
				unselect();
				break;
			}
			default:
				incrementDelay();
				unselect();
				break;
		}
	}

	protected boolean canMakeRequest() {
		// Compares the current epoch second with timePoint; after incrementDelay at second 1000
		// with a new delay of 4, timePoint is 1004, so a run at 1003 returns false and one at 1004
		// returns true.
		long currentTime = System.currentTimeMillis() / 1000;
		boolean ret = currentTime >= timePoint ? true : false;
		SPLog.d(TAG, "canMakeRequset("+ currentTime + " >= " + timePoint+ ") = " + ret, false);
		return ret;
	}

	/**
	 * Puts the backoff back to the starting state of a newly built task.
	 */
	protected void resetDelay() {
		delay = 1;
		timePoint = 0;
		SPLog.d(TAG, "resetDelay", false);
	}

	protected void incrementDelay() {
		if (delay >= MAX_DELAY) {
			delay = MAX_DELAY;
		} else {
			delay = delay * 2;
		}
		// The deadline counts from the current second, not from the previous timePoint.
		timePoint = (System.currentTimeMillis() / 1000) + delay;
		SPLog.d(TAG, "incrementDelay() delay = " + delay + " timePoint = " + timePoint, false);
	}

	/**
	 * Reads rows whose selected column is SELECT_OFF, in provider order, and builds at most limit
	 * tasks; a null cursor yields an empty list, and the rows themselves are not changed here.
	 */
	public static List<SP2EntityTask> loadTasks(Context ct, int limit, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo,SPLogOutListener logOutListener,
			SPDM dataMgr, AtomicLong deltaTS, SPHeadersAttacher ha) {
		SPLog.d(TAG, "loadTasks()", false);
		List<SP2EntityTask> list = new ArrayList<SP2EntityTask>();

		String selection = SP2EntityTask.Keys.SELECTED + " = ?";
		String[] args = { String.valueOf(SELECT_OFF) };

		Cursor cr = ct.getContentResolver().query(Contract.EntityTasks.CONTENT_URI, null, selection, args, null);

		if (cr == null) {
			if (cr != null) {
				cr.close();
			}
		} else {
			try {
				int i = 0;
				while (cr.moveToNext() && i < limit) {
					SP2EntityTask task = new SP2EntityTask(ct, appInfo, runInfo, accessInfo,logOutListener, dataMgr, deltaTS, cr, ha);
					list.add(task);
					i++;
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		}
		return list;
	}

	/**
	 * Inserts this task as a new row; returns false when the provider returns a null Uri.
	 */
	public boolean save() {
		SPLog.d(TAG, "save()", false);
		Context ct = wContext.get();
		Uri retUri = ct.getContentResolver().insert(Contract.EntityTasks.CONTENT_URI, toContentValues());
		return retUri != null;
	}

	/**
	 * Writes selected off, plus the current delay and timePoint, to every row with this entity id
	 * and method, whatever its modifyTS, so loadTasks can pick them up again; nothing is written
	 * if the context is gone.
	 */
	public void unselect() {
		SPLog.d(TAG, "unselect()", false);
		Context ct = wContext.get();
		if (ct != null) {
			String selection = SP2EntityTask.Keys.ENTITY_ID + " = ? AND " + SP2EntityTask.Keys.METHOD + " = ?";
			String[] args = { id, method };
			SPLog.d(TAG, "args = " + Arrays.toString(args), false);
			ContentValues cv = new ContentValues();
			cv.put(SP2EntityTask.Keys.SELECTED, SELECT_OFF);
			cv.put(SP2EntityTask.Keys.DELAY, delay);
			cv.put(SP2EntityTask.Keys.TIME_POINT, timePoint);
			SPLog.d(TAG, "cv = " + cv, false);
			int count = ct.getContentResolver().update(Contract.EntityTasks.CONTENT_URI, cv, selection, args);
			SPLog.d(TAG, "count = " + count, false);
		} else {
			SPLog.d(TAG, "unselect() context == null", false);
		}
	}

	/**
	 * Clears the selected flag on every entity-task row; delay and timePoint stay as stored.
	 */
	public static void unselectAll(Context ct) {
		SPLog.d(TAG, "unselectAll()", false);
		ContentValues cv = new ContentValues();
		cv.put(SP2EntityTask.Keys.SELECTED, SELECT_OFF);
		ct.getContentResolver().update(Contract.EntityTasks.CONTENT_URI, cv, null, null);
	}

	/**
	 * Does nothing if the context has been collected.
	 */
	public void remove(){
		SPLog.d(TAG, "remove()", false);
		Context ct = wContext.get();
		if (ct != null) {
			// Deletes only rows with this entity id, method and modify timestamp, so newer queued
			// tasks for the same entity stay.
			String selection = SP2EntityTask.Keys.ENTITY_ID + " = ? AND " + SP2EntityTask.Keys.METHOD + " = ? AND "
					+ SP2EntityTask.Keys.ENTITY_MODIFY_TS + " = ?";
			String[] args = { id, method, String.valueOf(modifyTS) };
			ct.getContentResolver().delete(Contract.EntityTasks.CONTENT_URI, selection, args);
		}
	}
}
