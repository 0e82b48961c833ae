/*
 * Shows the playback and recording buttons, a seek bar and a time label, and forwards each button
 * press and user seek to the host activity through ControlsActionListener, which onAttach requires
 * the activity to implement. setState picks which buttons are visible, and the last state is kept
 * in a field so onCreateView can apply it once the views exist. setDuration and setProgress push
 * the recorder's position into the seek bar and label, and only touches made by the user travel
 * back as onSeekTo.
 */
package ru.selrotor.audio.recorder;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.audio.SPAudioRecorderCore;
import ru.selrotor.utils.DateTime;

public class ControlsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Host-side callbacks: each button maps to one press method, and user drags of the seek bar map
   * to onSeekTo.
   */
  public interface ControlsActionListener {
    void onSeekTo(int position);

    void onPressPause();

    void onPressStop();

    void onPressRec();

    void onPressPlay();

    void onPressCancel();
  }

  private View buttonPlay;
  private View buttonStop;
  private View buttonPause;
  private View buttonRecord;
  private View buttonCancel;
  private SeekBar seekBar;

  public final static String LOG_TAG = ControlsFragment.class.getSimpleName();
  private ControlsActionListener controlsActionListener;
  /**
   * Last state passed to setState, stored even while the UI is inactive; null until the first
   * call.
   */
  private SPAudioRecorderCore.State state;
  private TextView infoTime;
  public static final boolean DEV = false;

  public static ControlsFragment getInstance() {
    ControlsFragment fragment = new ControlsFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.sp_audiorecorder_controls, container, false);
    buttonPlay = v.findViewById(R.id.audiorecorder_controls_play);
    buttonStop = v.findViewById(R.id.audiorecorder_controls_stop);
    buttonPause = v.findViewById(R.id.audiorecorder_controls_pause);
    buttonRecord = v.findViewById(R.id.audiorecorder_controls_record);
    buttonCancel = v.findViewById(R.id.audiorecorder_controls_cancel);
    seekBar = (SeekBar) v.findViewById(R.id.audiorecorder_seek);
    infoTime = (TextView) v.findViewById(R.id.audiorecorder_time);
    setListeners(v);
    // re-apply a state that was set before the view existed
    if (state != null) {
      setState(state);
    }
    return v;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach time so that later clicks can call the listener without a cast check.
    if (!(activity instanceof ControlsActionListener)) { throw new ClassCastException("fragment parent activity must implement "
        + ControlsActionListener.class.getSimpleName() + " interface."); }
    controlsActionListener = (ControlsActionListener) activity;
  }

  protected void setListeners(View v) {
    buttonPlay.setOnClickListener(this);
    // findViewById on a view returns the view itself when its own id matches, so each lookup
    // yields the same button.
    buttonStop.findViewById(R.id.audiorecorder_controls_stop).setOnClickListener(this);
    buttonRecord.findViewById(R.id.audiorecorder_controls_record).setOnClickListener(this);
    buttonPause.findViewById(R.id.audiorecorder_controls_pause).setOnClickListener(this);
    buttonCancel.findViewById(R.id.audiorecorder_controls_cancel).setOnClickListener(this);
    seekBar.setOnSeekBarChangeListener(this);
  }

  /**
   * Gates setState so that visibility changes are skipped before the fragment is added or while it
   * is leaving.
   */
  public boolean isFragmentUIActive() {
    return isAdded() && !isDetached() && !isRemoving();
  }

  @Override
  public void onClick(View v) {
    // Views without a resource name throw NotFoundException here; it is only logged, and the
    // switch below still dispatches by id, ignoring unknown ids.
    try {
      EMP.d(LOG_TAG, DEV, "onClick(" + v.getResources().getResourceName(v.getId())
          + ");");
    } catch (Resources.NotFoundException e) {
      EMP.e(LOG_TAG, DEV, "no resource for give id: " + v.getId());
    }
    switch (v.getId()) {
    case R.id.audiorecorder_controls_cancel:
      controlsActionListener.onPressCancel();
      break;
    case R.id.audiorecorder_controls_pause:
      controlsActionListener.onPressPause();
      break;
    case R.id.audiorecorder_controls_record:
      controlsActionListener.onPressRec();
      break;
    case R.id.audiorecorder_controls_play:
      controlsActionListener.onPressPlay();
      break;
    case R.id.audiorecorder_controls_stop:
      controlsActionListener.onPressStop();
      break;
    }
  }

  public void setState(SPAudioRecorderCore.State state) {
    this.state = state;
    EMP.d(LOG_TAG, DEV, "setState(" + state + ");");
    // When inactive, only the field is updated; a null state would throw in the switch, so callers
    // must pass a value once the UI is active.
    if (isFragmentUIActive()) {
      switch (state) {
      case IDLE:
        seekBar.setVisibility(View.VISIBLE);
        buttonPlay.setVisibility(View.VISIBLE);
        buttonRecord.setVisibility(View.VISIBLE);
        buttonStop.setVisibility(View.GONE);
        buttonPause.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
        break;
      // Seek bar visibility is left as it was, so after RECORD hides it, PAUSE and PLAY keep it
      // hidden until IDLE shows it again.
      case PAUSE:
        buttonPlay.setVisibility(View.VISIBLE);
        buttonRecord.setVisibility(View.GONE);
        buttonStop.setVisibility(View.VISIBLE);
        buttonPause.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
        break;
      case PLAY:
        buttonPlay.setVisibility(View.GONE);
        buttonRecord.setVisibility(View.GONE);
        buttonStop.setVisibility(View.VISIBLE);
        buttonPause.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.GONE);
        break;
      case RECORD:
        buttonPlay.setVisibility(View.GONE);
        buttonRecord.setVisibility(View.GONE);
        buttonStop.setVisibility(View.VISIBLE);
        buttonPause.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.GONE);
        break;
      }
    }
  }

  /**
   * Sets the seek bar maximum in the same units as setProgress; seekBar is null until onCreateView
   * runs, so call this only after the view exists.
   */
  public void setDuration(int dur) {
    EMP.d(LOG_TAG, DEV, "setDuration(" + dur + "); " + DateTime.getFormattedTime(dur));
    seekBar.setMax(dur);
  }

  public void setProgress(int progress) {
    EMP.d(LOG_TAG, DEV, "setProgress(" + progress + "); " + DateTime.getFormattedTime(progress));
    // Programmatic updates reach onProgressChanged with fromUser false; for example,
    // setProgress(5000) moves the thumb and label without calling onSeekTo.
    seekBar.setProgress(progress);
    infoTime.setText(DateTime.getFormattedTime(progress));
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    EMP.d(LOG_TAG, DEV, "onProgressChanged(progress: " + progress + ", byUser: " + fromUser + ");");
    // Filtering on fromUser keeps recorder-driven progress updates from echoing back as seek
    // requests.
    if (fromUser) {
      controlsActionListener.onSeekTo(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
