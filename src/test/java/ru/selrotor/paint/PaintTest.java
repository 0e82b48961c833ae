/*
 * Robolectric tests for the paint activity, run with native graphics so bitmaps hold real pixels.
 * The first opens paint on a white 200 by 200 PNG, draws a horizontal stroke by touch and saves.
 * It then expects a new file whose stroke pixel is no longer white while a point above it stays
 * white. The second reaches paint through the attachment manager with signed-in data for u1 and
 * deletes the edited file before the manager gets the result. It expects the stored note to keep
 * its original attachment and file version.
 */
package ru.selrotor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.selrotor.application.SPApplication;
import ru.selrotor.audio.AudioRecordingTest;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.EditorTest;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.SPProvider;

import java.io.File;
import java.io.FileOutputStream;

/** Paint, as the attachment manager opens it for an image (request 15). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

	@Test
	public void aStrokeDrawnByTouchIsInTheSavedImage() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		File image = new File(caller.getCacheDir(), "preview.png");
		// A white 200 by 200 PNG in the cache dir is the picture to edit, so any drawn pixel
		// stands out against it.
		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		FileOutputStream out = new FileOutputStream(image);
		white.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// openMe starts paint for result with request code 15; the intent is taken from the
		// caller's shadow and used to build the activity.
		PaintActivity.openMe(caller, image.getPath(), 15);
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, started).setup().visible().get();
		ViewGroup root = (ViewGroup) paint.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) root.getChildAt(0);
		// The paint view is the first child of the layout inside the content frame; child 1,
		// clicked below, ends the activity with a result.
		PaintActivity.PaintView canvas = (PaintActivity.PaintView) layout.getChildAt(0);
		// Laying the view out by hand gives it the same 200 by 200 size as the bitmap.
		canvas.layout(0, 0, 200, 200);
		long t = SystemClock.uptimeMillis();
		// Down at x 20, a move to 100 and up at 180, all at y 100, draw a line across the middle
		// row.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 100, 0));
		layout.getChildAt(1).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		String saved = shadowOf(paint).getResultIntent().getStringExtra("filePath");
		Bitmap edited = BitmapFactory.decodeFile(saved);
		// The edit is written to a new path rather than over the original file.
		assertNotEquals(image.getPath(), saved);
		assertEquals(200, edited.getWidth());
		// OR-ing with 0x0F0F0F sets the low four bits of each colour channel, so a pixel whose
		// channels are all at least 0xF0 still counts as white; pixel (100, 20) is 80 rows above
		// the stroke.
		assertEquals(Color.WHITE, edited.getPixel(100, 20) | 0x0F0F0F);
		// The pixel on the stroke must fall below that slack in at least one channel.
		assertNotEquals(Color.WHITE, edited.getPixel(100, 100) | 0x0F0F0F);
	}

	@Test
	@Config(application = SPApplication.class)
	public void aPictureWhoseEditCannotBeStoredStaysInTheNote() throws Exception {
		// This test runs under SPApplication instead of the plain Application the class declares.
		Application app = RuntimeEnvironment.getApplication();
		SPProvider.open(app, "u1");
		EditorTest.signIn(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File image = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SPNote note = new SPNote(app);
		note.ownerID = "u1";
		note.sync = true;
		// The note starts with sync set to true; the wait below takes the first loaded copy with
		// sync false as the one stored again.
		SPAttach attach = SPAttach.createNewAttachment(app, note.id, image.getPath(), null);
		// AudioRecordingTest.editing opens the manager on this attachment, and the manager is
		// expected to start paint for result.
		SPAttachManager manager = AudioRecordingTest.editing(app, note, attach);
		Intent toPaint = shadowOf(manager).getNextStartedActivityForResult().intent;
		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, toPaint).setup().visible().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) paint.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(1).performClick();
		Intent result = shadowOf(paint).getResultIntent();
		new File(result.getStringExtra(PaintActivity.KEY_FILE_PATH)).delete(); // the edit is gone before it is stored

		// The app's crash catcher ends the process; a failed save thread must only fail this test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		// The result handed to the manager names a file that no longer exists.
		shadowOf(manager).receiveResult(toPaint, Activity.RESULT_OK, result);
		SPNote saved = EditorTest.until(() -> {
			SPNote n = SPDM.loadNote(app, note.id);
			return n.sync ? null : n;
		});
		// The note still holds exactly one attachment with the same ID and file version, so the
		// lost edit neither replaced nor bumped it.
		assertEquals(1, saved.attachments.size());
		assertEquals(attach.id, saved.attachments.get(0).id);
		assertEquals(attach.fileVer, saved.attachments.get(0).fileVer);
	}
}
