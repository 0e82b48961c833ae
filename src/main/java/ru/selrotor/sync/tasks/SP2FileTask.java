/*
 * Queues file transfers for entity attachments as rows of the file-task table and replays them
 * with the same backoff scheme as entity tasks. A row is keyed by entity id, attachment id, view,
 * version and method; name and mime are carried along but not used to find the row. run sends the
 * request through SPSyncUtils.requestFile once the deadline has passed. resultProcessing then
 * deletes the row on a 200 code, or otherwise doubles the delay and writes it back unselected.
 * Authorisation failures also trigger logout through the weakly held listener.
 */
package ru.selrotor.sync.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.provider.Contract;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;

public class SP2FileTask extends SP2Task {
	public static final String	TAG			= SP2FileTask.class.getSimpleName();

	/**
	 * Backoff ceiling in seconds: incrementDelay doubles the delay from 1 until it is at least
	 * 3600, then sets it to 3600.
	 */
	private long				MAX_DELAY	= 3600; //1 hour

	/**
	 * Column names of the file-task table, shared by toContentValues, the cursor constructor and
	 * the selections in unselect and remove.
	 */
	public interface Keys {
		public static final String	METHOD			= "method";
		public static final String	DELAY			= "delay";
		public static final String	TIME_POINT		= "timePoint";
		public static final String	ENTITY_ID		= "entityID";
		public static final String	ATTACH_ID		= "attachID";
		public static final String	VIEW			= "view";
		public static final String	VERSION			= "version";
		public static final String	NAME			= "name";
		public static final String	MIME			= "mime";
		public static final String	SELECTED		= "selected";
		public static final String	RESP_DATA		= "respData";
		public static final String	RESP_CODE		= "respCode";
	}

	protected String			method;
	/**
	 * delay is the backoff step in seconds; timePoint is the epoch second from which run may send,
	 * with 0 meaning at once.
	 */
	protected long				delay;
	protected long				timePoint;
	protected String			entityID;
	protected String			attachID;
	/**
	 * view and version are kept as strings so they can be passed straight as selection arguments;
	 * the int constructor converts them with String.valueOf.
	 */
	protected String			view;
	protected String			version;
	protected String			name;
	protected String			mime;

	/**
	 * Rebuilds a task from the current cursor row, where every column read must be present;
	 * selected, respData and respCode keep their base defaults.
	 */
	public SP2FileTask(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, Cursor cr, SPHeadersAttacher ha) {
		super(ct, appInfo, runInfo, accessInfo, logOutListener, ha);
		method = cr.getString(cr.getColumnIndex(Keys.METHOD));
		delay = cr.getLong(cr.getColumnIndex(Keys.DELAY));
		timePoint = cr.getLong(cr.getColumnIndex(Keys.TIME_POINT));
		entityID = cr.getString(cr.getColumnIndex(Keys.ENTITY_ID));
		attachID = cr.getString(cr.getColumnIndex(Keys.ATTACH_ID));
		view = cr.getString(cr.getColumnIndex(Keys.VIEW));
		version = cr.getString(cr.getColumnIndex(Keys.VERSION));
		name = cr.getString(cr.getColumnIndex(Keys.NAME));
		mime = cr.getString(cr.getColumnIndex(Keys.MIME));
	}

	/**
	 * Builds a fresh task ready to run at once (delay 1, timePoint 0), to be stored with save.
	 */
	public SP2FileTask(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo, SPLogOutListener logOutListener, String method, String entityID, String attachID,
			int view, int version, String name, String mime, SPHeadersAttacher ha){
		super(ct, appInfo, runInfo, accessInfo, logOutListener, ha);
		this.method = method;
		timePoint = 0;
		delay = 1;
		this.entityID = entityID;
		this.attachID = attachID;
		this.view = String.valueOf(view);
		this.version = String.valueOf(version);
		this.name = name;
		this.mime = mime;
	}

	/**
	 * Full row for insert by save; selected is stored as SELECT_ON or SELECT_OFF.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(Keys.METHOD, method);
		cv.put(Keys.DELAY, delay);
		cv.put(Keys.TIME_POINT, timePoint);
		cv.put(Keys.ENTITY_ID, entityID);
		cv.put(Keys.ATTACH_ID, attachID);
		cv.put(Keys.VIEW, view);
		cv.put(Keys.VERSION, version);
		cv.put(Keys.NAME, name);
		cv.put(Keys.MIME, mime);
		cv.put(Keys.SELECTED, selected ? SELECT_ON : SELECT_OFF);
		cv.put(Keys.RESP_DATA, respData);
		cv.put(Keys.RESP_CODE, respCode);
		return cv;
	}

	@Override
	public void run() {
		SPLog.d(TAG, "run() delay = " + delay, false);
		// Without access info, or before timePoint, the row is only written back unselected, with
		// delay and timePoint unchanged.
		if (accessInfo != null && canMakeRequest()) {
			JsonObject resp;
			try {
				// The path argument is the user's folder under the run's root folder, built from
				// the same user id that is sent with the request.
				resp = SPSyncUtils.requestFile(method, entityID, attachID, view, version, name, mime, accessInfo.getFileNode(),accessInfo.getUserID(), appInfo.getDevID(),
						runInfo.getRunID(), accessInfo.getAlg(), accessInfo.getSk(), appInfo.getUserFolder(runInfo.getRootFolder(), accessInfo.getUserID()).getPath(), this.appInfo, ha);
			} catch (Throwable e) {
				SPLog.x(TAG, "File request exception", e, false);
				// Any failure becomes a reply carrying EXCEPTION_RESPONSE_CODE, so
				// resultProcessing finds a code and takes its default branch.
				resp = new JsonObject();
				resp.addProperty("srvMessageCode", EXCEPTION_RESPONSE_CODE);
			}
			resultProcessing(resp);
		} else {
			unselect();
		}
	}

	/**
	 * Records the raw reply and its code on the task, then deletes the row on 200 and backs off on
	 * anything else; the reply must contain srvMessageCode, as the exception reply built by run
	 * does.
	 */
	void resultProcessing(JsonObject resp) {
		SPLog.d(TAG, "resultProcessing", false);
		respData = resp.toString();
		int code = resp.get("srvMessageCode").getAsInt();
		respCode = code;
		switch (code) {
			case 200:
				resetDelay();
				remove();
				break;
			// 401 and 403 back off and unselect like other errors, then ask the listener to log
			// out if it is still alive.
			case 401:
			case 403:
				incrementDelay();
				unselect();
				SPLogOutListener logOutListener = wLogOutListener.get();
				if (logOutListener != null) {
					logOutListener.logOut(true);
				}
				break;
			default:
				incrementDelay();
				unselect();
				break;
		}

	}

	/**
	 * Example: incrementDelay at second 500 with a new delay of 8 sets timePoint to 508, so runs
	 * before 508 return false.
	 */
	protected boolean canMakeRequest(){
		long currentTime = System.currentTimeMillis() / 1000;
		boolean ret = currentTime >= timePoint ? true : false;
		SPLog.d(TAG, "canMakeRequset() = " + ret, false);
		return ret;
	}

	protected void resetDelay(){
		delay = 1;
		timePoint = 0;
		SPLog.d(TAG, "resetDelay", false);
	}

	protected void incrementDelay(){
		if(delay >= MAX_DELAY){
			delay = MAX_DELAY;
		}else{
			delay = delay * 2;
		}
		// The new deadline counts from the current second, not from the old timePoint.
		timePoint = (System.currentTimeMillis()/1000) + delay;
		SPLog.d(TAG, "incrementDelay() delay = " + delay + " timePoint = " + timePoint, false);
	}

	/**
	 * Returns up to limit tasks built from rows with selected SELECT_OFF, in provider order; a
	 * null cursor gives an empty list, and no row is changed.
	 */
	public static List<SP2FileTask> loadTasks(Context ct, int limit, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo,SPLogOutListener logOutListener,  SPHeadersAttacher ha) {
		SPLog.d(TAG, "loadTasks()", false);
		List<SP2FileTask> list = new ArrayList<SP2FileTask>();

		String selection = SP2FileTask.Keys.SELECTED + " = ?";
		String[] args = { String.valueOf(SELECT_OFF) };
		Cursor cr = ct.getContentResolver().query(Contract.FileTasks.CONTENT_URI, null, selection, args, null);

		if (cr == null) {
			if (cr != null) {
				cr.close();
			}
		} else {
			try {
				int i = 0;
				while (cr.moveToNext() && i < limit) {
					SP2FileTask task = new SP2FileTask(ct, appInfo, runInfo, accessInfo, logOutListener, cr, ha);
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
	 * Inserts this task as a new row and reports whether the provider returned a Uri.
	 */
	public boolean save() {
		SPLog.d(TAG, "save()", false);
		Context ct = wContext.get();
		Uri retUri = ct.getContentResolver().insert(Contract.FileTasks.CONTENT_URI, toContentValues());
		return retUri != null;
	}

	/**
	 * Writes selected off with the current delay and timePoint to every row matching the five key
	 * columns; skipped when the context is gone.
	 */
	public void unselect() {
		SPLog.d(TAG, "unselect", false);
		Context ct = wContext.get();
		if (ct != null) {
			String selection = SP2FileTask.Keys.ENTITY_ID + " = ? AND " + SP2FileTask.Keys.ATTACH_ID + " = ? AND " + SP2FileTask.Keys.VIEW + " = ? AND "
					+ SP2FileTask.Keys.VERSION + " = ? AND " + SP2FileTask.Keys.METHOD + " = ?";
			String[] args = { entityID, attachID, view, version, method };
			ContentValues cv = new ContentValues();
			cv.put(SP2FileTask.Keys.SELECTED, SELECT_OFF);
			cv.put(SP2FileTask.Keys.DELAY, delay);
			cv.put(SP2FileTask.Keys.TIME_POINT, timePoint);
			ct.getContentResolver().update(Contract.FileTasks.CONTENT_URI, cv, selection, args);
		}
	}

	/**
	 * Turns selected off on every file-task row, leaving delay and timePoint as stored.
	 */
	public static void unselectAll(Context ct) {
		SPLog.d(TAG, "unselectAll()", false);
		ContentValues cv = new ContentValues();
		cv.put(SP2FileTask.Keys.SELECTED, SELECT_OFF);
		ct.getContentResolver().update(Contract.FileTasks.CONTENT_URI, cv, null, null);
	}

	/**
	 * Deletes every row matching the five key columns and clears the local selected flag; nothing
	 * happens if the context is gone.
	 */
	public void remove(){
		SPLog.d(TAG, "remove", false);
		Context ct = wContext.get();
		if (ct != null) {
			selected = false;
			String selection = SP2FileTask.Keys.ENTITY_ID + " = ? AND " + SP2FileTask.Keys.ATTACH_ID + " = ? AND " + SP2FileTask.Keys.VIEW + " = ? AND "
					+ SP2FileTask.Keys.VERSION + " = ? AND " + SP2FileTask.Keys.METHOD + " = ?";
			String[] args = { entityID, attachID, view, version, method };
			ct.getContentResolver().delete(Contract.FileTasks.CONTENT_URI, selection, args);
		}
	}
}
