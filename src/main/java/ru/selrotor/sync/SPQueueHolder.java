/*
 * Stores a downloaded server queue response in a buffer file under the auth manager's userDir,
 * then reads it back as streamed JSON and applies each queued entity locally. The loop first calls
 * copyQueueToFile, then insertQueueToCP, which passes through insertQueueFromStream and
 * parseAllContent to parseQueueArray. The result is a summary JsonObject holding the server code,
 * status, server time, the entry count and the last queue timestamp. A shared AtomicBoolean stop
 * flag is polled while entries are read, saved and cached, so a stop can leave a batch only partly
 * applied.
 */
package ru.selrotor.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.provider.Contract;
import ru.selrotor.ticket.SPLog;

public class SPQueueHolder {

    public static final String TAG = SPQueueHolder.class.getSimpleName();

    /**
     * Buffer file name; the file sits in userMgr.userDir and is overwritten on each download, so
     * only the latest response is kept.
     */
    public static final String FILE_NAME = "queue.buffer";

    Context ct;

    /**
     * Both managers can be replaced later through the setters; the loop builds this holder before
     * it has either of them.
     */
    SPDM dataMgr;

    SPAuthManager userMgr;

    /**
     * Key under which parseQueueArray stores the number of entries read; its presence tells
     * parseAllContent that a data value was handled.
     */
    public static final String COUNT = "count";

    public SPQueueHolder(Context context, SPAuthManager usersManager, SPDM dataManager) {
        SPLog.d(TAG, "SPQueueHolder <init>", false);
        ct = context;
        userMgr = usersManager;
        dataMgr = dataManager;
    }

    public void setUsersManager(SPAuthManager usersManager) {
        userMgr = usersManager;
        SPLog.d(TAG, "setUsersManager = " + usersManager, false);
    }

    public void setDataManager(SPDM dataManager) {
        dataMgr = dataManager;
        SPLog.d(TAG, "setDataManager = " + dataManager, false);
    }

    /**
     * Overwrites the buffer with the whole stream because append is false; only the file stream is
     * closed here, not the caller's stream.
     */
    public void copyQueueToFile(InputStream is) throws Throwable {
        SPLog.d(TAG, "copyQueueToFile", false);

        File file = new File(userMgr.userDir);
        File outputFile = new File(file, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(outputFile, false);

        try {
            SPSyncUtils.transfer(is, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Reads the buffer that copyQueueToFile wrote, so it must follow that call for the same user
     * directory; if the file is missing, the FileInputStream constructor throws
     * FileNotFoundException.
     */
    public JsonObject insertQueueToCP(AtomicBoolean isStoped) throws Throwable {
        SPLog.d(TAG, "copyQueueToFile", false);

        File file = new File(userMgr.userDir);
        File inputFile = new File(file, FILE_NAME);

        JsonObject obj = null;

        FileInputStream is = new FileInputStream(inputFile);
        try {
            obj = insertQueueFromStream(is, isStoped);
        } finally {
            is.close();
        }

        return obj;
    }

    /**
     * Wraps the stream in a Gson JsonReader using the platform default charset; closing the reader
     * in finally also closes the given stream.
     */
    public JsonObject insertQueueFromStream(InputStream is, AtomicBoolean isStoped) throws Throwable {
        SPLog.d(TAG, "insertQueueToStore", false);

        JsonObject obj = null;

        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        JsonReader jr = new JsonReader(br);
        try {
            obj = parseAllContent(jr, isStoped);
        } finally {
            jr.close();
        }

        return obj;
    }

    public JsonObject parseAllContent(JsonReader jr, AtomicBoolean isStoped) throws IOException, RemoteException,
        OperationApplicationException {
        SPLog.d(TAG, "parseAllContent", false);
        JsonObject info = new JsonObject();

        // The response must be one JSON object; its keys may come in any order, and each value is
        // consumed once so the reader stays aligned, with unknown keys handed to
        // SPT.skipJsonElement.
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            SPLog.d(TAG, "name = " + name, false);
            if ("srvMessageCode".equals(name)) {
                int code = jr.nextInt();
                info.addProperty("srvMessageCode", code);
                SPLog.d(TAG, "srvResponseCode from json = " + code, false);

            } else if ("status".equals(name)) {
                // The value is cast to JsonObject, so it must be an object; it is passed on whole
                // so the loop can read notesCount from it.
                JsonObject status = (JsonObject) Streams.parse(jr);
                info.add("status", status);
                SPLog.d(TAG, "status = " + status, false);

            } else if ("data".equals(name)) {
                SPLog.i(TAG, "Start parsseQueueArray", false);
                // Entities are applied during this call, and count and lastQTS are written into
                // info; when the response has no data key, neither is present.
                parseQueueArray(jr, info, isStoped);
                SPLog.i(TAG, "End parseQueueArray", false);

            } else if ("srvTime".equals(name)) {
                info.addProperty("srvTime", jr.nextLong());

            } else {
                SPT.skipJsonElement(jr);
            }
        }
        jr.endObject();
        // Code 444 marks an interrupted batch. It is set after the whole object is read, so a code
        // the server sends after the data does not replace it. It is stored as a string; the loop
        // later reads it with getAsInt and falls into its default delay.
        if (isStoped.get() && info.has(COUNT)) info.addProperty("srvMessageCode", "444");

        return info;
    }

    /**
     * Works in three passes: read and merge every entry, then save the merged entities in order,
     * then cache the merged notes. All three passes poll the stop flag.
     */
    public void parseQueueArray(JsonReader jr, JsonObject info, AtomicBoolean isStoped) throws IOException,
        RemoteException, OperationApplicationException {
        SPLog.d(TAG, "parseQueueArray", false);

        int count = 0;
        String qTS = null;
        List<SPEntity> localEntities = new ArrayList<SPEntity>();
        List<SPEntity> mergedEntities = new ArrayList<SPEntity>();

        // An object in place of the array is read as an empty object and adds no entries, so count
        // stays 0 and lastQTS stays null.
        JsonToken token = jr.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            jr.beginObject();
            jr.endObject();
        } else {
            jr.beginArray();
            // Stops taking entries as soon as the stop flag is set; qTS keeps the queueTS of the
            // last entry actually read.
            while (jr.hasNext() && !isStoped.get()) {
                SPLog.d(TAG, "while isStoped.get() = " + isStoped.get(), false);
                JsonObject obj = (JsonObject) Streams.parse(jr);
                qTS = obj.get("queueTS").getAsString();
                SPLog.d(TAG, "qTS = " + qTS, false);
                JsonObject entObj = obj.get("entity").getAsJsonObject();
                SPLog.d(TAG, "entObj:\n" + entObj, false);

                // new entity from cloud
                SPEntity guest = SPT.parse(entObj);
                // Server entries are marked as synced and not drafts before they are merged with
                // the local copy.
                guest.sync = true;
                guest.isDraft = false;
                SPLog.d(TAG, "guest:\n" + guest, false);
                count += 1;

                // entity from DB
                SPEntity local = SPDM.load(ct, guest.id, guest.type);
                // localEntities and mergedEntities grow together, so index i in both refers to the
                // same queue entry.
                localEntities.add(local);

                // merge to cloud entity
                SPEntity merged = dataMgr.merge(guest, local, false);
                mergedEntities.add(merged);
            }
            // Entries left after a stop are skipped so that endArray and the rest of the outer
            // object can still be read.
            while (jr.hasNext()) {
                jr.skipValue();
            }
            jr.endArray();
        }

        // Saves merged entities in queue order; a stop ends this pass early, so later entities
        // stay unsaved while count still includes them.
        for (int i = 0; i < localEntities.size() && !isStoped.get(); i++) {
            SPLog.d(TAG, "while isStoped.get() = " + isStoped.get(), false);
            SPEntity local = localEntities.get(i);
            SPEntity merged = mergedEntities.get(i);

            // if entity is note then merge his notifications and attachments
            if (merged.type.equals("note")) {
                // For notes, the local copy from before the merge is passed with the merged one so
                // notifications and attachments can be updated; the casts rely on type "note"
                // meaning an SPNote instance.
                SPNote lastNote = (SPNote) local;
                SPNote mergedNote = (SPNote) merged;

                SPDM.updateNotifs(ct, lastNote, mergedNote);
                dataMgr.updateAttachments(ct, lastNote, mergedNote);
            }

            dataMgr.save(ct, merged);
        }

        List<SPNote> notesForCache = new ArrayList<SPNote>();
        // Collects merged notes for CacheManager.cacheNotes; this pass also ends early on a stop,
        // so it may cache fewer notes than were saved.
        for (int i = 0; i < localEntities.size() && !isStoped.get(); i++) {
            SPLog.d(TAG, "while isStoped.get() = " + isStoped.get(), false);
            SPEntity merged = mergedEntities.get(i);
            if (merged.type.equals("note")) {
                SPNote mergedNote = (SPNote) merged;
                notesForCache.add(mergedNote);
            }
        }

        long time = System.currentTimeMillis();

        CacheManager.cacheNotes(ct, notesForCache);

        long delta = System.currentTimeMillis() - time;

        // count is the number of array entries read. lastQTS is the last entry's queueTS, or JSON
        // null when no entry was read; getQueue ignores a null because it is not a primitive.
        info.addProperty(COUNT, count);
        info.addProperty("lastQTS", qTS);
    }

    /**
     * Status 100 selects a delete by ID; any other status becomes an insert of the entity's
     * content values.
     */
    ContentProviderOperation makeOperation(SPEntity merged) {
        SPLog.d(TAG, "makeOperation", false);
        ContentProviderOperation op;
        if (merged.status == 100) {
            op = makeDeleteOperation(merged);
        } else {
            op = makeInsertOperation(merged);
        }
        return op;
    }

    /**
     * Only the types "note" and "user" are mapped to a provider URI.
     */
    ContentProviderOperation makeInsertOperation(SPEntity entity) {
        SPLog.d(TAG, "makeInsertOperation", false);

        Uri uri = null;
        if (entity.type.equals("note")) {
            uri = Contract.Notes.CONTENT_URI;
        } else if (entity.type.equals("user")) {
            uri = Contract.User.CONTENT_URI;
        }

        ContentProviderOperation op = ContentProviderOperation.newInsert(uri).withValues(entity.getContentValues())
                .build();
        return op;
    }

    ContentProviderOperation makeDeleteOperation(SPEntity entity) {
        SPLog.d(TAG, "makeDeleteOperation", false);
        ContentProviderOperation op;
        // Matches the row whose ID column equals the entity id, which is passed as a bound
        // selection argument.
        String where = "ID = ?";
        String[] args = new String[] { entity.id };

        Uri uri = null;

        if (entity.type.equals("note")) {
            uri = Contract.Notes.CONTENT_URI;
        } else if (entity.type.equals("user")) {
            uri = Contract.User.CONTENT_URI;
        }

        op = ContentProviderOperation.newDelete(uri).withSelection(where, args).build();
        return op;
    }

}
