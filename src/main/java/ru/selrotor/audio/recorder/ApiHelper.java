/*
 * Constants derived once, at class load, from the running Android SDK level.
 */
package ru.selrotor.audio.recorder;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;

public class ApiHelper {

  /**
   * True on Honeycomb (API 11) and later.
   */
  public static final boolean HAS_EXECUTE_ON_EXECUTOR_METHOD = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

  /**
   * Resolves to AAC on every SDK level.
   */
  @SuppressLint("InlinedApi")
  public static final int DEFAULT_AUDIO_ENCODER = 
      android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AAC;

}
