/*
 * In-process Binder that gives bound clients direct access to one RecorderService. start and stop
 * send intents through startService, so they go through onStartCommand and the service stays
 * started after clients unbind. record, cancel and the duration and state queries call the service
 * directly. One time listener is held, and unregistering clears it only for the same instance.
 */
package ru.selrotor.audio.recorder;

import android.content.Intent;
import android.os.Binder;

import params.EMP;

public class RecorderServiceBinder extends Binder {

	private static final String TAG			= RecorderServiceBinder.class.getSimpleName();
	private RecorderService recorderService 	= null;

	public RecorderServiceBinder(RecorderService service) {
		if (service != null) {
			recorderService = service;
		} else {
			// A null service is rejected here, so every later call can use recorderService without
			// a check.
			throw new IllegalArgumentException("Argument 'service' can not be null");
		}
	}

	public void record() {
		EMP.d(TAG, "Starting through binder...");
		// Reuses the paths of the last start intent and does nothing while recording.
		recorderService.processRecordRequest();
	}
	
	public void start(String sourceFilePath, String outFilePath) {
		EMP.d(TAG, "Loading and starting through binder...");
		
		Intent startIntent = new Intent(recorderService, RecorderService.class);
		if (sourceFilePath != null) { 
			startIntent.putExtra(RecorderService.EXTRA_SOURCE_FILE, sourceFilePath);
		}
		// A null output path throws before any intent is sent, so the service never receives a
		// start without one.
		if (outFilePath == null) {
			throw new NullPointerException("RecorderService needs path where it will save recording.");
		}
		startIntent.putExtra(RecorderService.EXTRA_OUTPUT_FILE, outFilePath);	
		startIntent.setAction(RecorderService.ACTION_START_RECORD);
        recorderService.startService(startIntent);
	}
	
	public void stop() {
		Intent stopIntent = new Intent(recorderService, RecorderService.class);
		stopIntent.setAction(RecorderService.ACTION_STOP_ALL);
		// Handled as a forced stop, which merges the take into the output file.
		recorderService.startService(stopIntent);
	}

	public void cancel() {
		// Forced, so it stops and frees the service even when not recording, without merging.
		recorderService.processCancelRequest(true);
	}
	
	public int getDuration() {
		return recorderService.getDuration();
	}
	
	public boolean isRecording() {
		return recorderService.getState() == RecorderService.State.RECORDING;
	}
	
	public void registerCallbacksListener(RecorderServiceCallbacksListener callbacksListener) {
		recorderService.setRecorderCallback(callbacksListener);
	}

	public void unregisterCallbacksListener(RecorderServiceCallbacksListener callbacksListener) {
		if (callbacksListener != null) {
			// Comparing references keeps an old listener from clearing one registered after it.
			if (recorderService.getRecorderCallback() == callbacksListener) {
				recorderService.setRecorderCallback(null);
			}
		}
	}

	public interface RecorderServiceCallbacksListener {
        /**
         * duration is the total in milliseconds, delivered once per timer tick on the service
         * handler's thread.
         */
        public void onRecordTimeChanged(int duration);
    }
}
