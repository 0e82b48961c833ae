/*
 * Builds and maintains a per-day cache of notes in content-provider tables. Each note not marked
 * removed becomes one note cell and one calendar item per day it spans, and per occurrence when it
 * repeats, plus alarm rows. cacheNotes is the main path: it turns notes into rows via fromNote,
 * replaces the notes' old rows, recomputes day summaries and the side-by-side layout of
 * overlapping items for every touched day, broadcasts the changed day keys, re-arms alarms and
 * notifies observers. deleteNote runs the same follow-up after removing rows. Day summaries and
 * layout are read back from the CalendarCell table, so they must run after the cell rows are
 * written.
 */
package ru.selrotor.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.RectF;
import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.selrotor.cache.data.CacheData;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.cache.data.CalendarItem;
import ru.selrotor.cache.data.NoteCell;
import ru.selrotor.cache.data.SPAlarmData;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.notifications.SPNotificationManager;
import ru.selrotor.provider.Contract;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.utils.DateTime;

public class CacheManager {
    public final static String LOG_TAG = CacheManager.class.getSimpleName();

    /**
     * Passed as the flag argument to the EMP.d calls that take one; calls without that argument
     * ignore this switch.
     */
    public static boolean DEV = false;
    final static SimpleDateFormat formatDateFull = new SimpleDateFormat("dd MMM yyyy HH:mm", DateTime.getLocale());
    final static SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());
    final static SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yy HH:mm", DateTime.getLocale());

    /**
     * Caches a single note by wrapping it in a one-element list, so it goes through the full
     * cacheNotes path, including day recomputation, broadcasts and alarm re-arming.
     */
    public static void cacheNote(Context context, SPNote note) {
        long startTime = -System.nanoTime();
        EMP.d(LOG_TAG, DEV, "cacheNote() start");
        EMP.d("CacheManager", "cacheNote("+ note.id + ");");
        ArrayList<SPNote> notes = new ArrayList<>();
        notes.add(note);
        cacheNotes(context, notes);
        startTime += System.nanoTime();
    }

    /**
     * Loads the note by ID through SPDM and hands it to the object overload.
     */
    public static void cacheNote(Context context, String noteID) {
        EMP.d("CacheManager", "cacheNote("+ noteID + ");");
        SPNote note = SPDM.loadNote(context, noteID);
        cacheNote(context, note);
    }

    /**
     * Expands a note into the rows the cache stores, or returns null for a note with status 100,
     * which the log marks as removed. The branch is chosen by eventEnabled and the repeat type.
     * Repeating events yield cells per occurrence per day. Plain notes (eventEnabled 0) yield
     * cells for the days covered by DEFAULT_NOTE_DURATION from the modify time. Single events
     * yield a cell for each day from start to end. Any other eventEnabled value returns empty
     * lists. In every branch the first cell keeps the bare note ID as storeID, and the others get
     * the day key appended.
     */
    public static CacheData fromNote(SPNote note) {
        CacheData data = null;
        if (note.status == 100) {
            EMP.d(LOG_TAG, DEV, "fromNote(I must not cache removed note);");
        } else {
            data = new CacheData();
            TimeZone tz = DateTime.getTimeZone();
            Calendar sCalendar = Calendar.getInstance(tz, DateTime.getLocale());
            Calendar eCalendar = Calendar.getInstance(tz, DateTime.getLocale());
            ArrayList<NoteCell> cells = new ArrayList<>();
            ArrayList<CalendarItem> items = new ArrayList<>();
            ArrayList<SPAlarmData> alarms = new ArrayList<>();
            NoteCell fnCell = new NoteCell(note);
            fnCell.storeID = note.id;
            sCalendar.setTimeInMillis(fnCell.createMS);
            sCalendar.setTimeInMillis(fnCell.modifyMS);
            // The default day key comes from the modify time; each branch below overwrites it per
            // cell.
            fnCell.dayKey = DateTime.getDayKey(sCalendar);
            if (note.eventEnabled == 1 && note.repeats.type != SPRepeat.REPEAT_TYPE.NONE) {
                fnCell.isRepeat = true;
                sCalendar.setTimeInMillis(fnCell.eventStartMS);
                eCalendar.setTimeInMillis(fnCell.eventEndMS);
                // The day span of one occurrence is computed once from the base event and reused
                // for every occurrence, since each has the same duration dur.
                int daysDiff = DateTime.daysBetween(sCalendar, eCalendar, false);
                CalendarItem commonItem = CalendarItem.fromNoteCell(fnCell, DateTime.getDayStartMS(sCalendar));
                // One start time per occurrence; each is shifted by dur to get its end.
                Set<Long> repeat = SPRepeat.generateFakeBeginMS(note);
                long dur = fnCell.eventEndMS - fnCell.eventStartMS;
                EMP.d(LOG_TAG, DEV, "fakeBeginMS num = " + repeat.size());
                // k counts cells across all occurrences and grows in the inner loop, so only the
                // very first cell (i and k both 0) keeps the bare note ID.
                int k = 0;
                for (Long ms : repeat) {
                    sCalendar.setTimeInMillis(ms);
                    NoteCell f = fnCell.clone();
                    f.eventStartMS = sCalendar.getTimeInMillis();
                    f.eventEndMS = f.eventStartMS + dur;
                    f.sortMS = f.eventStartMS;
                    // One cell and one item per calendar day the occurrence touches. sCalendar
                    // starts at the occurrence start and moves forward one day per pass, giving
                    // each copy its own dayKey and day start.
                    for (int i = 0; i <= daysDiff; i++) {
                        CalendarItem ci = commonItem.clone();
                        NoteCell nc = f.clone();
                        ci.itemStartMS = nc.eventStartMS;
                        // The item ends one second before the event end, as in the single-event
                        // branch, where the end is pulled back before counting days.
                        ci.itemEndMS = nc.eventEndMS - 1000;
                        ci.setDayStartMS(DateTime.getDayStartMS(sCalendar));
                        nc.dayKey = DateTime.getDayKey(sCalendar);
                        if (i != 0 || k != 0) {
                            // Example: once k is 1, a cell for note ID n on day key d gets storeID
                            // n followed by the digits of d.
                            nc.storeID = nc.noteID + nc.dayKey;
                        }
                        else
                            nc.storeID = nc.noteID;
                        ci.dayKey = nc.dayKey;
                        ci.storeID = nc.storeID;
                        // dayIndex records which day of the occurrence this is; the overlap code
                        // subtracts it from the stored rect coordinates.
                        ci.dayIndex = i;
                        cells.add(nc);
                        items.add(ci);
                        sCalendar.add(Calendar.DATE, 1);
                        k++;
                    }
                    // Alarms are built once per occurrence from the shifted clone f, not once per
                    // day.
                    alarms.addAll(SPAlarmData.fromNote(note, f));
                }
            }
            else if (note.eventEnabled == 0) {
                sCalendar.setTimeInMillis(fnCell.modifyMS);
                eCalendar.setTimeInMillis(fnCell.modifyMS + CalendarItem.DEFAULT_NOTE_DURATION);
                fnCell.dayKey = DateTime.getDayKey(sCalendar);
                // No alarms are produced for plain notes.
                int daysDiff = DateTime.daysBetween(sCalendar, eCalendar, true);
                for (int i = 0; i <= daysDiff; i++) {
                    NoteCell nc = fnCell.clone();
                    nc.dayKey = DateTime.getDayKey(sCalendar);
                    if (i != 0) {
                        nc.storeID = fnCell.noteID + nc.dayKey;
                    }
                    else
                        nc.storeID = fnCell.noteID;
                    // Unlike the event branches, each item here is made from its own per-day cell
                    // rather than cloned from a shared template.
                    CalendarItem item = CalendarItem.fromNoteCell(nc, DateTime.getDayStartMS(sCalendar));
                    item.dayKey = DateTime.getDayKey(sCalendar);
                    item.dayIndex = i;
                    items.add(item);
                    cells.add(nc);
                    sCalendar.add(Calendar.DATE, 1);
                }
            }
            else if (note.eventEnabled == 1) {
                EMP.d(LOG_TAG, DEV, "simple event");
                sCalendar.setTimeInMillis(fnCell.eventStartMS);
                // Pulling the end back one second means an event ending exactly at midnight is
                // measured from 23:59:59 of the earlier day, and that earlier day is the one used
                // for the span.
                eCalendar.setTimeInMillis(fnCell.eventEndMS - 1000); // minus 1 sec
                int daysDiff = DateTime.daysBetween(sCalendar, eCalendar, true);
                // commonItem is a template placed at the event's first day; each per-day clone
                // then gets its own storeID, dayKey and day start.
                CalendarItem commonItem = CalendarItem.fromNoteCell(fnCell, DateTime.getDayStartMS(sCalendar));
                for (int i = 0; i <= daysDiff; i++) {
                    NoteCell nc = fnCell.clone();
                    CalendarItem ci = commonItem.clone();
                    nc.dayKey = DateTime.getDayKey(sCalendar);
                    if (i != 0)
                        nc.storeID = nc.noteID + nc.dayKey;
                    else
                        nc.storeID = nc.noteID;
                    cells.add(nc);
                    ci.storeID = nc.storeID;
                    ci.dayKey = nc.dayKey;
                    ci.setDayStartMS(DateTime.getDayStartMS(sCalendar));
                    ci.dayIndex = i;
                    items.add(ci);
                    sCalendar.add(Calendar.DATE, 1);
                    EMP.d(LOG_TAG, DEV, "item: " + commonItem.toString());
                }
                // A single event yields alarms once, from the base cell.
                alarms.addAll(SPAlarmData.fromNote(note, fnCell));
            }
            // Items and cells are added in pairs in every branch, so both lists have the same
            // length.
            data.calendarCell = items;
            data.noteCells = cells;
            data.alarmData = alarms;
            EMP.d(LOG_TAG, DEV, "cells size = " + cells.size());
        }
        return data;
    }

    // computing day information
    private static CalendarDay computeDay(Context context, int dayKey) {
        // Sums every calendar item stored for dayKey into one CalendarDay. Items of type 1 count
        // as events, all other types as notes, and their dayLoad strings are added element by
        // element. A null cursor yields an empty day with zero counts. Each row's dayLoad array
        // must be no longer than day.dayLoad, or the indexing throws. dayKey is an int, so
        // concatenating it into the selection yields a plain number.
        Cursor cursor = context.getContentResolver().query(
                Cache.CalendarCell.CONTENT_URI,
                null,
                "dayKey = " + dayKey,
                null,
                null
        );

        CalendarDay day;

        if (cursor == null) {
            day = new CalendarDay(dayKey);
        }
        else {
            day = new CalendarDay(dayKey);
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (type == 1)
                    day.numEvents++;
                else
                    day.numNotes++;
                int[] dl = CacheUtils.convertStringToIntArray(cursor.getString(cursor.getColumnIndex("dayLoad")));
                int s = dl.length;
                for (int i = 0; i< s; i++) {
                    day.dayLoad[i] = day.dayLoad[i] + dl[i];
                }
            }
            cursor.close();
        }
        return day;
    }

    /**
     * Removes every cached note cell and calendar item of a note, then runs the same follow-up as
     * cacheNotes for the days the note occupied. The day keys are read before the delete, because
     * the rows that hold them are gone afterwards. If the query returns null, nothing is deleted,
     * recomputed or notified.
     */
    public static void deleteNote(Context context, String noteID) {
        String selection = "noteID = ?";
        String[] selectionArgs = {noteID};
        Cursor cursor = context.getContentResolver().query(
                Cache.NoteCell.CONTENT_URI,
                new String[]{"_id", "dayKey"},
                selection,
                selectionArgs,
                null
        );
        if (cursor == null) {
            EMP.d(LOG_TAG, DEV,"cursor == null");
        }
        else {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            Set<Integer> dayKeys = new HashSet<>();
            while (cursor.moveToNext()) {
                dayKeys.add(cursor.getInt(cursor.getColumnIndex("dayKey")));
            }
            cursor.close();

            // Both deletes go in one batch against the provider authority. A failure is only
            // logged, and the day recomputation, broadcast and alarm removal below still run.
            ops.add(ContentProviderOperation.newDelete(Cache.NoteCell.CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());
            ops.add(ContentProviderOperation.newDelete(Cache.CalendarCell.CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());
            try {
                context.getContentResolver().applyBatch("com.selrotor.provider.SPProvider", ops);
            } catch (RemoteException e) {
                EMP.e("CacheManager", e.getMessage());
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                EMP.e("CacheManager", e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Recomputing these days after the delete yields summaries without the removed note
            // and lays out the remaining items again.
            updateDaysForDayKeys(context, dayKeys);
            updateDays(context, dayKeys);
            SPNotificationManager.removeAlarmForNote(context, noteID);
            updateUIData(context);
        }
    }

   /**
    * Main caching path. Every note ID goes into the delete list even when fromNote returns null,
    * so a note with status 100 loses its old rows and gets no new ones. New rows are gathered in
    * sets of ContentValues, so rows equal in every value collapse into one.
    */
   public static void cacheNotes(Context context, List<SPNote> notes) {
        long startTime = -System.nanoTime();

        int size = notes.size();
        // Notes Ids
        ArrayList<String> notesIDs = new ArrayList<>();
        // days to recompute
        Set<Integer> dayKeys = new HashSet<>();
        // notecells
        Set<ContentValues> noteCells = new HashSet<>();
        // calendarcells
        Set<ContentValues> calendaritems = new HashSet<>();
        // alarms
        Set<ContentValues>  alarms = new HashSet<>();

        int i;
        for (i = 0; i< size; i++) {
            SPNote note = notes.get(i);
            CacheData data = fromNote(note);
            notesIDs.add(note.id);
            if (data != null) {
                for (NoteCell cell :data.noteCells) {
                    ContentValues cv = cell.getContentValues();
                    noteCells.add(cv);
                }
                for (CalendarItem cell :data.calendarCell) {
                    ContentValues cv = cell.getContentValues();
                    calendaritems.add(cv);
                    // These are the days covered by the new rows; days the note used to cover are
                    // added from its old rows below.
                    dayKeys.add(cell.dayKey);
                }
                for (SPAlarmData ad :data.alarmData) {
                    ContentValues cv = ad.getContentValues();
                    alarms.add(cv);
                }
            }
        }

        // Each ID is SQL-quoted, giving a list such as 'a','b' for the IN clauses of the query and
        // of both deletes.
        StringBuilder noteIDs = new StringBuilder();
        for (i = 0; i < notesIDs.size(); i++) {
            if (i > 0) noteIDs.append(",");
            noteIDs.append(DatabaseUtils.sqlEscapeString(String.valueOf(notesIDs.get(i))));
        }

        String noteIdsString = noteIDs.toString();
        String selection = "noteID IN ( " + noteIdsString + " )";
        // Must run before the deletes: it reads the day keys of the notes' current rows, so days a
        // note moves away from are also recomputed and laid out.
        Cursor cursor = context.getContentResolver().query(Cache.CalendarCell.CONTENT_URI,
                new String[]{"dayKey"}, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 0)
                while(cursor.moveToNext()) {
                    dayKeys.add(cursor.getInt(cursor.getColumnIndex("dayKey")));
                }
            cursor.close();
        }

        // Existing alarms for these notes are removed before the new alarm rows are inserted;
        // setAlarmsForNotes arms them again once the tables are rewritten.
        SPNotificationManager.removeAlarmsForNotes(context, notesIDs);
        ContentValues[] cvm = new ContentValues[noteCells.size()];
        ContentValues[] cva = new ContentValues[calendaritems.size()];
        ContentValues[] ccva = new ContentValues[alarms.size()];
        noteCells.toArray(cvm);
        calendaritems.toArray(cva);
        alarms.toArray(ccva);
        // Old rows are deleted before the bulk inserts, so a cell present in both the old and the
        // new data is rewritten rather than duplicated.
        context.getContentResolver().delete(Cache.NoteCell.CONTENT_URI, "noteID IN (" + noteIdsString + ")", null);
        context.getContentResolver().delete(Cache.CalendarCell.CONTENT_URI, "noteID IN (" + noteIdsString + ")", null);
        context.getContentResolver().bulkInsert(Cache.NoteCell.CONTENT_URI, cvm);
        context.getContentResolver().bulkInsert(Cache.CalendarCell.CONTENT_URI, cva);
        // Alarms are inserted only when some note produced them.
        if (ccva.length > 0)
            context.getContentResolver().bulkInsert(Cache.Alarms.CONTENT_URI, ccva);

        // Day summaries and the overlap layout read the freshly inserted CalendarCell rows, so
        // these calls must follow the inserts.
        updateDaysForDayKeys(context, dayKeys);
        updateDays(context, dayKeys);
        SPNotificationManager.setAlarmsForNotes(context, notesIDs);

        long resultTime = -System.nanoTime();
        // Observers of the NoteCell URI are told to reload once all tables are written.
        updateUIData(context);
    }

    /**
     * Recomputes the summary of each given day from its calendar items and writes all summaries in
     * one bulkInsert into the Day table. It then lays out overlapping items for the same days.
     * Days left with no items still get a row with zero counts, because computeDay returns a day
     * for any key.
     */
    private static void updateDaysForDayKeys(Context context, Set<Integer> dayKeys) {
        // update days
        long time = -System.nanoTime();
        Set<ContentValues> days = new HashSet<>();
        for (int dayKey : dayKeys) {
            CalendarDay day = computeDay(context, dayKey);
            ContentValues cv = day.getContentValues();
            days.add(cv);
        }
        ContentValues[] cvd = new ContentValues[days.size()];
        days.toArray(cvd);

        time += System.nanoTime();
        EMP.d(LOG_TAG, "time to computedays : " + TimeUnit.NANOSECONDS.toMillis(time) + " ms");

        time = - System.nanoTime();
        context.getContentResolver().bulkInsert(Cache.Day.CONTENT_URI, cvd);
        time += System.nanoTime();
        EMP.d(LOG_TAG, "time to bulkinsert days : " + TimeUnit.NANOSECONDS.toMillis(time) + " ms");

        overlapCellsForDays(context, dayKeys);
    }

    /**
     * Starts a new background thread that loads every note the provider reports with is_cached 0
     * and caches them all in one cacheNotes call. Nothing happens when the cursor is null or
     * empty, and the caller is not told when the work finishes.
     */
    public static void checkForUnCached(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = context.getContentResolver().query(Contract.AUTHORITY_URI,
                        null, "is_cached = ? ", new String[]{"0"}, null);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                    } else {
                        ArrayList<SPNote> notes = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            notes.add(SPNote.parse(cursor));
                        }
                        cursor.close();
                        cacheNotes(context, notes);
                    }
                }
            }
        })).start();
    }

    /**
     * Sets syncStatus on all cached cells of the note, including its per-day copies, since they
     * share the noteID.
     */
    public static void updateSyncStatusForNote(Context context, String noteID, int syncStatus) {
        ContentValues cv = new ContentValues();
        cv.put("syncStatus", syncStatus);
        context.getContentResolver().update(Cache.NoteCell.CONTENT_URI, cv, "noteID = ?", new String[]{noteID});
    }

    /**
     * Only the NoteCell URI is notified here; observers of the other cache URIs get no change
     * notice from this call.
     */
    public static void updateUIData(Context context) {
        context.getContentResolver().notifyChange(Cache.NoteCell.CONTENT_URI, null);
    }

    /**
     * Broadcasts the changed day keys under three action names, each carrying the same list in the
     * dayKey extra. The set is copied into a list because the extra takes an ArrayList.
     */
    private static void updateDays(Context context, Set<Integer> dayKeys) {
        ArrayList<Integer> keys = new ArrayList<>(dayKeys);
        Intent diaryIntent = new Intent("cache_days_DIARY");
        diaryIntent.putIntegerArrayListExtra("dayKey", keys);
        context.sendBroadcast(diaryIntent);

        Intent weekIntent = new Intent("cache_days_WEEKCALENDAR");
        weekIntent.putIntegerArrayListExtra("dayKey", keys);
        context.sendBroadcast(weekIntent);

        Intent monthIntent = new Intent("cache_days_MONTHCALENDAR");
        monthIntent.putIntegerArrayListExtra("dayKey", keys);
        context.sendBroadcast(monthIntent);
    }

    // method compute overlapping information for day
    private static void overlappCellsForDay(Context context, int dayKey) {
        // Lays out the items of a single day, queried in startMS order, and writes rectLeft and
        // rectRight back matched by storeID only. Each rect is rebuilt at full width (0 to 1),
        // with top and bottom moved back by dayIndex so later days of a multi-day item share the
        // vertical range of a single day.
        Cursor cells = context.getContentResolver().query(Cache.CalendarCell.CONTENT_URI,
                new String[]{"storeID", "rectLeft", "rectTop", "rectRight", "rectBottom", "dayIndex"},
                "dayKey = ?", new String[] {String.valueOf(dayKey)}, "startMS ASC");
        if (cells != null) { // cells for dayKey

            ArrayList<String> stores = new ArrayList<String>();
            ArrayList<RectF> rects = new ArrayList<RectF>();
            while(cells.moveToNext()) {
                RectF rect = new RectF(0, cells.getFloat(cells.getColumnIndex("rectTop")), 1, cells.getFloat(cells.getColumnIndex("rectBottom")));
                int dayIndex = cells.getInt(cells.getColumnIndex("dayIndex"));
                rect.top -= dayIndex;
                rect.bottom -= dayIndex;
                rects.add(rect);
                stores.add(cells.getString(cells.getColumnIndex("storeID")));
            }
            cells.close();
            ArrayList<RectF> adjRects = new ArrayList<>(); // set of adjusted rects to skip them in overlapping iteration
            ArrayList<RectF> ovrpRects = new ArrayList<>(); // set of overlapping rects
            ArrayList<RectF> divided = new ArrayList<>(); // set of divided rects
            float cbMaxY;
            float ctMinY;
            ctMinY = Float.MAX_VALUE;
            cbMaxY = Float.MIN_VALUE;
            // For each rect not yet adjusted, the group is every rect that intersects it, itself
            // included. RectF.intersects uses strict comparisons, so a rect of zero height meets
            // nothing, not even itself, and rects that only touch are not grouped.
            for (RectF rect : rects) {
                // contains compares by coordinates through RectF.equals, so a rect whose current
                // coordinates equal those of an adjusted rect is skipped too.
                if (adjRects.contains(rect)) // already adjusted
                    continue;
                ovrpRects.clear();
                for (RectF rect2 : rects) {
                    if ((RectF.intersects(rect, rect2))) {
                        ovrpRects.add(rect2);
                    }
                }

                if (ovrpRects.isEmpty()) // not intersect - move to next
                    continue;
                // determine TOP && BOTTOM
                for (RectF r : ovrpRects) {
                    if (r.top < ctMinY) {
                        ctMinY = r.top;
                    }
                    if (r.bottom > cbMaxY) {
                        cbMaxY = r.bottom;
                    }
                }
                // determine number of rows
                int rows = 1;
                // rows is the largest number of group rects covering any sampled y between the
                // bounds, sampled every 0.0007; it sets the column width w.
                for (float y = ctMinY; y <= cbMaxY; y += 0.0007F) {
                    int items = 0;
                    for (RectF r : ovrpRects) {
                        if (y >= r.top && y <= r.bottom)
                            items++;
                    }
                    if (items > rows)
                        rows = items;
                }
                float w = 1F / rows;

                divided.clear();
                // Columns are assigned in query order: each rect starts in column 0 and moves one
                // column right for every already placed rect it still intersects. Example: with
                // rows 2, w is 0.5; A gets 0 to 0.5, then B, which overlaps A, starts at 0 to 0.5,
                // hits A and moves to 0.5 to 1.
                for (RectF r : ovrpRects) {
                    if (adjRects.contains(r)) // already adjusted
                        continue;
                    int adj = 1;
                    r.left = 0;
                    r.right = r.left + w;
                    for (RectF rr : divided) {
                        if (RectF.intersects(r, rr)) {
                            r.left = w * adj;
                            r.right = r.left + w;
                            adj++;
                        }
                    }
                    divided.add(r);
                    adjRects.add(r);
                }
            }
            // Each rect is written back by its storeID; rects that were never adjusted keep 0 to
            // 1.
            for (int i = 0; i < rects.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("rectLeft", rects.get(i).left);
                cv.put("rectRight", rects.get(i).right);
                context.getContentResolver().update(Cache.CalendarCell.CONTENT_URI, cv, "storeID = ? ", new String[]{stores.get(i)});
            }
        }
    }

    /**
     * Lays out overlapping items for all given days with one query and one bulk update. Rows come
     * sorted by dayKey, then startMS, and are cut into per-day groups each time the day key
     * changes; each group is passed to overlapCells. allRects holds the same RectF objects, so the
     * in-place changes overlapCells makes survive rects.clear() and are written back afterwards.
     */
    private static void overlapCellsForDays(Context context, Set<Integer> dayKeysArray) {
        long timeTaken = - System.nanoTime();
        ArrayList<Integer> dayKeys = new ArrayList<>(dayKeysArray);
        StringBuilder keys = new StringBuilder();
        int i;
        // Day keys are ints, so they are joined without quoting.
        for (i = 0; i < dayKeys.size(); i++) {
            if (i > 0) {
                keys.append(",");
            }
            keys.append(dayKeys.get(i));
        }

        EMP.d(LOG_TAG, DEV, "overlapCellsForDays(" + dayKeysArray.size() + "); " + keys.toString());

        String selection = "dayKey IN (" + keys.toString() + ") ";
        Cursor cells = context.getContentResolver().query(Cache.CalendarCell.CONTENT_URI,
                new String[]{"dayKey", "storeID", "rectLeft", "rectTop", "rectRight", "rectBottom", "dayIndex"},
                selection, null, "dayKey ASC, startMS ASC");
        if (cells == null) {
            EMP.e(LOG_TAG, "cursor == null");
        }
        else {
            if (cells.getCount() == 0) {
                EMP.e(LOG_TAG, "cursor.getCount() == 0");
                cells.close();
            }
            else {
                List<RectF> allRects = new ArrayList<>();
                List<RectF> rects = new ArrayList<>(); // rects of the current day
                List<String> stores = new ArrayList<>();
                List<Integer> dayIndexes = new ArrayList<>();
                // The first row's day key seeds the grouping; the cursor is then put back before
                // the first row so the loop sees every row.
                cells.moveToFirst();
                int currentDayKey = cells.getInt(cells.getColumnIndex("dayKey"));

                cells.moveToPosition(-1);
                while (cells.moveToNext()) {
                    int nextDayKey = cells.getInt(cells.getColumnIndex("dayKey"));
                    // A new day key closes the previous group, whose rects are laid out before the
                    // list is reused.
                    if (currentDayKey != nextDayKey) {
                        EMP.d(LOG_TAG, DEV, "overlapCells for day: " + currentDayKey);
                        overlapCells(rects);
                        rects.clear();
                        currentDayKey = nextDayKey;
                    }

                    RectF rect = new RectF(0, cells.getFloat(cells.getColumnIndex("rectTop")), 1, cells.getFloat(cells.getColumnIndex("rectBottom")));
                    rects.add(rect);
                    allRects.add(rect);
                    // Subtracting dayIndex moves a later day of a multi-day item into the same
                    // vertical range as single-day items, so all items of one day compare on one
                    // scale.
                    int dayIndex = cells.getInt(cells.getColumnIndex("dayIndex"));
                    rect.top -= dayIndex;
                    rect.bottom -= dayIndex;
                    EMP.d(LOG_TAG, DEV, "[" + rect.top + " " + rect.bottom + "]");
                    String storeID = cells.getString(cells.getColumnIndex("storeID"));
                    stores.add(storeID);
                    dayIndexes.add(dayIndex);
                }

                // The last group never meets a key change inside the loop, so it is laid out here.
                if (rects.size() != 0)
                    overlapCells(rects);


                cells.close();

                timeTaken += System.nanoTime();
                EMP.d(LOG_TAG, DEV, "compute overlapping information for " + TimeUnit.NANOSECONDS.toMillis(timeTaken) + " ms");
                timeTaken = - System.nanoTime();
                List<ContentValues> contentValues = new ArrayList<>();
                List<String> selections = new ArrayList<>();
                // allRects, stores and dayIndexes were filled in step, so index i describes one
                // row; the selection uses storeID and dayIndex together.
                for (i = 0; i < allRects.size(); i++) {
                    RectF r = allRects.get(i);
                    String store = stores.get(i);
                    int dayIndex = dayIndexes.get(i);

                    ContentValues cv = new ContentValues();
                    cv.put("rectLeft", r.left);
                    cv.put("rectRight", r.right);
                    String select = "storeID = " + DatabaseUtils.sqlEscapeString(String.valueOf(store))
                            + " AND dayIndex = " + dayIndex;
                    contentValues.add(cv);
                    selections.add(select);
                }
                // bulkUpdate is called directly on the provider object, which requires the
                // provider to run in this process so that getLocalContentProvider returns it.
                SPProvider provider = (SPProvider)context
                        .getContentResolver().acquireContentProviderClient(Cache.AUTHORITY_URI)
                        .getLocalContentProvider();
                provider.bulkUpdate(Cache.CalendarCell.CONTENT_URI, contentValues, selections);

                timeTaken += System.nanoTime();
                EMP.d(LOG_TAG, DEV, "writting overlapping information to db for " + TimeUnit.NANOSECONDS.toMillis(timeTaken) + " ms");
            }
        }
    }

    /**
     * Splits the overlapping rects of one day into equal-width columns by changing their left and
     * right in place; nothing is returned. With fewer than two rects, or in a group whose most
     * crowded moment holds one rect, the rects keep their incoming widths.
     */
    private static void overlapCells(List<RectF> rects) {
        EMP.d(LOG_TAG, DEV, "overlapCells(" + rects.size() + ");");
        List<RectF> adjRects;
        List<RectF> ovrpRects;
        List<RectF> divided;

        adjRects = new ArrayList<>(); // set of adjusted rects to skip them in overlapping iteration
        ovrpRects = new ArrayList<>(); // set of overlapping rects
        divided = new ArrayList<>(); // set of divided rects

        // nothing to overlap with fewer than two rects
        if (rects.size() < 2)
            return;

        // Equals 1/1440, one minute when a day spans one unit of rect height, so the scan below
        // samples once per minute.
        float step = 1F/ TimeUnit.DAYS.toMinutes(1);

        float cbMaxY;
        float ctMinY;
        ctMinY = Float.MAX_VALUE;
        cbMaxY = Float.MIN_VALUE;

        for (int i = 0; i < rects.size(); i++) {
            RectF rect = rects.get(i);

            if (adjRects.contains(rect)) // already adjusted
                continue;
            ovrpRects.clear();
            for (int j = 0; j < rects.size(); j++) {
                RectF rect2 = rects.get(j);
                if ((RectF.intersects(rect, rect2))) {
                    ovrpRects.add(rect2);
                }
            }

            if (ovrpRects.isEmpty()) // not intersect - move to next
                continue;

            for (int j = 0; j < ovrpRects.size(); j++) {
                RectF r = ovrpRects.get(j);
                if (r.top < ctMinY) {
                    ctMinY = r.top;
                }
                if (r.bottom > cbMaxY) {
                    cbMaxY = r.bottom;
                }
            }

            int rows = 1;
            // Example: A from 0.40 to 0.50 and B from 0.45 to 0.55 both cover y 0.46, so rows
            // becomes 2 and w becomes 0.5.
            for (float y = ctMinY; y <= cbMaxY; y += step) {
                int items = 0;
                for (int j = 0; j < ovrpRects.size(); j++) {
                    RectF r = ovrpRects.get(j);
                    if (y >= r.top && y <= r.bottom)
                        items++;
                }
                if (items > rows)
                    rows = items;
            }
            // When no sampled y is covered by two rects, the group keeps its full-width layout and
            // is not marked as adjusted.
            if (rows == 1)
                continue;

            float w = 1F / rows;

            divided.clear();
            // Rects already placed by an earlier group are skipped here but still count toward
            // rows. A later rect C that overlaps only the placed B therefore starts in column 0,
            // because B is not in divided.
            for (int j = 0; j < ovrpRects.size(); j++) {
                RectF r = ovrpRects.get(j);
                if (adjRects.contains(r)) // already adjusted
                    continue;
                int adj = 1;
                r.left = 0;
                r.right = r.left + w;
                for (int k = 0; k < divided.size(); k++) {
                    RectF rr = divided.get(k);
                    if (RectF.intersects(r, rr)) {
                        r.left = w * adj;
                        r.right = r.left + w;
                        adj++;
                    }
                }
                divided.add(r);
                adjRects.add(r);
            }
        }
    }
}
