/*
 * Robolectric tests of the audio recorder screen and of the attachment manager that starts it.
 * Recording is simulated. writeM4a builds an AAC file with a known frame count and gain, and each
 * take writes one in place of the take's file before the take is stopped. The recorder and player
 * services are built directly and bound through registered binders, so pump delivers their start
 * commands by hand. Frames and gains are read back with CheapSoundFile and annotations with
 * Annotation.deserializeList. The attachment tests then wait until the manager's save reaches the
 * note.
 */
package ru.selrotor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.audio.annotations.Annotation;
import ru.selrotor.audio.player.PlayerService;
import ru.selrotor.audio.player.PlayerServiceBinder;
import ru.selrotor.audio.recorder.RecorderService;
import ru.selrotor.audio.recorder.RecorderServiceBinder;
import ru.selrotor.audio.utils.CheapSoundFile;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.note.EditorTest;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.SPProvider;

/** Recording audio in takes with annotations, as the attachment manager starts it (request 12). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecordingTest {

	/**
	 * Every service binding and every queue of started intents is read from this one application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * recorder and player are built in services() before each test, and pump routes started
	 * intents to them.
	 */
	private Service recorder;
	private Service player;

	/** An m4a of AAC frames whose global gain is known; the host's MediaRecorder writes nothing. */
	static void writeM4a(File out, int frames, int gain) throws IOException {
		// The frames are first written as a raw ADTS stream next to the output, then wrapped into
		// an MP4 container, and the raw file is deleted.
		File adts = new File(out.getPath() + ".aac");
		FileOutputStream fos = new FileOutputStream(adts);
		for (int i = 0; i < frames; i++) {
			// len matches the fifteen bytes written for each frame.
			int len = 7 + 8;
			// ADTS header: MPEG-4 AAC LC, 44.1 kHz, mono, no CRC; payload: a single channel element
			fos.write(new byte[] { (byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x40 | (len >> 11)),
					(byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC,
					(byte) (gain >> 7), (byte) (gain << 1), 0, 0, 0, 0, 0, 0 });
		}
		fos.close();
		// mp4parser reads the ADTS frames as an AAC track, and DefaultMp4Builder writes the
		// container through the output file's channel.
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
		// Robolectric only records started services, so each one is delivered here. The loop runs
		// until none is left, because a command may start another service.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getAction() == null)
				continue; // a bind
			// Any service other than the recorder is taken to be the player.
			Service target = started.getComponent().getClassName().equals(RecorderService.class.getName()) ? recorder : player;
			// Flags 0 and start ID 1 describe a first plain start.
			target.onStartCommand(started, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void take(SPAudioRecorderVisual screen, int frames, int gain, String annotation) throws IOException {
		screen.findViewById(R.id.audiorecorder_controls_record).performClick();
		pump();
		// Advancing the clock two seconds gives the take a length on the screen's timeline, which
		// the annotation position check relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (annotation != null) {
			screen.findViewById(R.id.audiorecorder_new_annotation).performClick();
			pump();
			((EditText) screen.findViewById(R.id.audiorecorder_annotation_editor_info)).setText(annotation);
			screen.findViewById(R.id.audiorecorder_annotation_editor_save).performClick();
			pump();
		}
		// The file is written before the second click stops the take, so the stopped take is made
		// of these frames.
		writeM4a(new File(app.getCacheDir(), "tmprecord.m4a"), frames, gain);
		screen.findViewById(R.id.audiorecorder_controls_record).performClick();
		pump();
	}

	@Before
	public void services() {
		// Building the services directly lets the test call onStartCommand and onBind on the same
		// instances the screen binds to.
		recorder = Robolectric.buildService(RecorderService.class).create().get();
		player = Robolectric.buildService(PlayerService.class).create().get();
		ShadowApplication shadowApp = shadowOf(app);
		// Registering each binder makes the screen's bindService connect to these instances.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecorderService.class),
				new ComponentName(app, RecorderService.class), recorder.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), player.onBind(null));
	}

	private SPAudioRecorderVisual open(Intent intent) {
		SPAudioRecorderVisual screen = Robolectric.buildActivity(SPAudioRecorderVisual.class, intent).setup().get();
		// Pumping after setup delivers the bindings and any service started while the screen
		// opened.
		pump();
		return screen;
	}

	@Test
	public void twoTakesWithTwoAnnotationsComeBackAsOneRecordingWithBoth() throws Exception {
		SPAudioRecorderVisual screen = open(new Intent(app, SPAudioRecorderVisual.class));

		// Twenty frames at gain 100 and then thirty at gain 200 give 50 frames, with frame 0 at
		// 100 and frame 49 at 200.
		take(screen, 20, 100, "first");
		take(screen, 30, 200, "second");
		// Back ends recording and returns the joined file and the annotations as the activity
		// result.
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
		// Each take lasts at least the two seconds of take(), so the second annotation falls more
		// than two seconds after the first.
		assertTrue(annotations.get(1).second > annotations.get(0).second + 2);
	}

	@Test
	public void anOpenedRecordingPlaysAndANewTakeIsAppendedToIt() throws Exception {
		File source = new File(app.getFilesDir(), "1_1.spdata");
		writeM4a(source, 10, 50);
		// ShadowMediaPlayer needs media info for the path before it can prepare it: here 1000 ms
		// long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The annotations extra uses the same JSON list form as fileInfo, here one annotation
		// named intro at position 0.
		SPAudioRecorderVisual screen = open(new Intent(app, SPAudioRecorderVisual.class)
				.putExtra("sourceFilePath", source.getPath()).putExtra("annotations", "[[0,\"intro\"]]"));

		screen.findViewById(R.id.audiorecorder_controls_play).performClick();
		pump();
		// The player's binder is asked directly whether it is playing this file.
		assertTrue(((PlayerServiceBinder) player.onBind(null)).isPlaying(source.getPath()));
		screen.findViewById(R.id.audiorecorder_controls_stop).performClick();
		pump();

		// Ten frames at gain 50 plus five at 150 give 15 frames, so frame 0 is at 50 and frame 14
		// at 150.
		take(screen, 5, 150, null);
		screen.onBackPressed();
		Intent result = shadowOf(screen).getResultIntent();
		CheapSoundFile recording = CheapSoundFile.create(result.getStringExtra("outputFilePath"), null);
		assertEquals(15, recording.getNumFrames());
		assertEquals(50, recording.getFrameGains()[0]);
		assertEquals(150, recording.getFrameGains()[14]);
		assertEquals("intro", Annotation.deserializeList(result.getStringExtra("annotations")).get(0).info);
	}

	@Test
	public void stopAllWhileNotRecordingStopsTheRecorderService() {
		((RecorderServiceBinder) recorder.onBind(null)).stop();
		pump();
		assertTrue(shadowOf(recorder).isStoppedBySelf());
	}

	/** A stored note of the signed-in user "u1"; the attachment manager runs with the app's own application. */
	/** Saves the note with the attachment and opens the attachment manager on it, as the note screen does. */
	public static SPAttachManager editing(Application app, SPNote note, SPAttach attach) {
		// The attachment is added before the save, so the stored note already holds it when the
		// manager loads it.
		note.attachments.add(attach);
		new SPDM(app).save(app, note);
		Activity noteScreen = Robolectric.buildActivity(Activity.class).setup().get();
		// editAttachment starts the manager for a result from the note screen, and that recorded
		// intent opens the manager here.
		SPAttachManager.editAttachment(noteScreen, note, attach);
		return Robolectric.buildActivity(SPAttachManager.class,
				shadowOf(noteScreen).getNextStartedActivityForResult().intent).setup().get();
	}

	private SPNote signedInNote() {
		// The provider is opened for u1, which matches the note's owner set below.
		SPProvider.open(app, "u1");
		EditorTest.signIn(app);
		// m4a is mapped to audio/mp4 so the saved recording is typed as audio, as the last test
		// checks.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m4a", "audio/mp4");
		// AsyncTasks run inline on the calling thread, so background saves and loads finish within
		// the call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SPNote note = new SPNote(app);
		note.ownerID = "u1";
		note.isDraft = false;
		note.sync = true;
		new SPDM(app).save(app, note);
		return note;
	}

	@After
	public void close() {
	}

	/** The note's attachment once the manager has saved what the recorder returned over the old annotations. */
	private SPAttach returned(SPAttachManager manager, Intent toRecorder, Intent result, String noteID, String oldInfo) throws Exception {
		// Delivers the recorder's result to the manager as if the recorder screen had returned it.
		shadowOf(manager).receiveResult(toRecorder, Activity.RESULT_OK, result);
		// The lambda gives null while no attachment is saved or the first one still has the old
		// info. It gives the saved attachment once the new one has landed.
		return EditorTest.until(() -> {
			List<SPAttach> saved = SPDM.loadNote(app, noteID).attachments;
			return saved.isEmpty() || saved.get(0).fileInfo.equals(oldInfo) ? null : saved.get(0);
		});
	}

	@Test
	@Config(application = SPApplication.class)
	public void annotationsEditedWithoutANewTakeReachTheNotesRecording() throws Exception {
		SPNote note = signedInNote();
		File take = new File(app.getCacheDir(), "take.m4a");
		writeM4a(take, 10, 50);
		SPAttach attach = SPAttach.createNewAttachment(app, note.id, take.getPath(), null);
		// Two annotations are stored as the attachment's info: intro at 0 and outro at 1.
		attach.fileInfo = "[[0,\"intro\"],[1,\"outro\"]]";
		SPAttachManager manager = editing(app, note, attach);
		// The manager starts the recorder for a result as soon as it opens, and that intent opens
		// the recorder screen here.
		Intent toRecorder = shadowOf(manager).getNextStartedActivityForResult().intent;
		SPAudioRecorderVisual screen = open(toRecorder);
		ListView list = screen.findViewById(R.id.audiorecorder_annotation_list);
		// A long press edits "intro"; "outro" is removed and its removal undone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		pump();
		((EditText) screen.findViewById(R.id.audiorecorder_annotation_editor_info)).setText("opening");
		screen.findViewById(R.id.audiorecorder_annotation_editor_save).performClick();
		pump();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		pump();
		// Remove drops outro, and the click on the toast's button below undoes that.
		screen.findViewById(R.id.audiorecorder_annotation_editor_remove).performClick();
		pump();
		((SuperActivityToast) ReflectionHelpers.getField(screen, "toast")).getView().findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
		// No take was recorded, so back returns the edited annotations with the original file.
		screen.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		SPAttach saved = returned(manager, toRecorder, shadowOf(screen).getResultIntent(), note.id, attach.fileInfo);
		assertEquals("[[0,\"opening\"],[1,\"outro\"]]", saved.fileInfo);
		// The recording still has the ten frames written above, because no new take changed the
		// audio.
		assertEquals(10, CheapSoundFile.create(saved.getFilePath(app, SPAttach.VIEW_FILE), null).getNumFrames());
	}

	@Test
	@Config(application = SPApplication.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNewRecordingBecomesTheNotesAudioAttachmentWithAWaveformPreview() throws Exception {
		SPNote note = signedInNote();
		Activity noteScreen = Robolectric.buildActivity(Activity.class).setup().get();
		// addAudioRecord starts the manager from the note screen, and the manager in turn starts
		// the recorder.
		SPAttachManager.addAudioRecord(noteScreen, note);
		SPAttachManager manager = Robolectric.buildActivity(SPAttachManager.class,
				shadowOf(noteScreen).getNextStartedActivityForResult().intent).setup().get();
		Intent toRecorder = shadowOf(manager).getNextStartedActivityForResult().intent;
		assertEquals(SPAudioRecorderVisual.class.getName(), toRecorder.getComponent().getClassName());
		// What the recorder returns (its own path is tested above).
		File recording = new File(app.getCacheDir(), "audio.m4a");
		writeM4a(recording, 40, 120);
		// The result carries a forty-frame file and one annotation at second 1.
		Intent result = new Intent().putExtra("outputFilePath", recording.getPath()).putExtra("annotations", "[[1,\"note\"]]");

		// The old info is null, and equals(null) is false, so the wait ends at the first saved
		// attachment.
		SPAttach saved = returned(manager, toRecorder, result, note.id, null);
		assertEquals(FileChecker.FILE_TYPE.AUDIO, saved.getAttachmentType());
		assertEquals("note", Annotation.deserializeList(saved.fileInfo).get(0).info);
		// The 1280 view is the waveform preview drawn from the recording.
		Bitmap preview = BitmapFactory.decodeFile(saved.getFilePath(app, SPAttach.VIEW_1280x1280));
		assertEquals(1280, preview.getWidth());
		assertEquals(0xFFFFFFFF, preview.getPixel(640, 512)); // the waveform drawn, not the blank stand-in
	}
}
