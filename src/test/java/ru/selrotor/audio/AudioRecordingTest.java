package ru.selrotor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import ru.bossnote.R;
import ru.selrotor.audio.annotations.Annotation;
import ru.selrotor.audio.player.PlayerService;
import ru.selrotor.audio.player.PlayerServiceBinder;
import ru.selrotor.audio.recorder.RecorderService;
import ru.selrotor.audio.utils.CheapSoundFile;

/** Recording audio in takes with annotations, as the attachment manager starts it (request 12). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecordingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Service recorder;
	private Service player;

	/** An m4a of AAC frames whose global gain is known; the host's MediaRecorder writes nothing. */
	static void writeM4a(File out, int frames, int gain) throws IOException {
		File adts = new File(out.getPath() + ".aac");
		FileOutputStream fos = new FileOutputStream(adts);
		for (int i = 0; i < frames; i++) {
			int len = 7 + 8;
			// ADTS header: MPEG-4 AAC LC, 44.1 kHz, mono, no CRC; payload: a single channel element
			fos.write(new byte[] { (byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x40 | (len >> 11)),
					(byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC,
					(byte) (gain >> 7), (byte) (gain << 1), 0, 0, 0, 0, 0, 0 });
		}
		fos.close();
		FileDataSourceImpl source = new FileDataSourceImpl(adts);
		Movie movie = new Movie();
		movie.addTrack(new AACTrackImpl(source));
		FileOutputStream m4a = new FileOutputStream(out);
		new DefaultMp4Builder().build(movie).writeContainer(m4a.getChannel());
		m4a.close();
		source.close();
		adts.delete();
	}

	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getAction() == null)
				continue; // a bind
			Service target = started.getComponent().getClassName().equals(RecorderService.class.getName()) ? recorder : player;
			target.onStartCommand(started, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void take(SPAudioRecorderVisual screen, int frames, int gain, String annotation) throws IOException {
		screen.findViewById(R.id.audiorecorder_controls_record).performClick();
		pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (annotation != null) {
			screen.findViewById(R.id.audiorecorder_new_annotation).performClick();
			pump();
			((EditText) screen.findViewById(R.id.audiorecorder_annotation_editor_info)).setText(annotation);
			screen.findViewById(R.id.audiorecorder_annotation_editor_save).performClick();
			pump();
		}
		writeM4a(new File(app.getCacheDir(), "tmprecord.m4a"), frames, gain);
		screen.findViewById(R.id.audiorecorder_controls_record).performClick();
		pump();
	}

	@Before
	public void services() {
		recorder = Robolectric.buildService(RecorderService.class).create().get();
		player = Robolectric.buildService(PlayerService.class).create().get();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecorderService.class),
				new ComponentName(app, RecorderService.class), recorder.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), player.onBind(null));
	}

	private SPAudioRecorderVisual open(Intent intent) {
		SPAudioRecorderVisual screen = Robolectric.buildActivity(SPAudioRecorderVisual.class, intent).setup().get();
		pump();
		return screen;
	}

	@Test
	public void twoTakesWithTwoAnnotationsComeBackAsOneRecordingWithBoth() throws Exception {
		SPAudioRecorderVisual screen = open(new Intent(app, SPAudioRecorderVisual.class));

		take(screen, 20, 100, "first");
		take(screen, 30, 200, "second");
		screen.onBackPressed();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		CheapSoundFile recording = CheapSoundFile.create(result.getStringExtra("outputFilePath"), null);
		assertEquals(50, recording.getNumFrames());
		assertEquals(100, recording.getFrameGains()[0]);
		assertEquals(200, recording.getFrameGains()[49]);
		// The second take's annotation lies after the first take: positions count all takes.
		List<Annotation> annotations = Annotation.deserializeList(result.getStringExtra("annotations"));
		assertEquals(2, annotations.size());
		assertEquals("first", annotations.get(0).info);
		assertEquals("second", annotations.get(1).info);
		assertTrue(annotations.get(1).second > annotations.get(0).second + 2);
	}

	@Test
	public void anOpenedRecordingPlaysAndANewTakeIsAppendedToIt() throws Exception {
		File source = new File(app.getFilesDir(), "1_1.spdata");
		writeM4a(source, 10, 50);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SPAudioRecorderVisual screen = open(new Intent(app, SPAudioRecorderVisual.class)
				.putExtra("sourceFilePath", source.getPath()).putExtra("annotations", "[[0,\"intro\"]]"));

		screen.findViewById(R.id.audiorecorder_controls_play).performClick();
		pump();
		assertTrue(((PlayerServiceBinder) player.onBind(null)).isPlaying(source.getPath()));
		screen.findViewById(R.id.audiorecorder_controls_stop).performClick();
		pump();

		take(screen, 5, 150, null);
		screen.onBackPressed();
		Intent result = shadowOf(screen).getResultIntent();
		CheapSoundFile recording = CheapSoundFile.create(result.getStringExtra("outputFilePath"), null);
		assertEquals(15, recording.getNumFrames());
		assertEquals(50, recording.getFrameGains()[0]);
		assertEquals(150, recording.getFrameGains()[14]);
		assertEquals("intro", Annotation.deserializeList(result.getStringExtra("annotations")).get(0).info);
	}
}
