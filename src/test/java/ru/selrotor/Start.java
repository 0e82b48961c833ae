package ru.selrotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: does the home screen's part and no more. Starts the manifest's MAIN/LAUNCHER
 * activity (Robolectric has created the manifest's Application), runs the main looper, follows the
 * activities the app starts, prints the activity and fragments showing and writes
 * target/start.png. Run: mvn -B -o -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Activities are followed at most 10 times, so apps that keep starting each other still
		// finish. The loop also stops at an intent with no component.
		Activity shown = null;
		// Each activity the shown one starts is started in turn, as the system would.
		for (int i = 0; intent != null && intent.getComponent() != null && i < 10; i++) {
			shown = launch(intent);
			intent = shadowOf(shown).getNextStartedActivity();
		}
		System.out.println("Activity: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
		if (shown instanceof FragmentActivity) {
			StringWriter dump = new StringWriter();
			((FragmentActivity) shown).getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
			boolean added = false;
			// The dump lists the added fragments as "  #0: ..." lines under "Added Fragments:".
			// The first other line ends the list.
			for (String line : dump.toString().split("\n")) {
				if (line.startsWith("Added Fragments:")) added = true;
				else if (added && line.startsWith("  #")) System.out.println("Fragment: " + line.trim());
				else added = false;
			}
		}
		View root = shown.getWindow().getDecorView();
		// The qualifiers give 360x640 dp at xhdpi, which is 2 pixels per dp, so a 720x1280 image.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The system property "start.png" can set another output path.
		File png = new File(System.getProperty("start.png", "target/start.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs the posted work so the activity is in its settled state and the activities it
		// started are recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
