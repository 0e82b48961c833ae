/*
 * Plays one audio file through a MediaPlayer, keeps a SeekBar and an OnAudioPlayListener in step
 * with the playback position, and feeds captured waveform bytes to an AudioVisualizationView. The
 * usual order is build(), which calls setFilePath(), then setSeekBar() and
 * setOnAudioPlayListener(), then play(), pause(), stop() and release(). setFilePath() must run
 * before play, pause, stop or release, because those methods use the Visualizer it creates. While
 * the status is STATUS_PLAYING, a Handler polls the player every 500 ms. The status field gates
 * which calls take effect.
 */
package ru.selrotor.audio.player;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.widget.SeekBar;

import java.io.IOException;

import params.EMP;

import ru.selrotor.audio.AudioVisualizationView;

public class AudioPlayer implements SeekBar.OnSeekBarChangeListener, Visualizer.OnDataCaptureListener {

	static public enum Status {
		STATUS_UNKNOWN,
		STATUS_READY_TO_PLAY,
		STATUS_PLAYING,
		STATUS_PLAYING_PAUSED
	}
	
	MediaPlayer mediaPlayer;
	SeekBar seekBar;
    AudioVisualizationView vis;
	/**
	 * Starts as STATUS_UNKNOWN, so play() does nothing and getDuration() returns 0 until the
	 * prepared listener or stop() sets STATUS_READY_TO_PLAY.
	 */
	Status status = Status.STATUS_UNKNOWN;
    Visualizer visualizer;

	/**
	 * Both values are in milliseconds, as MediaPlayer reports them.
	 */
	int duration;
	int currentPosition;
	String filePath;
    Handler infoUpdaterHandler;
    OnAudioPlayListener onPlayListener;
	
	public static interface OnAudioPlayListener {
		void onPlayTimeChanged(final int playTime);
	}

	public AudioPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});

		infoUpdaterHandler = new Handler();
	}
	
	/**
	 * Exceptions that setFilePath lets through are logged and swallowed, so a player is always
	 * returned. Its status may then still be STATUS_UNKNOWN. The seek bar is attached after the
	 * file is loaded so that setSeekBar reads the prepared file's duration.
	 */
	public static AudioPlayer build(
			final String filePath,
			final SeekBar seekBar,
			final OnAudioPlayListener l) {
		
		final AudioPlayer audioPlayer = new AudioPlayer();
		
		try {
			audioPlayer.setFilePath(filePath);
		} catch (Exception e) {
			e.printStackTrace();
			EMP.e("AudioPlayer", e.getLocalizedMessage());
		}
		
		audioPlayer.setSeekBar(seekBar);
		audioPlayer.setOnAudioPlayListener(l);
		
		return audioPlayer;
	}

    @SuppressLint("NewApi")
	public void setFilePath(final String filePath) {
		this.filePath = filePath;

    	EMP.v("AudioPlayer", filePath);

		// Replaces the player made in the constructor, so the completion listener set there no
		// longer applies; completion here disables the visualizer and makes the player ready to
		// play again.
		mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setStatus(Status.STATUS_READY_TO_PLAY);
            }
        });

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        // Index 1 of getCaptureSizeRange() is the largest allowed capture size. Captures arrive at
        // half the maximum rate, with both waveform and FFT requested.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);

        // Capture stays off until play() turns it on.
        visualizer.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                visualizer.setEnabled(false);
                setStatus(Status.STATUS_READY_TO_PLAY);
            }
        });
    }
	
	public void setVisualiser(AudioVisualizationView v) {
		vis = v;
	}

	/**
	 * A null bar is ignored and the current bar is kept. The old bar's listener is cleared first
	 * so that it no longer seeks this player.
	 */
	public void setSeekBar(final SeekBar seekBar) {
		if (seekBar == null)
			return;
		
		if (this.seekBar != null)
			this.seekBar.setOnSeekBarChangeListener(null);
		
		this.seekBar = seekBar;
		this.seekBar.setOnSeekBarChangeListener(this);
		
		this.duration = this.mediaPlayer.getDuration();
		
		// A duration of -1 (none known) becomes a max of 0, which leaves the bar with no range to
		// drag.
		if (this.duration != -1)
			this.seekBar.setMax(this.duration);
		else
			this.seekBar.setMax(0);
		
	}
	
	public void setOnAudioPlayListener(final OnAudioPlayListener l) {
		this.onPlayListener = l;
	}

	/**
	 * Runs only while the status is STATUS_PLAYING and reposts itself every 500 ms. The loop ends
	 * when pause() removes it or when the status changes.
	 */
	Runnable updateInfoRunnable = new Runnable() {
		public void run() {
			if (status == Status.STATUS_PLAYING) {
			    currentPosition = mediaPlayer.getCurrentPosition();

			    if (onPlayListener != null)
			    	onPlayListener.onPlayTimeChanged(currentPosition);
			    
		        if (seekBar != null)
		        	seekBar.setProgress(currentPosition);

				// If the position equals the duration, for example 10000 of 10000 ms, the player
				// pauses and the status becomes ready. The check below then skips the repost.
				if (mediaPlayer.getDuration() == mediaPlayer.getCurrentPosition()) {
					mediaPlayer.pause();
					setStatus(Status.STATUS_READY_TO_PLAY);
				}

				if (status != Status.STATUS_READY_TO_PLAY)
			        infoUpdaterHandler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Acts only from STATUS_READY_TO_PLAY or STATUS_PLAYING_PAUSED. After a pause, start() resumes
	 * from the current position, not from 0.
	 */
	public void play() {
		if (status == Status.STATUS_READY_TO_PLAY || status == Status.STATUS_PLAYING_PAUSED) {
            visualizer.setEnabled(true);
			mediaPlayer.start();
			duration = mediaPlayer.getDuration();
			currentPosition = mediaPlayer.getCurrentPosition();
			infoUpdaterHandler.post(updateInfoRunnable);
			setStatus(Status.STATUS_PLAYING);
		}
	}

	public void pause() {
        visualizer.setEnabled(false);
		setStatus(Status.STATUS_PLAYING_PAUSED);
		EMP.d("AudioPlayer", "PausePlaying");
		mediaPlayer.pause();

        infoUpdaterHandler.removeCallbacks(updateInfoRunnable);
	}

	/**
	 * Rewinds the paused player to the start, so it stays ready for a later play() or release().
	 */
	public void stop() {
		
		setStatus(Status.STATUS_READY_TO_PLAY);
		visualizer.setEnabled(false);
		EMP.d("AudioPlayer", "StopPlaying");
           mediaPlayer.pause();
           mediaPlayer.seekTo(0);
		
		infoUpdaterHandler.post(updateInfoRunnable);
	}
	
	public void release() {
		infoUpdaterHandler.removeCallbacks(updateInfoRunnable);
        visualizer.setEnabled(false);
        visualizer.release();
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	public void setStatus(final Status s) {
		EMP.d("AudioPlayer", s);
		this.status = s;
	}
	
	public Status getStatus() {
		return this.status;
	}
	
	/**
	 * A playing player is paused for the seek and restarted afterwards. A paused player only moves
	 * its position.
	 */
	public void seekTo(final int millisecond) {
		boolean started = false;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			started = true;
		}
		mediaPlayer.seekTo(millisecond);
		if (started)
			mediaPlayer.start();
	}
	
	@SuppressWarnings("ResourceType")
	public int getDuration() {
		// Returns 0 before a file is prepared instead of asking the player.
		return status == Status.STATUS_UNKNOWN
				? 0
				: mediaPlayer.getDuration();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only a drag seeks; the 500 ms ticks set the progress from the player's own position.
		if (fromUser)
			mediaPlayer.seekTo(seekBar.getProgress());
	    if (this.onPlayListener != null)
	    	onPlayListener.onPlayTimeChanged(seekBar.getProgress());
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // Seeks once more to where the drag ended and reports that position to the listener.
	    mediaPlayer.seekTo(seekBar.getProgress());
	    if (this.onPlayListener != null)
	    	onPlayListener.onPlayTimeChanged(seekBar.getProgress());
	}

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

        EMP.d("listener", " " + waveform.length);

        // The view is set only through setVisualiser. Without it, the captured bytes are logged
        // and then dropped.
        if(vis!=null) {
            vis.setBuffer(waveform);
        }
        else {
            EMP.d("listener", "null");
        }
    }
}
