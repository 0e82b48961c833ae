/*
 * Loads notes and user entities from the content provider, merges incoming copies with stored
 * ones, writes the result back and keeps related state in step. Incoming data goes from
 * updateResponse to update, then merge, then save; for notes it continues to attachment-file
 * removal, a cache refresh and a geodecoding request. save hands each non-draft unsynced entity to
 * the sync manager, so setSyncManager must run before save meets such an entity. Entities are told
 * apart by their type string, "note" or "user", and status 100 marks a removed one.
 */
package ru.selrotor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import params.EMP;

import ru.selrotor.application.SPApplication;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.files.SPFileManager;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.maps.GeoDecodingService;
import ru.selrotor.provider.Contract;
import ru.selrotor.sync.SPSyncManager;
import ru.selrotor.ticket.SPLog;

// Data Manager
public class SPDM {

	private static final String TAG = SPDM.class.getSimpleName();

	/**
	 * Receives the entities that save leaves unsynced; it stays null until setSyncManager is
	 * called.
	 */
	SPSyncManager syncMgr;

	/**
	 * Context used by the instance methods for provider access, device info and sound; the static
	 * methods take their own.
	 */
	Context ct;

	public SPDM(Context ct) {
		this.ct = ct;
	}

	/**
	 * Queries the notes provider for the row whose ID column matches and parses the first row with
	 * SPNote.parse. It returns null when the cursor is null or empty, and the finally block closes
	 * the cursor on every path, the early returns included.
	 */
	public static SPNote loadNoteByID(Context ct, String noteID) {
		SPNote note = null;

		SPLog.d(TAG, "loadByNoteID: " + noteID, false);

		Cursor cursor = ct.getContentResolver()
				.query(Contract.Notes.CONTENT_URI, null, "ID = ?", new String[] { noteID }, null);
		try {
			if (cursor == null) {
				SPLog.i(TAG, "loadByNoteID: cursor == null", false);
				return note;
			}
			int rowsCount = cursor.getCount();
			if (rowsCount == 0) {
				SPLog.i(TAG, "loadByNoteID: rows count == 0", false);
				return note;
			}
			cursor.moveToFirst();
			note = SPNote.parse(cursor);
			SPLog.i(TAG, "loadByNoteID: " + note, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return note;
	}

	/**
	 * Same lookup as loadNoteByID, but it goes through the generic load and SPEntity.parse before
	 * the cast.
	 */
	public static SPNote loadNote(Context ct, String noteID) {
		return (SPNote) load(ct, noteID, "note");
	}

	/**
	 * The type string picks both the provider URI and the parser; "note" and "user" are the two
	 * types handled. It returns null when no row matches, and otherwise parses the first row.
	 */
	public static SPEntity load(Context ct, String id, String type) {
		SPLog.l(TAG, "load " + id + " " + type, false);
		Uri uri = null;
		String[] args = new String[] { id };
		SPEntity entity;

		if (type.equals("note")) {
			uri = Contract.Notes.CONTENT_URI;
		} else if (type.equals("user")) {
			uri = Contract.User.CONTENT_URI;
		}
		SPLog.l(TAG, "uri = " + uri, false);

		Cursor cr = ct.getContentResolver().query(uri, null, "ID = ?", args, null);
		try {
			if ((cr == null) || (cr.getCount() == 0)) {
				SPLog.l(TAG, "(cr == null || cr.getCount() == 0)", false);
				return null;
			}
			cr.moveToFirst();
			entity = SPEntity.parse(cr, type);
			SPLog.l(TAG, "loaded " + id + " " + type + ":\n" + entity, false);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return entity;
	}

	/**
	 * Applies a server copy only if the stored entity has not changed since the request began,
	 * that is, if startTS equals the stored modify timestamp. For example, a stored 500 with
	 * startTS 500 applies the copy, while a stored 520 drops it. With nothing stored, the copy is
	 * applied. The sound check below runs whether or not the copy was applied.
	 */
	public void updateResponse(SPEntity guest, long startTS) {
		SPLog.d(TAG, "updateResponse modifyTS = " + startTS, false);
		SPEntity local = SPDM.load(ct, guest.id, guest.type);
		if (local != null) {
			SPLog.d(TAG, "updateResult local.modifyTS = " + local.modify.getTS(), false);
			if (local.modify.getTS() == startTS) {
				update(guest, true);
			}
		} else {
			SPLog.d(TAG, "updateResult local == null", false);
			update(guest, true);
		}
		SPLog.d(TAG, "ACTION SYNC", false);
		// play a sound for a synced active note
		if (guest.sync && (guest.type.equals("note")) && (guest.status == 1)) {
			SPApplication app = (SPApplication) ct.getApplicationContext();
			app.sound.play(ct, 1);
		}
	}

	/**
	 * Synchronized on this manager so that two updates on the same instance cannot interleave
	 * their load, merge and save steps. The copy loaded before the merge is passed on, so
	 * attachments and cache can be compared against the merged note. When merge returns that
	 * stored copy itself, both arguments are the same object and no attachment counts as missing.
	 */
	public synchronized void update(SPEntity guest, boolean isPostResponse) {
		SPLog.d(TAG, "update: " + guest, false);
		SPEntity local = SPDM.load(ct, guest.id, guest.type);
		SPEntity merged = merge(guest, local, isPostResponse);
		SPLog.l(TAG, "merged:\n" + merged, false);
		save(ct, merged);
		if (merged.type.equals("note")) {
			SPDM.updateAttachments(ct, (SPNote) local, (SPNote) merged);
			if (!merged.isDraft) {
				SPDM.updateCache(ct, (SPNote) local, (SPNote) merged);
			}
			// Requested for every note update, drafts and removed notes included.
			GeoDecodingService.requestDecodeForNoteID(ct, merged.id);
		} else if (merged.type.equals("user")) {
		}
	}

	/**
	 * Chooses the winning copy. With nothing stored, the guest wins. An unsynced local against a
	 * synced guest gives the guest with its history cleared for a post response, and otherwise the
	 * local copy absorbing the guest's history. Between two synced copies the larger cmdTS wins,
	 * so guest 12 against local 12 keeps local. Any other case has an unsynced guest, which wins
	 * and absorbs local's history.
	 */
	public SPEntity merge(SPEntity guest, SPEntity local, boolean isPostResponse) {
		SPEntity merged;
		SPLog.l(TAG, "merge isPostResponse = " + isPostResponse, false);
		if (local == null) {
			SPLog.l(TAG, "merge local == null", false);
		} else {
			SPLog.l(TAG, "merge local.sync = " + local.sync + " guest.sync = " + guest.sync, false);
		}
		if (local == null) {
			merged = guest;

		} else if ((!local.sync && guest.sync)) {
			if (isPostResponse) {
				merged = guest;
				merged.history = new JsonObject();
			} else {
				completeHistoryFirstEntityWithSecond(local, guest);
				merged = local;
			}
		} else if (local.sync && guest.sync) {
			SPLog.l(TAG, "merge guest.cmdTS = " + guest.cmdTS + " local.cmdTS = " + local.cmdTS, false);
			if (guest.cmdTS > local.cmdTS) {
				SPLog.l(TAG, "guest.cmdTS > local.cmdTS", false);
				merged = guest;
				merged.history = new JsonObject();
			} else {
				completeHistoryFirstEntityWithSecond(local, guest);
				merged = local;
			}
		} else {
			completeHistoryFirstEntityWithSecond(guest, local);
			merged = guest;
		}
		// A merged user may gain this device's entry and lose its sync flag here, so that save
		// posts it.
		if (merged.type.equals("user")) {
			updateDeviceName((SPUser) merged);
		}
		return merged;
	}

	/**
	 * Adds an entry for this device, keyed by its device ID, only when the user has none, and
	 * clears sync so that save then posts the user unless it is a draft. An existing entry is left
	 * unchanged.
	 */
	private void updateDeviceName(SPUser user) {
		SPLog.l(TAG, "updateDeviceName", false);
		SPDeviceInfo devInfo;
		String currendDevID = SPInfoUtils.getDeviceID(ct);
		SPLog.d(TAG, "currendDevID = " + currendDevID, false);
		if (!user.devices.containsKey(currendDevID)) {
			devInfo = new SPDeviceInfo();
			devInfo.devID = currendDevID;
			devInfo.devName = SPInfoUtils.getDeviceName(ct);
			devInfo.platform = SPInfoUtils.getPlatform();
			devInfo.model = SPInfoUtils.getDeviceModel();
			devInfo.os = SPInfoUtils.getOS();
			SPLog.d(TAG, "devInfo:\n" + devInfo, false);
			user.devices.put(currendDevID, devInfo);
			user.sync = false;
		}
	}

	/**
	 * Copies each history entry of forHistory into main as a string property, overwriting keys
	 * main already has, then has main record forHistory itself through addToHistory. Each history
	 * value must be a JSON primitive, because getAsString throws on an object or array.
	 */
	public static void completeHistoryFirstEntityWithSecond(SPEntity main, SPEntity forHistory) {
		SPLog.d(TAG, "completeHistory main:\n " + main + "\ncompleteHistory forHistory:\n", false);
		for (Map.Entry<String, JsonElement> version : forHistory.history.entrySet()) {
			main.history.addProperty(version.getKey(), version.getValue().getAsString());
		}
		main.addToHistory(forHistory);
	}

	/**
	 * A synced entity with status 100 is deleted, but an unsynced one with status 100 is still
	 * inserted, so its removal can be posted by the step below. Any type other than "note" or
	 * "user" writes nothing.
	 */
	public void save(Context ct, SPEntity entity) {
		EMP.d(TAG, "save ");
		SPLog.d(TAG, "save:\n" + entity, false);

		// A removed (status 100) entity that is synced is deleted from the table of its type.
		if ((entity.status == 100) && entity.sync) {
			String[] args = new String[] { entity.id };
			ct.getContentResolver().delete(entity.type.equals("user") ? Contract.User.CONTENT_URI
					: Contract.Notes.CONTENT_URI, "ID = ?", args);
		} else {
			if (entity.type.equals("note")) {
				ContentValues cv = ((SPNote) entity).getContentValues();
				ct.getContentResolver().insert(Contract.Notes.CONTENT_URI, cv);
			}
			if (entity.type.equals("user")) {
				SPLog.d(TAG, "user before insert:\n" + entity.toString(), false);
				ContentValues cv = ((SPUser) entity).getContentValues();
				ct.getContentResolver().insert(Contract.User.CONTENT_URI, cv);
			}
		}

		// Relies on syncMgr having been set through setSyncManager.
		if (!entity.isDraft && !entity.sync) {
			syncMgr.postEntity(entity);
		}

	}

	/**
	 * Clears the note's history first, which also changes the caller's merged object. A removed
	 * note is dropped from the cache, and a note with no earlier copy is cached at once. Otherwise
	 * the note is cached again only when compare reports at least one differing member, so an
	 * empty list leaves the cache as it is.
	 */
	public static void updateCache(Context ct, SPNote oldNote, SPNote newNote) {
		EMP.d("SPData", "updateCache");
		newNote.history = new JsonObject();
		SPLog.d(TAG, "update cache:\n\toldNote: " + oldNote + "\n\tnewNote: " + newNote, false);
		if (newNote.status == 100) {
			SPLog.d(TAG, "cache.deleteNote", false);
			CacheManager.deleteNote(ct, newNote.id);
		} else {
			ArrayList<String> divMembers = null;
			if (oldNote != null) {
				divMembers = newNote.compare(oldNote);
				SPLog.d(TAG, "divMembers = " + divMembers, false);
			} else {
				CacheManager.cacheNote(ct, newNote);
			}
			if ((divMembers != null) && (divMembers.size() > 0)) {
				SPLog.d(TAG, "cache.cacheNote", false);
				CacheManager.cacheNote(ct, newNote);
			}

		}

	}

	public static void updateNotifs(Context ct, SPNote oldNote, SPNote newNote) {
		SPLog.d(TAG, "updateNotifs", false);
		if (!newNote.isDraft) {
		}
	}

	/**
	 * Collects the attachment IDs whose files are removed. With no earlier note, nothing is
	 * removed. For a removed note, every earlier attachment goes. Otherwise, each earlier
	 * attachment missing from the new note goes, plus each new attachment with status 100. For
	 * example, earlier {a, b} and new {b, c with status 100} remove the files of a and c.
	 */
	public static void updateAttachments(Context ct, SPNote lastNote, SPNote newNote) {
		SPLog.d(TAG, "updateAttachments:\n\tlastNote: " + lastNote + "\n\tnewNote: " + newNote, false);
		List<String> removedAttachIDs = new ArrayList<String>();
		if (lastNote != null) {
			// For remove
			if (newNote.status == 100) {
				SPLog.d(TAG, "remove", false);
				for (SPAttach attach : lastNote.attachments) {
					removedAttachIDs.add(attach.id);
				}
			} else {
				// For update
				SPLog.d(TAG, "update", false);
				for (SPAttach lastAttach : lastNote.attachments) {
					boolean contains = false;
					for (SPAttach newAttach : newNote.attachments) {
						if (newAttach.id.equals(lastAttach.id))
							contains = true;
					}
					// files from last note not contain in new note = REMOVE
					if (!contains)
						removedAttachIDs.add(lastAttach.id);
				}
				for (SPAttach newAttach : newNote.attachments) {
					if (newAttach.status == 100) {
						removedAttachIDs.add(newAttach.id);
					}
				}
			}

			for (String attachID : removedAttachIDs) {
				SPFileManager.removeAttachFiles(ct, attachID);
			}
		}
	}

	/**
	 * Deletion runs on a background thread, while the sound plays immediately without waiting for
	 * it; a missing ID gives a null note inside the thread and is skipped.
	 */
	public static void deleteNotes(final Context ct, final List<String> ids) {
		SPLog.d(TAG, "deleteNotes: " + ids, false);
		// A null or empty list returns before any thread starts or any sound plays.
		if ((ids == null) || (ids.size() == 0))
			return;
		EMP.d("SPDM", "delete " + ids.size() + " notes");
		// The thread iterates the caller's list after this method has returned, so the list must
		// stay unchanged while the thread runs.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String id : ids) {
					SPNote note = SPDM.loadNoteByID(ct, id);
					if (note == null)
						continue;
					note.silentDeleteFromUI(ct);
				}
			}
		});
		thread.start();
		SPApplication app = (SPApplication) ct.getApplicationContext();
		app.sound.play(ct, 3);
	}

	public void setSyncManager(SPSyncManager syncMgr) {
		this.syncMgr = syncMgr;
	}

}
