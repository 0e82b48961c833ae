package ru.selrotor.audio.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.IOException;

import params.EMP;

import ru.selrotor.audio.SPAudioRecorderVisual;

/**
 * A service that wraps a MediaPlayer
 * 
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Falls back to a literal package name when no Package object is available, so the action and
	 * extra keys still share one prefix.
	 */
	private static final String MY_PACKAGE = PlayerService.class.getPackage() != null
			? PlayerService.class.getPackage().getName()
			: "ru.selrotor.audio.player";
	
	/**
	 * Actions are matched in onStartCommand; extras are read in processPlayFileRequest.
	 */
	public static final String ACTION_PLAY_FILE = MY_PACKAGE + ".action.PLAY_FILE";
	public static final String ACTION_STOP_ALL = MY_PACKAGE + ".action.STOP_ALL";

    public static final String EXTRA_FILE = MY_PACKAGE + ".extra.FILE";
    public static String EXTRA_START_POSITION = MY_PACKAGE + ".extra.START_POSITION";
    public static final String EXTRA_PLAY_ON_LOAD = MY_PACKAGE + ".extra.PLAY_ON_LOAD";
    
    public static final int NOTIFICATION_ID = 2; 

	/**
	 * Volume used for both channels while focus may be kept only by ducking.
	 */
	private static final float DUCK_VOLUME = 0.1f;


	private static final String TAG = PlayerService.class.getSimpleName();

	/**
	 * Indicates the media player state
	 */
	enum State
	{
		STOPPED,
		PREPARING,
		PLAYING,
		PAUSED
	}

	/**
	 * Used to track the audio focus
	 */
	enum AudioFocus
	{
	    NO_FOCUS,
        NO_FOCUS_CAN_DUCK,
        FOCUS
	}

	/**
	 * The current State of the system
	 */
	private State state;
	
	/**
	 * Holds the audio focus value
	 */
	private AudioFocus audioFocus;
	
	/**
	 * The manager for the notifications
	 */
	private NotificationManager notificationManager;

	
	/**
	 * The audio manager
	 */
	private AudioManager audioManager;
	
	/**
	 * Local handler
	 */
	Handler handler;
	
	/**
	 * The path of the current file
	 */
	private String filePath;
	
	/**
	 * The actual media player
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * The notification builder used to show the notification
	 */
	private Notification.Builder notificationBuilder;
	
	/**
	 * The binder that will be returned for Android to interact with this service
	 */
	private IBinder binder;

    /**
     * Indicates whether we should start playing immediate after we load a file
     */
	protected boolean playOnPrepared;
	
	/**
	 * The callback listener
	 */
	private PlayerServiceBinder.PlayerServiceCallbacksListener playerCallback;
	
	/**
	 * The start position, used when starting a new playback
	 */
	private int startPosition;
	
	/**
	 * Starts STOPPED with no focus and no player; the player is created lazily in
	 * createMediaPlayerIfNeeded.
	 */
	public PlayerService() {
		this.mediaPlayer = null;
		this.audioManager = null;
		this.state = State.STOPPED;
		this.audioFocus = AudioFocus.NO_FOCUS;
		this.notificationBuilder = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EMP.d(TAG, "Creating media service");
		this.handler = new Handler();
		
		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		this.binder = new PlayerServiceBinder(this);
	}

	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId ) {
		// Assumes the intent and its action are non-null; any other action is ignored.
		String action = intent.getAction();
		if (action.equals(ACTION_PLAY_FILE)) {
			processPlayFileRequest(intent);
		} else if (action.equals(ACTION_STOP_ALL)) {
			processStopRequest(true);
		}
		// Not restarted by the system after being killed.
		return START_NOT_STICKY;
	}

	private void processPlayFileRequest(Intent intent) {
        // Requests arriving while preparing are dropped, so the first file wins until prepare
        // finishes.
        if (this.state == State.PREPARING) {
            return;
        }

        this.filePath = intent.getExtras().getString(EXTRA_FILE);

        this.playOnPrepared = intent.getExtras().getBoolean(EXTRA_PLAY_ON_LOAD, false);
        this.startPosition = intent.getExtras().getInt(EXTRA_START_POSITION, 0);

        // request that the system give us the audio resources needed
        // before we can continue.
        tryToGetAudioFocus();

        // Playback is attempted even when focus was not granted; configAndStartMediaPlayer then
        // keeps the player paused.
        playMedia();
    }

	protected void processPlayRequest() {
		
		tryToGetAudioFocus();

        if (this.state == State.STOPPED) {
            playMedia();
        } else if (this.state == State.PAUSED) {
            // Resuming from PAUSED reuses the kept player without preparing again.
            this.state = State.PLAYING;
            setUpAsForeground("воспроизведение йопта!");
            configAndStartMediaPlayer();
            handler.post(timeTick);
        }
	}

    /**
     * A kept player is reset so setDataSource can be called on it again.
     */
    protected void createMediaPlayerIfNeeded() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    		
        	// Make sure the media player will acquire a wake-lock while playing. If we don't do
        	// that, the CPU might go to sleep while the song is playing, causing playback to stop.
    		
        	// we want the media player to notify us when it's ready preparing, and when it's done
        	// playing:
        	this.mediaPlayer.setOnPreparedListener(this);
        	this.mediaPlayer.setOnCompletionListener(this);
        	this.mediaPlayer.setOnErrorListener(this);
        } else
            this.mediaPlayer.reset();
    }

	protected void processPauseRequest() {
        if (this.state == State.PLAYING) {
            this.state = State.PAUSED;
            this.mediaPlayer.pause();
            updateNotification();
            // Passing false keeps the player but drops foreground status and stops the progress
            // ticks.
            releaseResources( false ); // While we are paused, we retain the media player
        }
	}
	
	protected void processStopRequest(boolean force) {
	    // Without force a stop is skipped while preparing, so onPrepared still finds a live
	    // player.
	    if( this.state != State.PREPARING || force ) {
		    this.state = State.STOPPED;
		    // Clearing the path makes isPlaying(path) in the binder false for every file.
		    this.filePath = null;

		    releaseResources(true);
            giveUpAudioFocus();
		    notificationManager.cancel(NOTIFICATION_ID);

            if(playerCallback != null)
            	playerCallback.onPlayTimeChanged(0);

		    // The service stops itself even while clients are bound.
		    stopSelf();
		}
	}

	protected void releaseResources(boolean releaseMEdiaPlayer) {
	    // Stop being a foreground service
	    stopForeground( true );

	    // Stop updating progress
	    handler.removeCallbacks(this.timeTick);

	    // stop and release the media player
	    if( releaseMEdiaPlayer && mediaPlayer != null ) {
	        mediaPlayer.reset();
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	}

    private void giveUpAudioFocus() {
        if (this.audioFocus == AudioFocus.FOCUS && null != audioManager) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this))
                this.audioFocus = AudioFocus.NO_FOCUS;
        }
    }
	
    /**
     * Focus decides the outcome: none pauses, duck lowers volume, full restores volume; start is
     * called only if not already playing.
     */
    protected void configAndStartMediaPlayer() {
        if (mediaPlayer == null)
            throw new IllegalStateException("player is NULL");

        if (this.audioFocus == AudioFocus.NO_FOCUS) {
            if (mediaPlayer.isPlaying()) 
                mediaPlayer.pause();
        } else {
            if (this.audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK)
                mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            else
                mediaPlayer.setVolume(1.0f, 1.0f);

            if (!mediaPlayer.isPlaying()) 
                mediaPlayer.start();
        }
    }


	private void tryToGetAudioFocus() {
        if (this.audioFocus != AudioFocus.FOCUS && null != audioManager) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN))
                this.audioFocus = AudioFocus.FOCUS;
        }
	}
	
	/**
	 * Starts playing the current file
	 */
	protected void playMedia() {
    	// Reset to STOPPED first so a failure below ends in a consistent stopped state.
    	this.state = State.STOPPED;
    	this.releaseResources(false); // release everything except MediaPlayer

        try {
            if( this.filePath == null) {
                // No file available, stop player
            	Toast.makeText(this, "нечего воспроизводить", Toast.LENGTH_LONG).show();
                // A null path goes through the forced stop path, which also gives up focus and
                // ends the service.
                processStopRequest(true);
            } else {
                this.createMediaPlayerIfNeeded();

                this.mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
                this.mediaPlayer.setDataSource( this.filePath );

                this.state = State.PREPARING;
                setUpAsForeground("начинаю...");

                // starts preparing the media player in the background. 
                this.mediaPlayer.prepareAsync();
            }
        }
        catch( IOException ex ) {
            EMP.e(TAG, "IOException playing " + filePath, ex);
    		Toast.makeText(this, "IOException playing " + filePath, Toast.LENGTH_LONG).show();
            processStopRequest(true);
        }
        catch( IllegalStateException ex ) {
            EMP.e(TAG, "IllegalStateException " + filePath, ex);
    		Toast.makeText(this, "IllegalStateException " + filePath, Toast.LENGTH_LONG).show();
            processStopRequest(true);
    	}
        catch( IllegalArgumentException ex ) {
            EMP.e(TAG, "IllegalArgumentException " + filePath, ex);
        	Toast.makeText(this, "IllegalArgumentException " + filePath, Toast.LENGTH_LONG).show();
            processStopRequest(true);
        }
	}
	
	/**
	 * Runnable that will track the progress
	 */
	Runnable timeTick = new Runnable() {

		@Override
		public void run() {
			updateNotification();
			// Reschedules before the callback, so the tick keeps running until releaseResources
			// removes it.
			handler.postDelayed(this, 1000);
			
			if(playerCallback != null)
				playerCallback.onPlayTimeChanged(mediaPlayer.getCurrentPosition());
		}
	};

	/**
	 *  Called when media player is done playing current song.
	 *  */
	@Override
	public void onCompletion(MediaPlayer player) {

        Toast.makeText(this, filePath, Toast.LENGTH_LONG)
                .show();

        // With a bound listener the track rewinds and pauses for replay; without one the service
        // stops.
        if (playerCallback != null) {
            player.seekTo(0);
            processPauseRequest();
            if (playerCallback != null) {
                playerCallback.onPlayTimeChanged(0);
                playerCallback.onPlayComplete();
            }
        } else
            processStopRequest(true);

	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared(MediaPlayer player) {

		// Set to PLAYING first so processPauseRequest below can switch it to PAUSED when autoplay
		// is off.
		this.state = State.PLAYING;
		
		if (playerCallback != null)
			playerCallback.onMediaPlayerPrepared();
		
        // Set the start position
        player.seekTo(this.startPosition);
        
    	// Start playing
        configAndStartMediaPlayer();

        // Set the correct state
		if(!this.playOnPrepared)
			this.processPauseRequest();
        
        // Set the notification
		updateNotification();

        // Initiate progress tracking
    	handler.postDelayed(this.timeTick, 1000);
	}
	

	/**
	 * Updates the notification
	 */
	private void updateNotification() {
		this.notificationManager.notify(NOTIFICATION_ID, getNotification());
	}

	/**
	 * Get the notification
	 * 
	 * @return The notification
	 */
    @SuppressLint("NewApi")
	public Notification getNotification() {
		updateNotificationBuilder();

		// Before Jelly Bean, build() is unavailable and getNotification() is used.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return notificationBuilder.getNotification();
		} else {
			return notificationBuilder.build();
		}
	}
	
	/**
	 * Switches the service to the foreground with the current notification
	 * @param text Currently unused
	 */
	private void setUpAsForeground(final String text) {
		this.startForeground(NOTIFICATION_ID, this.getNotification());
	}
	
    public void updateNotificationBuilder() {
        EMP.d(TAG, "updateNotificationBuilder()");
        // initial construction
        if (notificationBuilder == null) {
            // The time is truncated to int and used as the PendingIntent request code.
            final int uniqueID = ( int )System.currentTimeMillis();
            // Set the initial intent
            final Intent showDetailsIntent = new Intent( this, SPAudioRecorderVisual.class );
            showDetailsIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            final PendingIntent showDetailsPendingIntent = PendingIntent.getActivity( getApplicationContext(), uniqueID, showDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT );

            // Create a new notification    
            this.notificationBuilder = new Notification.Builder(getApplicationContext());
            this.notificationBuilder.setContentIntent( showDetailsPendingIntent );
            this.notificationBuilder.setLights( Color.GREEN, 400, 400 );
            this.notificationBuilder.setOngoing( true );
            this.notificationBuilder.setSmallIcon( android.R.drawable.ic_media_play );
            this.notificationBuilder.setContentTitle("Воспроизведение...");
            // Set only when the builder is first made, so a later file keeps the first path in the
            // notification.
            this.notificationBuilder.setContentInfo( "файл: " + this.filePath);
        }

        // Set the current time
        this.notificationBuilder.setWhen( System.currentTimeMillis() );
        
        // Set the play/pause icon
        if ( this.state == State.PLAYING || this.state == State.PAUSED ) {
                // Progress is shown only when a prepared player exists, so getDuration is valid
                // here.
                this.notificationBuilder.setProgress( this.mediaPlayer.getDuration(), this.mediaPlayer.getCurrentPosition(), false );
                this.notificationBuilder.setSmallIcon( (this.state == State.PLAYING) ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause );
        }
    }
    
	/**
	 * Called when media player in the background encounters an error
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		EMP.e(TAG, "Error in audio playback, what = " + what + ", extra = " + extra);
		this.processStopRequest(true);
		// Returning true stops MediaPlayer from also calling onCompletion.
		return true; // true indicates we handled the error
	}
	
	/**
	 * Called when the audio focus has changed
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

        // Focus-change constants for gains are positive and for losses are negative, so the sign
        // alone separates them.
        if (focusChange > 0) {
            // we have gained the audio focus.
        	this.audioFocus = AudioFocus.FOCUS;

            if (this.state == State.PLAYING)
                configAndStartMediaPlayer();
        } else if (focusChange < 0) {
            // we have lost audio focus

            if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange)
                this.audioFocus = AudioFocus.NO_FOCUS_CAN_DUCK;
            else
                this.audioFocus = AudioFocus.NO_FOCUS;
            
            // Pause or duck the playback
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
                this.configAndStartMediaPlayer();
        }
	}

	/**
	 * Called when we get destroyed
	 */
	@Override
	public void onDestroy() {
		this.state = State.STOPPED;
        releaseResources(true);
		this.giveUpAudioFocus();
		
		super.onDestroy();		
	}	

	/**
	 * Called when client has bound with this activity to perform operations
	 */
	@Override
	public IBinder onBind(Intent arg) {
		EMP.d(TAG, "onBind()");
		return binder;
	}
	
	@Override
    public boolean onUnbind(final Intent intent) {
		EMP.d(TAG, "onUnbind()");
		// Stops on unbind only when not playing, so playback continues with no client; false means
		// onRebind is not used.
		if (this.state == State.PAUSED || this.state == State.STOPPED)
	        this.processStopRequest(false);
		
		return false;
	}
	
	/**
	 * Used to return the current media player
	 * @return Returns the binded media player
	 */
	protected MediaPlayer getPlayer() {
		return this.mediaPlayer;
	}
	
	/**
	 * Used to return the current file that is playing
	 * @return Returns the current file that is playing
	 */
	protected String getCurrentFile() {
		return this.filePath;
	}
	
	protected State getState() {
		return this.state;
	}
	
	protected void setPlayerServiceCallbacksListener(final PlayerServiceBinder.PlayerServiceCallbacksListener l) {
		EMP.d(TAG, "setPlayerServiceCallbacksListener(" + ((l!=null) ? l.getClass().getSimpleName() : null) + ");");
		this.playerCallback = l;
	}
	
	protected PlayerServiceBinder.PlayerServiceCallbacksListener getPlayerServiceCallbacksListener() {
		return this.playerCallback;
	}
}
