/*
 * Gives a bound client control of PlayerService through its protected state and request methods.
 * Each query reads the service's current state or player at call time, and no values are cached.
 * Loading a new file is sent as an ACTION_PLAY_FILE intent through startService, so it passes
 * through the service's onStartCommand. Other commands call the service directly. The service
 * holds one callback listener at a time.
 */
package ru.selrotor.audio.player;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;

import params.EMP;

public class PlayerServiceBinder extends Binder {

	private static final String TAG = PlayerServiceBinder.class.getSimpleName();
	
	/*
	 * Holds a reference to the player service. Allows accessing the service's public functions
	 */
	private PlayerService playerService = null;
	
	/**
	 * Creates a binder for the given player service
	 * @param service The player service
	 */
	public PlayerServiceBinder(final PlayerService service)
	{
		super();
		// A null service is rejected here, so later calls can use playerService without checks.
		if(service == null)
			throw new IllegalArgumentException("Argument 'service' can not be null");
		
		this.playerService = service;
	}
	
	public boolean isPlaying(final String path) {
		// Compares against the service's current file, which is null after a stop. A null path
		// always gives false.
		return (path != null && path.equals(this.playerService.getCurrentFile()));
	}
	
	
	public int getBufferPercentage() {
		
		MediaPlayer currentPlayer = this.playerService.getPlayer();
		// Returns only 100 or 0, depending on whether the service currently holds a player.
		if( currentPlayer != null )
			return 100;
		else
			return 0;
	}


	public int getCurrentPosition()	{
		MediaPlayer currentPlayer = this.playerService.getPlayer();
		// Returns 0 when the service has released its player, for example after a stop request.
		if( currentPlayer != null )
			return currentPlayer.getCurrentPosition();
		else
			return 0;
	}


	public int getDuration() {
		MediaPlayer currentPlayer = this.playerService.getPlayer();
		if( currentPlayer != null )
			return currentPlayer.getDuration();
		else
			return 0;
	}


	public boolean isPlaying() {
        PlayerService.State currentState = this.playerService.getState();
        // While a file is preparing, this counts as playing only if the load asked to play
        // immediately. The client can then show playing before onPrepared runs.
        return (currentState == PlayerService.State.PLAYING) ||
        	   (currentState == PlayerService.State.PREPARING && this.playerService.playOnPrepared);
	}
	
	public boolean isPaused() {
        PlayerService.State currentState = this.playerService.getState();
        return currentState == PlayerService.State.PAUSED;
	}
	
	public boolean isStopped() {
        PlayerService.State currentState = this.playerService.getState();
        return currentState == PlayerService.State.STOPPED;
	}


	public void pause() {
		EMP.d(TAG, "Pausing through binder..." );
		this.playerService.processPauseRequest();
	}


	public void seekTo(final int pos) {
		EMP.d(TAG, "Seeking " + pos + " through binder..." );
        MediaPlayer currentPlayer = this.playerService.getPlayer();
        PlayerService.State currentState = this.playerService.getState();
        // A seek is skipped while the file is preparing or after a stop, when no prepared file is
        // loaded.
        if( currentPlayer != null && currentState != PlayerService.State.PREPARING && currentState != PlayerService.State.STOPPED) {
        	 currentPlayer.seekTo(pos);
        }
	}


	public void start()
	{
		EMP.d(TAG, "Starting through binder..." );
		this.playerService.processPlayRequest();
	}

	/**
	 * With playImmediately false, the service seeks to position after preparing and then pauses.
	 * The service ignores the request while another file is still preparing.
	 */
	public void start(final String file, final boolean playImmediately, final int position)
	{
		EMP.d(TAG, "Loading and starting through binder..." );
		
		final Intent i = new Intent( this.playerService, PlayerService.class );
        i.putExtra( PlayerService.EXTRA_FILE, file );
        i.putExtra( PlayerService.EXTRA_PLAY_ON_LOAD, playImmediately );
        i.putExtra( PlayerService.EXTRA_START_POSITION, position );
        i.setAction( PlayerService.ACTION_PLAY_FILE );
        this.playerService.startService( i );
	}
	
	
	/**
	 * Registers a callback listener
	 * @param l The callback listener interface
	 */
	public void registerCallbacksListener(final PlayerServiceCallbacksListener l)
	{	
		// l must not be null here, since getClass() is called on it. The new listener replaces any
		// earlier one.
		EMP.d(TAG, "registerCallbacksListener(" + l.getClass().getSimpleName() + ");" );
		this.playerService.setPlayerServiceCallbacksListener(l);
	}
	
	/**
	 * Un-registers a callback listener
	 * @param l The callback listener interface
	 */
	public void unregisterCallbacksListener(final PlayerServiceCallbacksListener l)
	{
		EMP.d(TAG, "registerCallbacksListener(" + ((l!=null) ? l.getClass().getSimpleName() : null) + ");" );
		// The listener is cleared only if this same instance is registered, so an old client
		// cannot remove a newer client's listener.
		if(l != null && l == this.playerService.getPlayerServiceCallbacksListener())
			this.playerService.setPlayerServiceCallbacksListener(null);
	}



	/**
	 * Get the Audio Session Id
	 * 
	 * @return The session id
	 */
	public int getAudioSessionId() {
		return 1;
	}

	public boolean isInPlaybackState() {

        PlayerService.State currentState = this.playerService.getState();
        // True only for PLAYING or PAUSED, the states in which a prepared player exists.
        return currentState == PlayerService.State.PLAYING || currentState == PlayerService.State.PAUSED;

	    
	}
	
	public static interface PlayerServiceCallbacksListener {
		
		void onMediaPlayerPrepared();
		
		/**
         * Called when media track completes
         */
		void onPlayComplete();
		
        /**
         * Called when the time changes
         */
		void onPlayTimeChanged(final int position);
	}
}
