package ru.selrotor.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.gson.JsonParser;

import ru.bossnote.R;
import ru.selrotor.audio.AudioVisualizationView;
import ru.selrotor.audio.player.AudioPlayer;
import ru.selrotor.entity.note.SPAttach;

/**
 * One audio page of the attachment viewer: plays the attachment's file with a seek bar and its
 * waveform, play and pause on one button.
 */
public class AudioFragment extends ViewerRootFragment implements View.OnClickListener {

	private static final String KEY_ATTACHMENT = "attachment";

	private AudioPlayer player;
	private ImageButton playButton;

	/**
	 * The attachment is stored as its JSON text in the arguments, so a fragment the system
	 * recreates can parse it again in onCreateView.
	 */
	public static AudioFragment newInstance(SPAttach attachment) {
		Bundle args = new Bundle();
		args.putString(KEY_ATTACHMENT, attachment.toJson().toString());
		AudioFragment fragment = new AudioFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SPAttach attachment = SPAttach.parse(new JsonParser().parse(getArguments().getString(KEY_ATTACHMENT)).getAsJsonObject());
		// The file is requested under the same index, 1, that the player's file path is read with
		// just below.
		attachment.requestFile(getActivity(), 1);
		View view = inflater.inflate(R.layout.sp_attachment_viewer_audio, container, false);
		player = AudioPlayer.build(attachment.getFilePath(getActivity(), 1),
				(SeekBar) view.findViewById(R.id.attachment_viewer_audio_seek), null);
		player.setVisualiser((AudioVisualizationView) view.findViewById(R.id.attachment_viewer_audio_visualization));
		playButton = (ImageButton) view.findViewById(R.id.attachment_viewer_audio_play);
		playButton.setOnClickListener(this);
		// Taps anywhere outside the play button go to the viewer's tap listener and do not touch
		// playback.
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v != playButton) {
			if (onTapListener != null)
				onTapListener.onTap();
		} else if (player.getStatus() == AudioPlayer.Status.STATUS_PLAYING) {
			player.pause();
			playButton.setImageResource(android.R.drawable.ic_media_play);
		} else {
			player.play();
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The player is null until the view exists. Leaving the page pauses playback and sets the
		// icon back to play, so the button stays in step with the player.
		if (!isVisibleToUser && player != null && player.getStatus() == AudioPlayer.Status.STATUS_PLAYING) {
			player.pause();
			playButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	@Override
	public void onDestroyView() {
		// The player belongs to this view. If the view is created again, onCreateView builds a new
		// one.
		player.release();
		super.onDestroyView();
	}
}
