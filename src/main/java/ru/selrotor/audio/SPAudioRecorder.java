package ru.selrotor.audio;

import android.support.v4.app.FragmentActivity;

/**
 * A screen to record audio
 */
public class SPAudioRecorder extends FragmentActivity {
	
	private boolean changed = false;


}
