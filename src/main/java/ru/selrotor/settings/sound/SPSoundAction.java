package ru.selrotor.settings.sound;

/**
 * Action codes passed to SPSound.play; NOTIFICATION alone selects the notification stream in
 * SPSoundPlayer.
 */
public interface SPSoundAction {
    public static final int SAVE = 0;
    public static final int SEND = 1;
    public static final int OPEN = 2;
    public static final int DELETE = 3;
    public static final int EVENT_DONE = 4;
    public static final int NOTIFICATION = 5;
}
