/*
 * Exercises SPProvider and the layers that store, cache and remind through it. The layers are SPDM
 * saving and loading notes and users, CacheManager turning notes into per-day cache rows and
 * alarms, action sounds, JSON parsing through SPT, and deletion. Every test opens the provider for
 * user u1 before it runs and closes it afterwards, so all of them read the same user's data
 * through the content resolver. Times are either fixed instants or built in the app's DateTime
 * zone and locale, so the day keys computed here match the ones the cache writes.
 */
package ru.selrotor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import ru.selrotor.application.SPApplication;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.cache.CacheUtils;
import ru.selrotor.data.SPDM;
import ru.selrotor.data.SPDeviceInfo;
import ru.selrotor.data.SPUser;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.entity.note.SPRule;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.settings.sound.SPSound;
import ru.selrotor.settings.sound.SPSoundAction;
import ru.selrotor.utils.DateTime;

/** The provider and what stores, caches and reminds through it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private Context ct;

	@Before
	public void open() {
		ct = RuntimeEnvironment.getApplication();
		SPProvider.open(ct, "u1");
	}

	@After
	public void close() {
		SPProvider.close(ct);
	}

	/**
	 * An unsaved, already-synced event for u1 with an HTML message; callers add alarms, repeats or
	 * history before saving or caching it.
	 */
	private static SPNote event(long startMS, long endMS) {
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.message = "<b>Dentist</b>";
		note.sync = true;
		note.initEvent(startMS);
		note.setEventEndMS(endMS);
		return note;
	}

	/**
	 * Today at the given hour, with minutes, seconds and milliseconds zeroed in the app's zone, so
	 * the times fall exactly on slot boundaries.
	 */
	private static Calendar today(int hour) {
		Calendar c = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void noteSavedBySPDMComesBackFromProvider() {
		// A one-hour span: 1700003600000 - 1700000000000 = 3600000 ms.
		SPNote note = event(1700000000000L, 1700003600000L);
		note.password = "hash";
		// delta is in seconds before the start, as the alarm test shows: 600 s puts the trigger
		// 600000 ms early.
		note.eventAlarms.add(new SPAlarm(600));
		new SPDM(ct).save(ct, note);

		SPNote back = SPDM.loadNote(ct, note.id);
		assertEquals("<b>Dentist</b>", back.message);
		assertEquals(1700000000000L, back.getEventStartMS());
		assertEquals(1700003600000L, back.getEventEndMS());
		assertEquals("hash", back.password);
		assertEquals(600, back.eventAlarms.get(0).delta);
		assertTrue(back.sync);

		// Signing the same user in again (as after a refused key) keeps the database that others are reading.
		Cursor cr = ct.getContentResolver().query(Contract.Notes.CONTENT_URI, null, "ID = ?", new String[] { note.id }, null);
		// The cursor is opened before the provider is opened again for the same user.
		SPProvider.open(ct, "u1");
		// This would fail if opening again had closed the database under the cursor that is
		// already open.
		assertTrue(cr.moveToFirst());
		cr.close();
	}

	@Test
	public void secondInsertOfSameKeyReplacesRowAndRemovedUserIsDeleted() {
		SPDM dm = new SPDM(ct);
		SPUser user = new SPUser("u1");
		user.sync = true;
		// First save, before any device is added.
		dm.save(ct, user);
		SPDeviceInfo dev = new SPDeviceInfo();
		dev.devID = "d1";
		dev.devName = "Phone";
		user.devices.put("d1", dev);
		// Second save of the same ID: the row must be replaced, not added, so the count is 1 and
		// the device added in between comes back.
		dm.save(ct, user);

		Cursor cr = ct.getContentResolver().query(Contract.User.CONTENT_URI, null, "ID = ?", new String[] { "u1" }, null);
		assertEquals(1, cr.getCount());
		cr.close();
		assertEquals("Phone", ((SPUser) SPDM.load(ct, "u1", "user")).devices.get("d1").devName);

		// Status 100 marks the user as removed, so saving deletes the row and load returns null.
		user.status = 100;
		dm.save(ct, user);
		assertNull(SPDM.load(ct, "u1", "user"));
	}

	@Test
	public void cachingAnEventOverTwoDaysGivesTwoDaysWithTheirLoads() {
		Calendar start = today(22);
		Calendar end = today(22);
		// 22:00 today to 02:00 tomorrow.
		end.add(Calendar.HOUR_OF_DAY, 4);
		SPNote note = event(start.getTimeInMillis(), end.getTimeInMillis());
		CacheManager.cacheNote(ct, note);

		// 96 slots per day, 15 minutes each: 22:00-24:00 is slots 88-95 of the first day and
		// 00:00-02:00 is slots 0-7 of the second, each with load 1.
		int[] first = new int[96], second = new int[96];
		for (int i = 88; i < 96; i++) first[i] = 1;
		for (int i = 0; i < 8; i++) second[i] = 1;
		// Sorted by dayKey so rows come in the same order as keys and loads.
		Cursor cr = ct.getContentResolver().query(Cache.Day.CONTENT_URI, null, null, null, "dayKey ASC");
		assertEquals(2, cr.getCount());
		int[][] loads = { first, second };
		int[] keys = { DateTime.getDayKey(start), DateTime.getDayKey(end) };
		for (int i = 0; cr.moveToNext(); i++) {
			assertEquals(keys[i], cr.getInt(cr.getColumnIndex("dayKey")));
			assertEquals(1, cr.getInt(cr.getColumnIndex("numEvents")));
			// dayLoad is stored as a string and converted back to the 96-int array for comparison.
			assertArrayEquals(loads[i], CacheUtils.convertStringToIntArray(cr.getString(cr.getColumnIndex("dayLoad"))));
		}
		cr.close();
	}

	@Test
	public void eventAlarmIsSetAndItsNotificationOpensTheNote() {
		// Two hours ahead, so the trigger time, 10 minutes before the start, is still in the
		// future.
		long start = System.currentTimeMillis() + 7200000L;
		SPNote note = event(start, start + 1800000L);
		note.eventAlarms.add(new SPAlarm(600));
		CacheManager.cacheNote(ct, note);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ct.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Trigger = start - 600 s × 1000 = start - 600000 ms.
		assertEquals(start - 600000L, alarm.getTriggerAtMs());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf((NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The notification opens SPLaunch with OPEN_NOTE and the note's ID, the same extras
		// SPPhoneTest sends on to the Editor.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SPLaunch.class.getName(), open.getComponent().getClassName());
		assertEquals(SPLaunch.OPEN_NOTE, open.getStringExtra(SPLaunch.ACTION));
		assertEquals(note.id, open.getStringExtra("ID"));
	}

	@Test
	public void soundOfAnActionPlaysFromTheCachedAssets() {
		// AsyncTasks run inline on the calling thread, so the sounds are cached before play is
		// called.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SPSound sound = ((SPApplication) ct).sound;
		sound.cacheSounds("users/u1");
		sound.play(ct, SPSoundAction.SAVE);

		String path = new File(SPInfoUtils.getRootFolder(ct), "cacheres/sounds/0/save.wav").getPath();
		// A non-empty save.wav under cacheres/sounds/0 of the root folder shows the asset was
		// copied there.
		assertTrue(new File(path).length() > 0);
		// The private SoundPool is reached through soundPlayer.actionSoundPool.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(sound, "soundPlayer"), "actionSoundPool");
		// Reporting the load as done runs the pool's load-complete listener; the play is checked
		// only after that.
		shadowOf(pool).notifyPathLoaded(path, true);
		assertTrue(shadowOf(pool).wasPathPlayed(path));
	}

	@Test
	public void serverJsonIsBroughtToTheTemplates() {
		JsonObject in = new JsonParser().parse("{\"auth_email\":null,\"auth_savePasswrd\":true}").getAsJsonObject();
		JsonObject auth = (JsonObject) SPT.updateJsonElement(null, in, SPT.authIn, new StringBuilder(), false);
		// The authIn template turns a null email into an empty string and true into 1.
		assertEquals("", auth.get("auth_email").getAsString());
		assertEquals(1, auth.get("auth_savePasswrd").getAsInt());

		SPNote note = (SPNote) SPT.parse(new JsonParser().parse(
				"{\"ID\":\"n1\",\"type\":\"note\",\"status\":\"1\",\"message\":\"hi\",\"cmdTS\":12.5}").getAsJsonObject());
		assertEquals("n1", note.id);
		assertEquals("hi", note.message);
		// cmdTS 12.5 comes back as 12, with the fraction dropped.
		assertEquals(12, note.cmdTS);
	}

	@Test
	public void weeklyRepeatWithoutIntervalCachesOnlyItsOwnDay() {
		Calendar start = today(10);
		SPNote note = event(start.getTimeInMillis(), start.getTimeInMillis() + 3600000L);
		note.repeats.type = SPRepeat.REPEAT_TYPE.WEEK;
		note.repeats.setExpiredDateMS(start.getTimeInMillis() + 28L * 24 * 3600000L);
		SPRule rule = new SPRule();
		// A WEEK repeat with one dayOfWeek rule, expiring 28 days after the start, must cache only
		// the start's own day: one row.
		rule.dayOfWeek = 3;
		note.repeats.rules.add(rule);
		CacheManager.cacheNote(ct, note);

		Cursor cr = ct.getContentResolver().query(Cache.Day.CONTENT_URI, null, null, null, null);
		assertEquals(1, cr.getCount());
		assertTrue(cr.moveToFirst());
		assertEquals(DateTime.getDayKey(start), cr.getInt(cr.getColumnIndex("dayKey")));
		cr.close();
	}

	@Test
	public void deletingNotesSkipsAMissingIdAndDeletesTheRest() throws InterruptedException {
		SPNote note = event(1700000000000L, 1700003600000L);
		new SPDM(ct).save(ct, note);
		Thread.UncaughtExceptionHandler catcher = Thread.getDefaultUncaughtExceptionHandler();
		// A no-op default handler absorbs uncaught exceptions from other threads during the
		// delete; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		try {
			// The missing id comes first, and the existing note must still be deleted after it.
			SPDM.deleteNotes(ct, Arrays.asList("missing", note.id));
			// Polls up to 250 × 20 ms, about 5 s, until the note's status is 100 and no thread's
			// stack shows SPDM$1.run.
			for (int i = 0; i < 250 && (SPDM.loadNoteByID(ct, note.id).status != 100 || Thread.getAllStackTraces().values()
					.stream().anyMatch(s -> Arrays.toString(s).contains("SPDM$1.run"))); i++)
				Thread.sleep(20); // until the deleting thread is done with the database
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(catcher);
		}
		// Status 100 marks the note as deleted while it stays loadable by ID.
		assertEquals(100, SPDM.loadNoteByID(ct, note.id).status);
	}

	@Test
	public void historyOfASavedNoteComesBackFromProvider() {
		SPNote note = event(1700000000000L, 1700003600000L);
		// One earlier one-hour version goes into the history, which must come back equal after the
		// save.
		note.addToHistory(event(1690000000000L, 1690003600000L));
		new SPDM(ct).save(ct, note);

		SPNote back = SPDM.loadNoteByID(ct, note.id);
		assertEquals(1, back.history.size());
		assertEquals(note.history, back.history);
	}
}
