package ru.selrotor.audio;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The amplitude graph fed with waveform buffers from a Visualizer: each buffer (unsigned 8-bit
 * samples centred on 128) adds its peak as one amplitude, a full-scale peak spanning the height.
 */
public class AudioVisualizationView extends AmplitudeVisualizerView {

	public AudioVisualizationView(Context context) {
		super(context);
	}

	public AudioVisualizationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuffer(byte[] waveform) {
		int peak = 0;
		for (byte b : waveform) {
			// The mask makes the byte unsigned: byte -128 gives 128, which is 0 away from the
			// centre.
			peak = Math.max(peak, Math.abs((b & 0xff) - 128));
		}
		// A peak of 128 gives 15, the full height, and 64 gives 7.5. An empty buffer adds 0.
		addNewAmplitude(peak * 15d / 128d);
	}
}
