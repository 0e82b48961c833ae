package ruslan.research.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.cache.CacheManager;
import ru.selrotor.entity.note.SPNote;

/**
 *
 * Class for caching command lists received from the server
 * in local database.
 *
 */
public class SPCacheWrapper {

	/**
	 * Log tag taken from the class name, so it follows a rename.
	 */
	public static final String TAG = SPCacheWrapper.class.getSimpleName();

	private Context ct;


	/**
	 * Constructor
	 * @param ct - application context
	 */
	public SPCacheWrapper(Context ct) {
		Log.d(TAG, "SPCacheWrapper <init>");

		this.ct = ct;
	}// constructor


	/**
	 * Convert and save
	 * @param entities - list of commands from server
	 */
	public void cache(List<JsonObject> entities) {
		Log.d(TAG, "cache(List<JsonObject> entities)");

		long time = System.currentTimeMillis();

		// Notes are built first, so a parse failure stops the run before any note is cached.
		List<SPNote> notes = makeNotesArray(entities);
		for (int h = 0; h < notes.size(); h++) {
			SPNote note = notes.get(h);
			// The index is passed only for the log line, it does not change what is stored.
			cache(note, h);
		}

		long delay = System.currentTimeMillis() - time;

		// Elapsed milliseconds for building and caching the whole list.
		Log.e(TAG, "CACHE TIME: " + delay);
	}// cache


	/**
	 * Save note
	 * @param n - note object
	 * @param i - number
	 */
	private void cache(SPNote n, int i) {
		Log.e(TAG, "cache(" + n.id + ") [" + i + "]");

		CacheManager.cacheNote(ct, n);
	}// cache


	/**
	 * Make array
	 * @param entities - list of commands from server
	 * @return notes parsed from the commands, removed ones skipped
	 */
	private List<SPNote> makeNotesArray(List<JsonObject> entities) {
		Log.d(TAG, "makeNotesArray()");

		int removeCount = 0;

		long time = System.currentTimeMillis();
		List<SPNote> notes = new ArrayList<SPNote>();
		for (int i = 0; i < entities.size(); i++) {
			JsonObject object = entities.get(i);

			// status 100 marks a removed note, it is not cached
			int status = object.get("status").getAsInt();
			if (status == 100) {
				removeCount++;
				continue;
			}

			// Only entries whose status is not 100 reach the parser; the order of the input list
			// is kept.
			SPNote note = SPNote.parse(entities.get(i));
			notes.add(note);
		}
		long delay = System.currentTimeMillis() - time;

		// removeCount tells how many entries were skipped as removed.
		Log.e(TAG, "MAKE NOTES TIME: " + delay + " removeCount = " + removeCount);

		return notes;
	}// makeNotesArray


}// class
