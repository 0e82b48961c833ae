/*
 * Robolectric tests for places in notes, each run with the provider open for user u1 and a
 * signed-in session. One drives the whole flow: a new geo attachment opens the editor, which
 * starts the attachment manager, which starts the map. A tap and save there return a longitude,
 * which is passed back through the manager into a stored note and checked in the saved file and
 * the editor's attachment count. Another sets a last known network location and expects SPGeo to
 * read it. The third saves a reverse-geocode result with a place and checks that every address
 * part survives a reload.
 */
package ru.selrotor.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.bossnote.R;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.SPGeo;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.maps.GeoAttachment;
import ru.selrotor.maps.SPMap2;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.provider.SPProvider;

/** Places: a point picked on the map becomes a note's attachment; the host's location reaches notes. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

	private Context ct;

	@Before
	public void open() {
		ct = RuntimeEnvironment.getApplication();
		SPProvider.open(ct, "u1");
		EditorTest.signIn(ct);
	}

	/**
	 * EditorTest.settle() runs before the provider is closed for u1.
	 */
	@After
	public void close() throws InterruptedException {
		EditorTest.settle();
		SPProvider.close(ct);
	}

	@Test
	public void pointTappedOnTheMapBecomesTheNewNotesGeoAttachment() throws Exception {
		// From here on AsyncTasks run inline on the calling thread, so background work the
		// activities start is done before the next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Editor.newAttachment(from, Editor.KEY_ATTACH_TYPE_GEO);
		Activity editor = EditorTest.started(from);
		// Each hop, from editor to manager and from manager to map, is taken from the starting
		// activity's shadow and built by hand, since Robolectric does not launch started
		// activities itself.
		ShadowActivity.IntentForResult toManager = shadowOf(editor).getNextStartedActivityForResult();
		ActivityController<SPAttachManager> manager = Robolectric.buildActivity(SPAttachManager.class, toManager.intent).setup();
		ShadowActivity.IntentForResult toMap = shadowOf(manager.get()).getNextStartedActivityForResult();
		assertEquals(SPMap2.class.getName(), toMap.intent.getComponent().getClassName());

		FragmentActivity map = Robolectric.buildActivity(SPMap2.class, toMap.intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		View mapView = map.getSupportFragmentManager().findFragmentById(R.id.editor_geo_map).getView();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart, 40 pixels right of the map view's centre, make one tap
		// away from the centre point.
		float x = mapView.getWidth() / 2f + 40, y = mapView.getHeight() / 2f;
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(map).clickMenuItem(R.id.action_save);
		// Two seconds of main-looper time let the save run and the map activity finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(map.isFinishing());
		Intent picked = shadowOf(map).getResultIntent();
		double lng = picked.getDoubleExtra("longitude", 0);
		// A non-zero longitude is the check, because getDoubleExtra returns the default 0 when the
		// extra is absent.
		assertTrue(lng != 0);

		// The map's result is handed to the manager by hand; the manager's own result code is then
		// passed on to the editor with no data.
		shadowOf(manager.get()).receiveResult(toMap.intent, Activity.RESULT_OK, picked);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.get().isFinishing());
		shadowOf(editor).receiveResult(toManager.intent, shadowOf(manager.get()).getResultCode(), null);
		// Pausing and stopping the manager completes its lifecycle as when the screen is left.
		manager.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();

		// The note ID is read from the note JSON the editor put in the manager's intent.
		String noteID = SPNote.fromStringJson(toManager.intent.getStringExtra(SPAttachManager.KEY_NOTE)).id;
		// The lambda gives null while the stored note has no attachment yet and the first
		// attachment once there is one; until() hands that attachment back.
		SPAttach attach = EditorTest.until(() -> {
			SPNote n = SPDM.loadNote(ct, noteID);
			return n.attachments.isEmpty() ? null : n.attachments.get(0);
		});
		assertEquals(FileChecker.FILE_TYPE.GEO, attach.getAttachmentType());
		GeoAttachment geo = GeoAttachment.loadFromFile(ct, new java.io.File(attach.getFilePath(ct, 1)));
		// The longitude read back from the attachment's file must match the map's result within
		// 1e-9 degrees.
		assertEquals(lng, geo.latlng.longitude, 1e-9);
		// The editor sees what was saved to its note.
		EditorTest.until(() -> "1".equals(((TextView) editor.findViewById(R.id.editor_attach_num)).getText().toString()));
	}

	@Test
	public void locationTheHostKnowsReachesANotesPlace() {
		LocationManager lm = (LocationManager) ct.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network provider is enabled and given a current fix with 30 m accuracy; an SPGeo
		// built afterward must report its latitude and longitude.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		SPGeo geo = new SPGeo(ct);
		assertEquals(55.75, geo.getLatitude(), 1e-9);
		assertEquals(37.62, geo.getLongitude(), 1e-9);
	}

	@Test
	public void everyAddressPartOfAReverseGeocodeIsKeptWithThePlace() {
		String reply = "{\"status\":\"OK\",\"results\":[{\"address_components\":["
				+ "{\"long_name\":\"7\",\"short_name\":\"7\",\"types\":[\"street_number\"]},"
				+ "{\"long_name\":\"Tverskaya\",\"short_name\":\"Tverskaya\",\"types\":[\"route\"]},"
				+ "{\"long_name\":\"Moscow\",\"short_name\":\"Moscow\",\"types\":[\"locality\",\"political\"]},"
				+ "{\"long_name\":\"Russia\",\"short_name\":\"RU\",\"types\":[\"country\",\"political\"]},"
				+ "{\"long_name\":\"125009\",\"short_name\":\"125009\",\"types\":[\"postal_code\"]}],"
				+ "\"formatted_address\":\"Tverskaya 7, Moscow, Russia, 125009\","
				+ "\"geometry\":{\"location\":{\"lat\":55.75,\"lng\":37.62}},\"types\":[\"street_address\"]}]}";
		GeoAttachment geo = new GeoAttachment(new LatLng(55.75, 37.62));
		// The reply is parsed as a geocoding JSON object, and its first result's details become
		// the place's decode info before it is written to place.json in the files dir.
		geo.setDecodeInfo(new DecodeResult(JsonParser.parseString(reply).getAsJsonObject()).getDetails().get(0));
		File file = new File(ct.getFilesDir(), "place.json");
		geo.saveToFile(ct, file);

		// Reloading from the file and checking all five address components shows none is lost
		// through save and load.
		GeoAttachment.DecodeInfo saved = GeoAttachment.loadFromFile(ct, file).decodeInfo;
		assertEquals("7", saved.street_num);
		assertEquals("Tverskaya", saved.route);
		assertEquals("Moscow", saved.locality);
		assertEquals("Russia", saved.country);
		assertEquals("125009", saved.postal_code);
	}
}
