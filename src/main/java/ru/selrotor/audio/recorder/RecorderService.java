/*
 * Records microphone audio as a foreground service into a fixed temporary MP4 file in the cache
 * directory, then on stop merges that take into an output file. Recording starts either from an
 * ACTION_START_RECORD intent carrying the output path and an optional source path, or from a
 * binder call that reuses the last paths. record() builds and starts a MediaRecorder, shows the
 * ongoing notification and posts a one-second timer that grows duration, refreshes the
 * notification and reports to the registered listener. Stop halts the recorder, merges, releases
 * everything and stops the service; cancel does the same without merging. The state field gates
 * these steps, so start requests made while recording are ignored.
 */
package ru.selrotor.audio.recorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.audio.SPAudioRecorderVisual;
import ru.selrotor.audio.recorder.RecorderServiceBinder.RecorderServiceCallbacksListener;

public class RecorderService extends Service {

	private static final String TAG 					= RecorderService.class.getSimpleName();
	/**
	 * Falls back to a fixed package string when getPackage() returns null, so the action and extra
	 * names below are always built.
	 */
	private static final String MY_PACKAGE 				= RecorderService.class.getPackage() != null ? RecorderService.class.getPackage().getName() : "ru.selrotor.audio.recorder";

	private static final boolean DEV					= false;
	
    public static final String ACTION_START_RECORD 		= MY_PACKAGE + ".action.START_RECORD";
    public static final String ACTION_STOP_ALL 			= MY_PACKAGE + ".action.STOP_ALL";
    
    public static final String EXTRA_SOURCE_FILE 		= MY_PACKAGE + ".extra.FILE_SOURCE";
    public static final String EXTRA_OUTPUT_FILE 		= MY_PACKAGE + ".extra.FILE_OUTPUT";

	private MediaRecorder mediaRecorder;
	
	/**
	 * Becomes RECORDING only in record(), after MediaRecorder.start() returns without throwing.
	 */
	private State state 					= State.STOPPED;
    
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder 	= null;

	private String sourceFilePath;
	private String outFilePath;
	
	private RecorderServiceCallbacksListener recorderCallback;
	
	private IBinder binder;

	// handle duration time
	private Handler handler;
	/**
	 * Milliseconds, raised by 1000 per timer tick and read by getDuration() and the notification
	 * text.
	 */
	private int duration;

	@Override
	public void onCreate() {
		super.onCreate();
	    EMP.d(TAG, false, "Creating media service");
		binder 				= new RecorderServiceBinder(this);
		// The no-argument Handler uses the looper of the thread running onCreate, so timer ticks
		// run on that same thread.
		handler             = new Handler();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		EMP.d(TAG, false, "onStartCommand("+action+");");

		// Intents with any other action do nothing; START_NOT_STICKY keeps the system from
		// recreating the service with these intents after it is killed.
		if (action.equals(ACTION_START_RECORD)) {
			processRecordRequest(intent);
		} else if (action.equals(ACTION_STOP_ALL)) {
			processStopRequest(true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		EMP.d(TAG, "onBind();");
		return binder;
	}

	@Override
	public void onDestroy() {
		EMP.d(TAG, false, "onDestroy();");
		
	    // Setting STOPPED first means a timer tick that still runs will not post itself again.
	    state = State.STOPPED;
	    releaseResources(true);
	    super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    EMP.d(TAG, false, "onUnbind()");
		// Called when all clients have unbound from the service
		if (state == State.STOPPED) {
			processStopRequest(false);
		}
		// Returning false means onRebind is not called for clients that bind later.
		return false;
	}
	
	protected MediaRecorder getMediaRecorder() {
		return mediaRecorder;
	}
	
	private void processRecordRequest(Intent intent) {
		// A second start while recording is dropped and keeps the paths already in use.
		if (state == State.RECORDING) {
			return;
		}
		Bundle extras 		= intent.getExtras();
        // Without a source extra this is null, and appendToFile then never takes its source
        // branch.
        sourceFilePath		= extras.containsKey(EXTRA_SOURCE_FILE) ? extras.getString(EXTRA_SOURCE_FILE) : null;
        outFilePath 		= extras.getString(EXTRA_OUTPUT_FILE);
        EMP.d(TAG, false, "processRecordRequest(Intent); \n sourceFilePath: " + sourceFilePath+", \n outFilePath: " + outFilePath);
		record();
	}

	/**
	 * Binder entry point: records again with the paths stored by the last start intent, only when
	 * stopped.
	 */
	public void processRecordRequest() {
		EMP.d(TAG, false, "processRecordRequest(); filePath: " + outFilePath);
		if (state == State.STOPPED) {
			record();
		}
	}

	protected void processStopRequest(boolean force) {
		EMP.d(TAG, false, "processStopRequest("+force+"); state: " + state);

		// With force set, the service stops even when not recording; only an existing recorder is
		// stopped and merged.
		if (state == State.RECORDING || force) {
			// State changes before the recorder stops, so the timer stops rescheduling itself.
			state = State.STOPPED;
			if (mediaRecorder != null) {
				// stop() must run before appendToFile() reads the temporary file.
				mediaRecorder.stop();
				appendToFile();
			}
			releaseResources(true);
			stopSelf();
		}
	}

	protected void processCancelRequest(boolean force) {
		EMP.d(TAG, false, "processCancelRequest("+force+"); state: " + state);

		if (state == State.RECORDING || force) {
			state = State.STOPPED;
			// Cancelling skips appendToFile, so the take stays in the temporary file, which the
			// next recording writes to again.
			if (mediaRecorder != null) mediaRecorder.stop();
			releaseResources(true);
			stopSelf();
		}
	}

	@SuppressLint("InlinedApi")
	protected void createMediaRecorderIfNeeded() {
		EMP.d(TAG, false, "createMediaRecorderIfNeeded();");
		// Any earlier recorder is reset and released, then a new one is always created.
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
		}

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setOutputFile(getTemporaryFilePath());
		// The source is set before the output format, and the encoder and its settings after it,
		// as the MediaRecorder call order requires.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// HE-AAC from API level 16, plain AAC below it.
		if (Build.VERSION.SDK_INT >= 16)
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		else
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 131072 equals 128 × 1024 bits per second, recorded in stereo at 44100 Hz.
		mediaRecorder.setAudioEncodingBitRate(131072);
		mediaRecorder.setAudioChannels(2);
		mediaRecorder.setAudioSamplingRate(44100);
	}

	protected void releaseResources(boolean releaseMediaRecorder) {
		EMP.d(TAG, false, "releaseResources("+releaseMediaRecorder+");");
		// Stops the timer, leaves the foreground and removes notification 1; with false the
		// recorder is kept, because record() replaces it itself.
		handler.removeCallbacks(durationIncrementor);
		// Removes the foreground state and the notification with id 1 together with the timer.
		stopForeground(true);
		notificationManager.cancel(1);
		if (releaseMediaRecorder && mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void record() {
		EMP.d(TAG, false, "record();");
		releaseResources(false);
		try {
            // Without an output path a message is shown and the service stops without recording.
            if (outFilePath == null) {
                Toast.makeText(this, "нужен путь к файлу, куда сохранять", Toast.LENGTH_LONG).show();
				releaseResources(true); stopSelf(); // release resources
            } else {
                createMediaRecorderIfNeeded();
                // The service goes foreground before prepare() and start(), so the ongoing
                // notification is up while recording.
                setUpAsForeground();
                mediaRecorder.prepare();
                mediaRecorder.start();
                state = State.RECORDING;
                // post() runs the first tick at once, so duration is already 1000 ms when the
                // first update arrives, then it grows each second.
                handler.post(durationIncrementor);
            }
		} catch (IOException e) {
			EMP.e(TAG, "IOException recording " + outFilePath, e);
			Toast.makeText(this,  outFilePath, Toast.LENGTH_LONG).show();
			releaseResources(true); stopSelf(); // release resources
		}
	}

	public int getDuration() {
		return duration;
	}
	
	/**
	 * Three cases: a source that exists with a missing or empty output gives output = source +
	 * take; a non-empty output gets the take added to it; otherwise the take is copied to the
	 * output. Errors are only logged.
	 */
	private void appendToFile() {
		EMP.d(TAG, false, "appendToFile(source: "+sourceFilePath+", out: "+outFilePath+", tmp: "+ getTemporaryFilePath());
		try {
			File srcFile = sourceFilePath != null ? new File(sourceFilePath) : null;
			File outFile = new File(outFilePath);
			File tmpFile = new File(getTemporaryFilePath());

			if (srcFile == null) 
				EMP.e(TAG, "source file is null");
			
			if (srcFile != null && srcFile.exists() && (!outFile.exists() || outFile.length() == 0)) {
				EMP.d(TAG, false, "create new output file from source and temp");
				Mp4ParserWrapper.append(srcFile, tmpFile, outFile);
			} else if (outFile.exists() && outFile.length() != 0) {
				EMP.d(TAG, false, "output file already exists, append temp to it");
				// The merge is written to tmp.m4a beside the output, because the output is an
				// input to the append, then copied over the output and deleted.
				File tmpTmpFile = new File(outFile.getParent(), "tmp.m4a");
				Mp4ParserWrapper.append(outFile, tmpFile, tmpTmpFile);
				Mp4ParserWrapper.copyFile(tmpTmpFile, outFile);
				tmpTmpFile.delete();
			} else {
				EMP.d(TAG, false, "source file is empty, copy temp to source");
				Mp4ParserWrapper.copyFile(tmpFile, outFile);
			}
		} catch (IOException e) {
		    EMP.e(TAG, false, "error at appending", e);
		}
	}
	
	private String getTemporaryFilePath() {
		// A fixed name, so each recording overwrites the previous take.
		String temporaryFilePath = getCacheDir().getAbsolutePath() + File.separator + "tmprecord.m4a";
		EMP.d(TAG, "temp path: " + temporaryFilePath);
		return temporaryFilePath;
	}

	protected State getState() {
		return state;
	}
	
	public enum State {		
		STOPPED, 
		RECORDING
	}

	private void updateNotification() {
		// Uses the same id 1 as startForeground, so it replaces the foreground notification.
		notificationManager.notify(1, getNotification());
	}
	
	@SuppressLint("NewApi")
	public Notification getNotification() {
		updateNotificationBuilder();
		// Below API level 16 the builder's getNotification() is used, from 16 on build().
		return Build.VERSION.SDK_INT < 16 ? notificationBuilder.getNotification() : notificationBuilder.build();
	}
	
	private void setUpAsForeground() {
	    startForeground(1, getNotification());
	}

	public void updateNotificationBuilder() {
	EMP.d(TAG,"updateNotificationBuilder()");
		// Built once and reused; the tap intent opens SPAudioRecorderVisual with CLEAR_TOP and a
		// request code cut from the current time to int.
		if (notificationBuilder == null) {
			Intent showDetailsIntent 		= new Intent(this, SPAudioRecorderVisual.class);
			showDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent 	= PendingIntent.getActivity(getApplicationContext(), 
            		(int) System.currentTimeMillis(), showDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder = new Notification.Builder(getApplicationContext())
				.setContentIntent(pendingIntent)
				.setLights(Color.RED, 500, 250)
				.setSmallIcon(R.drawable.ic_action_record)
				.setOngoing(true)
				.setContentTitle("Запись...");
		}
		// Elapsed time is set only while recording, as "01:05" for 65000 ms.
		if (state == State.RECORDING) {
			notificationBuilder.setContentInfo("время: " + getFormattedTime(duration));
		}
	}
	
	// adds a second to the duration every second while recording
	private Runnable durationIncrementor = new Runnable() {
		public static final int TIME_OUT = 1000;
		
		@Override
		public void run() {
			duration = duration + TIME_OUT;
			EMP.d(TAG, false, "duration:" + TimeUnit.MILLISECONDS.toSeconds(duration));
			if (recorderCallback != null) {
				recorderCallback.onRecordTimeChanged(duration);
			}
			if (state == State.RECORDING) {
				updateNotification();
				// Reposts itself only while RECORDING; releaseResources() also removes a pending
				// post.
				handler.postDelayed(durationIncrementor, TIME_OUT);
			}
		}
	};
	
	/**
	 * Splits milliseconds into hours, minutes and seconds: 3725000 gives 3725 s, then 1 h with 125
	 * s left, then 2 min and 5 s, so "01:02:05"; 125000 gives "02:05" because hours is 0.
	 */
	private static String getFormattedTime(int duration) {
		int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
		int hours = (int) TimeUnit.SECONDS.toHours(seconds);
		seconds -= TimeUnit.HOURS.toSeconds(hours);
		int minutes = (int) TimeUnit.SECONDS.toMinutes(seconds);
		seconds -= TimeUnit.MINUTES.toSeconds(minutes);
		return hours > 0 
				? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds) 
				: String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
	}
	
	/**
	 * Holds a single listener; setting a new one replaces the previous one.
	 */
	public void setRecorderCallback(RecorderServiceCallbacksListener recorderCallback) {
		this.recorderCallback = recorderCallback;
	}

	public RecorderServiceCallbacksListener getRecorderCallback() {
		return recorderCallback;
	}
}
