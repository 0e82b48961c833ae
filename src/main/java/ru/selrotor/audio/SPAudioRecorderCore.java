/*
 * Base screen that records audio into one output file and plays it back through two bound
 * services, a player and a recorder. onCreate takes the source and output paths from saved state
 * or intent extras and falls back to a temp file in the cache directory. onStart binds both
 * services and onStop unregisters and unbinds them, so each binder is null until its connection
 * callback fires and again after onStop. Every change to the current State goes through setState,
 * which calls the abstract onStateChanged. save returns the output path to the caller as a
 * RESULT_OK result and finishes.
 */
package ru.selrotor.audio;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.audio.player.PlayerService;
import ru.selrotor.audio.player.PlayerServiceBinder;
import ru.selrotor.audio.recorder.RecorderService;
import ru.selrotor.audio.recorder.RecorderServiceBinder;

/**
 * A screen to record audio
 */
public abstract class SPAudioRecorderCore extends FragmentActivity implements DialogInterface.OnClickListener,
		PlayerServiceBinder.PlayerServiceCallbacksListener, RecorderServiceBinder.RecorderServiceCallbacksListener {
	
	/**
	 * Set only through setState; updateState rebuilds it from the services' own recording and
	 * playback status.
	 */
	public static enum State {
		IDLE, RECORD, PLAY, PAUSE
	}

	private static final String LOG_TAG = SPAudioRecorderCore.class.getSimpleName();

	public static final String KEY_OUTPUT_FILE_PATH = "outputFilePath";
	public static final String KEY_SOURCE_FILE_PATH = "sourceFilePath";

	/**
	 * Used only when no output path arrives in saved state or extras.
	 */
	public static final String TEMP_FILE_NAME = "audio.m4a";
	

	private ProgressDialog dialogProgress;
	private AlertDialog dialogCancel;
	
	private PlayerServiceBinder playerServiceBinder;
	private RecorderServiceBinder recorderServiceBinder;

	private PlayerServiceConnection playerServiceConnection;
	private RecorderServiceConnection recorderServiceConnection;

	private String sourceFilePath;
	private String outputFilePath;
	
	private State state = State.IDLE;
	
	/**
	 * Set by stopRecord; while it is true, a back press saves and returns the result instead of
	 * just leaving.
	 */
	protected boolean changed = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playerServiceConnection = new PlayerServiceConnection(this, this);
		recorderServiceConnection = new RecorderServiceConnection(this, this);
		
		Bundle extras = getIntent().getExtras();
		// Saved state wins over extras, so paths chosen earlier survive recreation; extras are
		// read only on first creation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_SOURCE_FILE_PATH)) {
				sourceFilePath = savedInstanceState.getString(KEY_SOURCE_FILE_PATH);
			}
			if (savedInstanceState.containsKey(KEY_OUTPUT_FILE_PATH)) {
				outputFilePath = savedInstanceState.getString(KEY_OUTPUT_FILE_PATH);
			}
			
		} else {

			if (extras != null && extras.containsKey(KEY_OUTPUT_FILE_PATH)) {
				outputFilePath = extras.getString(KEY_OUTPUT_FILE_PATH);
			}
			if (extras != null && extras.containsKey(KEY_SOURCE_FILE_PATH)) {
				sourceFilePath = extras.getString(KEY_SOURCE_FILE_PATH);
			}
		}
		
		if (outputFilePath == null) {
			// A stale temp file is deleted so that startPlay, which checks whether the output
			// exists, plays the source until a new take is recorded.
			outputFilePath = getCacheDir().getPath() + "/" + TEMP_FILE_NAME;
			File outputFile = new File(outputFilePath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
		}
		
		

		EMP.d(LOG_TAG, " source: " + sourceFilePath + ", \n output: " + outputFilePath);

		initActionBar();

		dialogProgress = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		dialogProgress.setTitle(null);
		dialogProgress.setCancelable(false);
		dialogProgress.setCanceledOnTouchOutside(false);

		// All three buttons report to this activity's onClick, which tells them apart by the which
		// argument.
		dialogCancel = new AlertDialog.Builder(this)
				.setTitle("\u0418\u0434\u0435\u0442 \u0437\u0430\u043f\u0438\u0441\u044c...")
				.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", this)
				.setNeutralButton("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", this)
				.setPositiveButton("\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", this).create();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (sourceFilePath != null) {
			outState.putString(KEY_SOURCE_FILE_PATH, sourceFilePath);
		}
		// Never null here, since onCreate always sets it.
		outState.putString(KEY_OUTPUT_FILE_PATH, outputFilePath);
	}

	private void initActionBar() {

		ActionBar actionBar = getActionBar();
		// Enables the home button so its click arrives as android.R.id.home and is handled like
		// back.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audiorecorder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_save:
			// While recording, save only ends the take and marks it changed; the screen stays
			// open.
			if (state == State.RECORD) {
				stopRecord(true);
			} else {
				save();
			}
			
			
			break;
		default:
			// Returning false leaves unknown items to other handlers.
			return false;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		bindPlayerService();
		bindRecorderService();
		// Binding completes asynchronously, so the binders are usually still null here and this
		// gives IDLE; each connection callback runs updateState again.
		updateState();
	}
	

	@Override
	public void onStop() {
		EMP.e(LOG_TAG, "onStop");
		// The connection is null after onServiceDisconnected, and unbinding is then skipped.
		if (playerServiceConnection != null) {
			EMP.d(LOG_TAG, "Unbinding from PlayerService ...");
			if (playerServiceBinder != null) {
				// Unregistering before unbinding stops callbacks from reaching an activity that is
				// being stopped.
				playerServiceBinder.unregisterCallbacksListener(this);
			}
			unbindService(playerServiceConnection);
			playerServiceBinder = null;
		}
		if (recorderServiceConnection != null) {
			EMP.d(LOG_TAG, "Unbinding from RecorderService ...");
			if (recorderServiceBinder != null) {
				recorderServiceBinder.unregisterCallbacksListener(this);
			}
			unbindService(recorderServiceConnection);
			recorderServiceBinder = null;
		}

		super.onStop();
	}


	private void bindPlayerService() {
		EMP.d(LOG_TAG, "Binding to PlayerService...");
		bindService(new Intent(SPAudioRecorderCore.this, PlayerService.class), playerServiceConnection,
				Context.BIND_AUTO_CREATE);
	}
	
	private void bindRecorderService() {
		EMP.d(LOG_TAG, "Binding to RecorderService...");
		bindService(new Intent(SPAudioRecorderCore.this, RecorderService.class), recorderServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (dialog == dialogCancel) {

			switch (which) {

			// continue record
			case AlertDialog.BUTTON_NEUTRAL:
				dialog.dismiss();
				break;
			// cancel record
			case AlertDialog.BUTTON_NEGATIVE:
				cancelRecord();
				break;
			// stop record
			case AlertDialog.BUTTON_POSITIVE:
				stopRecord(false);
				break;
			}
		}
	}

	
	@Override
	public void onBackPressed() {
		// The checks run in this order: a recording asks through the dialog, playback is stopped
		// and the screen stays, unsaved changes are saved and returned, and only otherwise does
		// back leave normally.
		if (state == State.RECORD) {
			dialogCancel.show();
		} else if (state == State.PLAY) {
			stopPlay();
		} else if (changed) {
			save();
		} else {
			super.onBackPressed();
		}
	}
	
	public final void save() {
		if (playerServiceBinder != null && playerServiceBinder.isPlaying()) {
			stopPlay();
		}
		Intent data = new Intent();
		Bundle resultBundle = new Bundle();
		// onSave runs first, so any subclass value under KEY_OUTPUT_FILE_PATH is overwritten by
		// the real output path.
		onSave(resultBundle);
		resultBundle.putString(KEY_OUTPUT_FILE_PATH, outputFilePath);
		data.putExtras(resultBundle);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Hook for subclasses to add result extras; it does nothing by default.
	 */
	protected void onSave(Bundle resultBundle) {
		
	}

	public void startRecord() {

		EMP.d(LOG_TAG, "startRecord();");
		// The state is set before the binder call. The recorder service must already be connected,
		// because the binder is used without a null check.
		setState(State.RECORD);
		recorderServiceBinder.start(sourceFilePath, outputFilePath);

	}

	public void stopRecord(boolean saveOnEnd) {
		EMP.d(LOG_TAG, "stopRecord();");
		// Marking changed makes the next back press save; cancelRecord leaves it as it was.
		changed = true;
		setState(State.IDLE);
		recorderServiceBinder.stop();
	}

	public void cancelRecord() {
		EMP.d(LOG_TAG, "cancelRecord();");
		setState(State.IDLE);
		recorderServiceBinder.cancel();
	}

	public void startPlay() {
		EMP.d(LOG_TAG, "startPlay();");
		setState(State.PLAY);
		// Before the first take the output file does not exist yet: the opened recording plays.
		String file = new File(outputFilePath).exists() || sourceFilePath == null ? outputFilePath : sourceFilePath;
		// A different file restarts from position 0, while the same file, for example after
		// pausePlay, resumes where it stopped.
		if (!playerServiceBinder.isPlaying(file)) {
			EMP.d(LOG_TAG, "starting playback of " + file);
			playerServiceBinder.start(file, true, 0);
		} else {
			EMP.d(LOG_TAG, "continue playback of " + file);
			playerServiceBinder.start();
		}
	}

	public void pausePlay() {
		EMP.d(LOG_TAG, "pausePlay();");
		setState(State.PAUSE);
		playerServiceBinder.pause();
	}
	
	public void stopPlay() {
		EMP.d(LOG_TAG, "stopPlay();");
		setState(State.IDLE);
		Intent intent = new Intent(this, PlayerService.class);
		// Stopping goes through a service start intent rather than the binder, so it does not need
		// the binder to be set.
		intent.setAction(PlayerService.ACTION_STOP_ALL);
		startService(intent);
	}
	
	public void seekTo(int pos) {
		if (playerServiceBinder != null) {
			playerServiceBinder.seekTo(pos);
		}
	}


	@Override
	public void onPlayComplete() {
		// The end of playback returns the screen to IDLE.
		setState(State.IDLE);
	}
	
	@Override
	public void onMediaPlayerPrepared() {
		// Controls are set up on each player prepare callback, not in onCreate.
		initControls();
	}
	
	public abstract void initControls();

	@Override
	public abstract void onRecordTimeChanged(int time);
	
	@Override
	public abstract void onPlayTimeChanged(int time);
	
	public void updateState() {
		// A running recording takes precedence: the player is asked only when not recording, and
		// no bound service means IDLE. For example, recording while the player reports playing
		// yields RECORD.
		State newState = State.IDLE;
		if (recorderServiceBinder != null) {
			if (recorderServiceBinder.isRecording()) {
				newState = State.RECORD;
			} else {
				newState = State.IDLE;
			}
		}
		if (newState != State.RECORD) {
			if (playerServiceBinder != null) {
				if (playerServiceBinder.isPlaying()) {
					newState = State.PLAY;
				} else if (playerServiceBinder.isPaused()) {
					newState = State.PAUSE;
				} else {
					newState = State.IDLE;
				}
			} else {
				newState = State.IDLE;
			}
		}
		setState(newState);
	}
	

	public void setState(State state) {

		// onStateChanged is called even when the state is unchanged.
		this.state = state;
		onStateChanged(state);
	}

	public abstract void onStateChanged(State state);

	
	public class PlayerServiceConnection implements ServiceConnection {

		private PlayerServiceBinder.PlayerServiceCallbacksListener callbackListener;

		private ComponentName componentName;

		public PlayerServiceConnection(Context context,
				PlayerServiceBinder.PlayerServiceCallbacksListener callbacksListener) {
			componentName = new ComponentName(context, PlayerService.class);
			callbackListener = callbacksListener;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Calls for any other component are ignored.
			if (name.equals(componentName)) {
				EMP.d(LOG_TAG, "Player service connected");
				// The cast holds only for a binder returned within this process.
				playerServiceBinder = (PlayerServiceBinder) service;
				if (playerServiceBinder != null) {
					// Registers for callbacks before updateState reads the player status.
					playerServiceBinder.registerCallbacksListener(callbackListener);
					updateState();

					EMP.d(LOG_TAG, "Successfully bound to PlayerService, MediaController ready");
				} else {
					EMP.e(LOG_TAG, "Unexpected response from PlayerService while binding");
				}
			}
			EMP.d(LOG_TAG, "onServiceConnected(" + name.toShortString() + ");");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			EMP.d(LOG_TAG, "onServiceDisconnected(" + name.toShortString() + ");");
			playerServiceBinder.unregisterCallbacksListener(callbackListener);
			playerServiceBinder = null;
			// With the connection field null, onStop no longer unbinds this service.
			playerServiceConnection = null;
			callbackListener = null;
		}
	}

	public class RecorderServiceConnection implements ServiceConnection {

		private RecorderServiceBinder.RecorderServiceCallbacksListener callbackListener;

		private ComponentName componentName;

		public RecorderServiceConnection(Context context,
				RecorderServiceBinder.RecorderServiceCallbacksListener callbacksListener) {
			componentName = new ComponentName(context, RecorderService.class);
			callbackListener = callbacksListener;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (name.equals(componentName)) {
				EMP.d(LOG_TAG, "Recorder service connected");
				recorderServiceBinder = (RecorderServiceBinder) service;
				if (recorderServiceBinder != null) {
					// Here the state is read before the listener is registered, the reverse of the
					// player connection.
					updateState();
					recorderServiceBinder.registerCallbacksListener(callbackListener);

					EMP.d(LOG_TAG, "Successfully bound to RecorderService");
				} else {
					EMP.e(LOG_TAG, "Unexpected response from RecorderService while binding");
				}
			}
			EMP.d(LOG_TAG, "onServiceConnected(" + name.toShortString() + ");");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			EMP.d(LOG_TAG, "onServiceDisconnected(" + name.toShortString() + ");");
			recorderServiceBinder.unregisterCallbacksListener(callbackListener);
			recorderServiceBinder = null;
			recorderServiceConnection = null;
			callbackListener = null;
		}
	}

	public final int getCurrentPosition() {
		// While recording, the position is the player position plus the recorded length. For
		// example, 4000 plus 2500 gives 6500, which getCurrentPositionInSeconds reads as
		// milliseconds.
		if (state == State.RECORD && recorderServiceBinder != null) {
			int sum = 0;
			if (playerServiceBinder != null) {
				sum = playerServiceBinder.getCurrentPosition();
			}
			sum += recorderServiceBinder.getDuration();
			return sum;
		} else if (playerServiceBinder != null) {
			return playerServiceBinder.getCurrentPosition();
		}
		return 0;
	}
	
	public final int getDuration() {
		// Zero while the player service is not bound.
		return playerServiceBinder != null ? playerServiceBinder.getDuration() : 0;
	}
	
	



	public final int getCurrentPositionInSeconds() {
		// Truncates, so 6500 ms gives 6 seconds.
		return (int) TimeUnit.MILLISECONDS.toSeconds(getCurrentPosition());
	}


}
