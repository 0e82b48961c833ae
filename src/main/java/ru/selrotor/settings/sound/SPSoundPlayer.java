/*
 * Plays sound files through two SoundPools, each limited to one stream: the notification stream
 * for the NOTIFICATION action and the ring stream for every other action. playSound starts a load
 * of the file, and a shared load-complete listener plays it.
 */
package ru.selrotor.settings.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SPSoundPlayer {

    public static final String TAG = SPSoundAction.class.getSimpleName();

    private static final int MAX_STREAMS = 1;

    private SoundPool notifSoundPool;
    private SoundPool actionSoundPool;

    public SPSoundPlayer() {
        notifSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_NOTIFICATION, 0);
        actionSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_RING, 0);
        // A sound can be played only once its load has completed.
        SoundPool.OnLoadCompleteListener playWhenLoaded = new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundID, int status) {
                Log.d(TAG, "soundID = " + soundID + " status = " + status);
                // Status 0 means the load succeeded; playback is at full volume on both channels,
                // priority 1, with no loop and normal rate.
                if (status == 0) {
                    soundPool.play(soundID, 1, 1, MAX_STREAMS, 0, 1);
                }
            }
        };
        notifSoundPool.setOnLoadCompleteListener(playWhenLoaded);
        actionSoundPool.setOnLoadCompleteListener(playWhenLoaded);
    }

    private SoundPool choiseSoundPool(int action) {
        return (action == SPSoundAction.NOTIFICATION) ? notifSoundPool : actionSoundPool;
    }

    public void playSound(int action, String path) {
        Log.d(TAG, "playSound(" + action + ", " + path + ")");
        SoundPool soundPool = choiseSoundPool(action);
        // The sound is loaded again from the path on every call, and played when the load
        // completes.
        soundPool.load(path, 1);
    }

}
