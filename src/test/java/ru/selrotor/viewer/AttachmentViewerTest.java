/*
 * Robolectric tests open the attachment viewer the way a note screen does: they save a note
 * holding attachment files, start the viewer from a plain activity, then build the activity from
 * the intent that start captured. The two shadows replace host pieces the viewer's share menu and
 * visualizer call. Each test runs against a provider opened for user u1 in open and closed in
 * close. waitFor sleeps and drains the main looper until a condition holds, for results that other
 * threads produce. The tests cover the image page's share, edit and remove actions, audio replay
 * after the end, and a video page kept off-screen.
 */
package ru.selrotor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.MimeTypeMap;
import android.widget.ShareActionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.bossnote.R;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.SPProvider;

/** The attachment viewer, opened as the note screens open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AttachmentViewerTest.NoPackageMonitor.class, AttachmentViewerTest.CaptureSizes.class })
public class AttachmentViewerTest {

	/** The host has no package monitor, which the share menu's chooser model registers. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class NoPackageMonitor {
		@Implementation
		protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
		}

		/**
		 * A no-op, like register, so tearing down the chooser model finds nothing to undo.
		 */
		@Implementation
		protected void unregister() {
		}
	}

	/** The host's visualizer has no native capture sizes. */
	@Implements(android.media.audiofx.Visualizer.class)
	public static class CaptureSizes extends org.robolectric.shadows.ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// Gives a fixed lower and upper bound of 128 and 1024 as a two-element array, so code
			// reading the range gets numbers without a native call.
			return new int[] { 128, 1024 };
		}
	}

	// The application context, set again before each test.
	private Context ct;

	@Before
	public void open() {
		ct = RuntimeEnvironment.getApplication();
		// The notes built in the tests use ownerID u1, matching the user opened here.
		SPProvider.open(ct, "u1");
		// Points the user's directory inside the app's files dir, so attachment paths resolve
		// under the test's own storage.
		SPAuthManager.getInstance(ct).userDir = new File(ct.getFilesDir(), "users/u1").getPath();
		// The shadow MimeTypeMap knows no extensions until they are added; each test adds the ones
		// its attachments use.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
	}

	@After
	public void close() {
		// The app's crash catcher ends the process; a late sync thread of this test must not end the next test's run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		SPProvider.close(ct);
	}

	// Writes a 40 by 30 PNG into the cache and attaches it. The note is only changed in memory
	// here; viewerOn saves it.
	private SPAttach image(SPNote note, String name) throws Exception {
		File file = new File(ct.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SPAttach attach = SPAttach.createNewAttachment(ct, note.id, file.getPath(), null);
		note.attachments.add(attach);
		return attach;
	}

	/** An attachment of an empty media file, which the tests give a length through the host's media player. */
	private SPAttach media(SPNote note, String name) throws Exception {
		File file = new File(ct.getCacheDir(), name);
		// Zero bytes on disk; the tests supply the 1100 ms length through ShadowMediaPlayer's
		// media info provider.
		new FileOutputStream(file).close();
		SPAttach attach = SPAttach.createNewAttachment(ct, note.id, file.getPath(), null);
		note.attachments.add(attach);
		return attach;
	}

	/** Saves the note and opens the viewer on the attachment, as a note screen does. */
	private SPAttachmentViewer_v2 viewerOn(SPNote note, SPAttach shown) throws Exception {
		// The note must be stored before the viewer opens, because the viewer finds it through the
		// store.
		new SPDM(ct).save(ct, note);
		Activity noteScreen = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity openMe starts is not run; its intent is taken from the shadow and replayed,
		// so the test checks the intent openMe really builds.
		SPAttachmentViewer.openMe(noteScreen, shown);
		return Robolectric.buildActivity(SPAttachmentViewer_v2.class,
				shadowOf(noteScreen).getNextStartedActivity()).setup().get();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 200 rounds of 20 ms, about four seconds. It returns quietly on timeout, leaving
		// the assertions that follow to report the failure.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void imagePageOpensEditGoesToPaintAndRemoveDeletesFromTheNote() throws Exception {
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.sync = true;
		image(note, "a.png");
		SPAttach shown = image(note, "b.png");
		final SPAttachmentViewer_v2 viewer = viewerOn(note, shown);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.attachment_viewer_pager);
		// Two attachments, a.png then b.png, so the pager should reach two pages.
		waitFor(() -> pager.getAdapter().getCount() == 2);

		Fragment page = viewer.getSupportFragmentManager().getFragments().get(0);
		assertTrue(page instanceof ImageFragment);
		assertEquals(0, pager.getCurrentItem()); // the last attachment shows first
		// Reads the intent from the chooser model under the default history file name, the one
		// ShareActionProvider uses.
		Intent share = android.widget.ActivityChooserModel.get(viewer, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Uri.fromFile(new File(shown.getFilePath(ct, SPAttach.VIEW_FILE))), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Edit should start SPAttachManager in paint mode for the shown attachment, not the other
		// one.
		shadowOf(viewer).clickMenuItem(R.id.action_edit);
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(SPAttachManager.class.getName(), edit.getComponent().getClassName());
		assertEquals(SPAttachManager.ACTION_PAINT, edit.getIntExtra(SPAttachManager.KEY_ACTION, 0));
		assertEquals(shown.id, edit.getStringExtra(SPAttachManager.KEY_ATTACHENT_ID));

		// Remove asks first; pressing the positive button confirms it.
		shadowOf(viewer).clickMenuItem(R.id.action_remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete reaches the store off the main thread, so the test polls the saved note.
		waitFor(() -> SPDM.loadNote(ct, note.id).attachments.size() == 1);
		SPNote saved = SPDM.loadNote(ct, note.id);
		assertEquals(1, saved.attachments.size());
		// The remaining attachment must be a.png, the one not shown.
		assertEquals(note.attachments.get(0).id, saved.attachments.get(0).id);
	}

	@Test
	public void audioPagePlaysAgainAfterItsEndAndPlaybackTicksDoNotSeek() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		// Every media source reports a length of 1100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1100, 0));
		List<android.media.MediaPlayer> players = new ArrayList<>();
		// A one-element array so the listener lambda can count seeks.
		int[] seeks = { 0 };
		// Records every player created and counts each finished seek on it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			player.setOnSeekCompleteListener(mp -> seeks[0]++);
		});
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.sync = true;
		SPAttachmentViewer_v2 viewer = viewerOn(note, media(note, "a.mp3"));
		waitFor(() -> !viewer.getSupportFragmentManager().getFragments().isEmpty());
		android.view.View play = viewer.findViewById(R.id.attachment_viewer_audio_play);
		// The last player created is taken as the audio page's player.
		android.media.MediaPlayer player = players.get(players.size() - 1);

		play.performClick();
		// At 1050 ms, just before the 1100 ms end, it still plays, and the progress ticks in that
		// time must not have caused any seek.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
		assertTrue(player.isPlaying());
		assertEquals(0, seeks[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the end of the file
		assertTrue(!player.isPlaying());
		// After the end, one click on play must start playback again.
		play.performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void videoPageKeptOffScreenDoesNotPlay() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1100, 0));
		List<android.media.MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.sync = true;
		// The video is attached first and the image second, and the image is shown, so the video
		// page sits beside it off-screen.
		media(note, "v.mp4");
		SPAttachmentViewer_v2 viewer = viewerOn(note, image(note, "a.png"));
		waitFor(() -> viewer.getSupportFragmentManager().getFragments().size() == 2);
		// Index 1 is the video page, after the shown image page at index 0.
		Fragment video = viewer.getSupportFragmentManager().getFragments().get(1);
		android.view.SurfaceView surface = (android.view.SurfaceView) video.getView().findViewById(R.id.attachment_viewer_video_surface);
		// Calls surfaceCreated on each registered callback by hand, so the off-screen page gets
		// its surface.
		for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		// Lets 100 ms of posted work run before checking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertTrue(video instanceof VideoFragment);
		// Checks every player created during the test, so a player started by any page fails the
		// test.
		for (android.media.MediaPlayer player : players)
			assertTrue(!player.isPlaying());
	}
}
