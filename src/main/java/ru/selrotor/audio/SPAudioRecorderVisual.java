/*
 * Adds the screen and annotation handling on top of the recording core. It lays out a controls
 * fragment and an annotation list fragment, turns control presses into the core's play and record
 * calls based on the current State, and sends time and state updates back to the controls. It owns
 * the list of annotations: it restores the list from saved state, then from the intent, or starts
 * it empty, and writes it back as JSON whenever state is saved. Edits go through an editor
 * fragment shown over the root view. Saves and deletes come back here, change the list and update
 * the list fragment, and a toast offers to undo a delete.
 */
package ru.selrotor.audio;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.audio.annotations.Annotation;
import ru.selrotor.audio.annotations.AnnotationEditor;
import ru.selrotor.audio.annotations.AnnotationFragment;
import ru.selrotor.audio.recorder.ControlsFragment;

/**
 * Acts as the listener for the controls, the editor and the annotation list, so all three report
 * back to this one activity.
 */
public class SPAudioRecorderVisual extends SPAudioRecorderCore implements View.OnClickListener, ControlsFragment.ControlsActionListener, AnnotationEditor.AnnotationEditResultListener, AnnotationFragment.AnnotationActions {

    private static final String LOG_TAG = SPAudioRecorderVisual.class.getSimpleName();
    public static final String KEY_ANNOTATIONS = "annotations";

    private ControlsFragment controlsFragment;
    private AnnotationFragment annotationFragment;
    private AnnotationEditor annotationEditor;
    /**
     * Holds the last state reported through onStateChanged. The press handlers branch on it, and
     * it stays null until onStateChanged first runs.
     */
    public State state;
    /**
     * Kept in time order by Collections.sort after each save. This same list is serialized
     * whenever state is saved.
     */
    private List<Annotation> annotations;

    /**
     * Only the most recent undo toast is kept, so a new delete can dismiss the one before it.
     */
    private SuperActivityToast toast;
    /** The listed annotation the editor was opened on; a save replaces it. */
    private Annotation editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EMP.d(LOG_TAG, "onCreate(" + (savedInstanceState == null) + ");");
        setContentView(R.layout.sp_audiorecorder_recorder);
        findViewById(R.id.audiorecorder_new_annotation).setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        // Saved instance state takes priority over intent extras, so a recreated screen keeps the
        // edits made since launch instead of reloading the caller's list.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ANNOTATIONS)) {
            EMP.d(LOG_TAG, "get annotations from savedInstanceState");
            annotations = Annotation.deserializeList(savedInstanceState.getString(KEY_ANNOTATIONS));
        } else if (bundle != null && bundle.containsKey(KEY_ANNOTATIONS)) {
            EMP.d(LOG_TAG, "get annotations from intent");
            String json = bundle.getString(KEY_ANNOTATIONS);
            annotations = Annotation.deserializeList(json);
        } else {
            EMP.d(LOG_TAG, "create new annotations");
            annotations = new ArrayList<Annotation>();
        }
        EMP.d(LOG_TAG, "list: " + Arrays.toString(annotations.toArray()));
        // Runs after the list is set, because a new list fragment is built from it.
        initFragments();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        EMP.d(LOG_TAG, "onRestoreInstanceState(" + (savedInstanceState == null) + ");");
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the annotations again and re-binds the fragments, so the list fragment shows the
        // restored list.
        if (savedInstanceState.containsKey(KEY_ANNOTATIONS)) {
            EMP.d(LOG_TAG, "get annotations from savedInstanceState");
            annotations = Annotation.deserializeList(savedInstanceState.getString(KEY_ANNOTATIONS));
            initFragments();
        }
    }

    private void initFragments() {
        controlsFragment = (ControlsFragment) getSupportFragmentManager().findFragmentById(R.id.audiorecorder_controls_fr);
        annotationFragment = (AnnotationFragment) getSupportFragmentManager().findFragmentById(R.id.audiorecorder_annotations_fr);
        // A fragment found by id means the manager restored it after recreation. Only missing
        // fragments are created and placed into their containers.
        if (controlsFragment == null) {
            EMP.d(LOG_TAG, "instantiate new controls fragment");
            controlsFragment = ControlsFragment.getInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.audiorecorder_controls_fr, controlsFragment).commit();
        } else {
            EMP.d(LOG_TAG, "already has controls fragment in layout");
        }
        if (annotationFragment == null) {
            EMP.d(LOG_TAG, "instantiate new annotaions fragment");
            // A new fragment receives the list as serialized arguments, so it starts from a copy.
            // An existing fragment, below, is handed this activity's list object itself.
            annotationFragment = AnnotationFragment.getInstance(annotations);
            getSupportFragmentManager().beginTransaction().replace(R.id.audiorecorder_annotations_fr, annotationFragment).commit();
        } else {
            EMP.d(LOG_TAG, "already has annotaions fragment in layout");
            annotationFragment.setAnnotations(annotations);
        }
    }

    @Override
	public void onStateChanged(State newState) {
        EMP.d(LOG_TAG, "setState(" + newState + ");");
        this.state = newState;
        // Only the recording state shows the record icon; every other state uses the plain mic
        // icon.
        if (this.state == State.RECORD) {
            getActionBar().setIcon(R.drawable.ic_action_mic_record);
        } else {
            getActionBar().setIcon(R.drawable.ic_action_mic);
        }
        controlsFragment.setState(newState);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audiorecorder_new_annotation:
                // A new annotation starts at the current position in seconds with empty text.
                // Because it is not yet in the list, the later save removes nothing.
                showEditor(new Annotation(getCurrentPositionInSeconds(), ""));
                break;
        }
    }

    @Override
    protected void onSave(Bundle result) {
        super.onSave(result);
        // Adds the annotations as JSON under KEY_ANNOTATIONS, next to whatever the core writes
        // into the result.
        result.putString(KEY_ANNOTATIONS, Annotation.serializeList(annotations));
    }

    @Override
    public void initControls() {
        controlsFragment.setDuration(getDuration());
        controlsFragment.setProgress(getCurrentPosition());
    }

    @Override
    public void onRecordTimeChanged(int ms) {
        controlsFragment.setProgress(ms);
    }

    @Override
    public void onPlayTimeChanged(int ms) {
        controlsFragment.setProgress(ms);
    }

    @Override
    public void onPressPlay() {
        // Play toggles: while playing it pauses, and from any other state it starts playback.
        if (state != State.PLAY) {
            startPlay();
        } else {
            pausePlay();
        }
    }

    @Override
    public void onPressPause() {
        if (state == State.PLAY) {
            pausePlay();
        }
    }

    @Override
    public void onPressStop() {
        // Stop ends playback from play or pause, and ends recording through stopRecord with false.
        // In any other state it does nothing.
        if (state == State.PAUSE || state == State.PLAY) {
            stopPlay();
        } else if (state == State.RECORD) {
            stopRecord(false);
        }
    }

    @Override
    public void onPressRec() {
        // Rec toggles recording on and off.
        if (state == State.RECORD) {
			stopRecord(false);
        } else {
			startRecord();
        }
    }

    @Override
    public void onPressCancel() {
        // Cancel acts only while recording; in other states the press is ignored.
        if (state == State.RECORD) {
			cancelRecord();
        }
    }

    @Override
    public void onSeekTo(int ms) {
        seekTo(ms);
    }

    @Override
    public void onAnnotationSave(Annotation annotation) {
        // An edited annotation replaces the one the editor was opened on. Sorting keeps the list
        // in time order.
        annotations.remove(editing);
        // The removal above matches by equals on second and text. That finds the unmodified
        // original in the list, even though the editor saved a separate deserialized copy.
        // Clearing editing stops a later save from removing that entry again.
        editing = null;
        changed = true;
        annotations.add(annotation);
        Collections.sort(annotations);
        // Hands the list object itself to the fragment's adapter, which then redraws.
        annotationFragment.setAnnotations(annotations);
    }

    @Override
    public void onAnnotationEditCancel() {
        // Removes the editor this activity last showed. The editor's own hide also removes itself
        // after this callback.
        getSupportFragmentManager().beginTransaction().remove(annotationEditor).commit();
    }

    @Override
    public void onAnnotationDelete(Annotation annotation) {
        // Delete from the editor uses the same undo-capable path as the list.
        removeAnnotation(annotation);
        getSupportFragmentManager().beginTransaction().remove(annotationEditor).commit();
    }

    @Override
    public void editAnnotation(Annotation annotation) {
        showEditor(annotation);
    }

    @Override
    public void onAnnotationSelect(int num, Annotation annotaion) {
        // Annotation times are whole seconds, but seeking takes milliseconds; for example, second
        // 90 seeks to 90000.
        seekTo((int) TimeUnit.SECONDS.toMillis(annotaion.second));
    }

    @Override
    public void removeAnnotation(final Annotation annotation) {
        // remove drops the first element that matches on second and text, so of two identical
        // annotations only one is removed.
        annotations.remove(annotation);
        changed = true;
        annotationFragment.refresh();
        // A toast from an earlier delete that is still showing is dismissed, so only the newest
        // undo is offered.
        if (toast != null && toast.isShowing()) {
            toast.dismiss();
        }
        toast = new SuperActivityToast(this, SuperToast.Type.BUTTON, Style.getStyle(2, SuperToast.Animations.FLYIN));
        // Sets the toast view to wrap its content in both directions.
        ViewGroup.LayoutParams params = toast.getView().getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        toast.getView().setLayoutParams(params);
        toast.setDuration(2750);
        toast.setText("Аннотация удалена.");
        toast.setButtonIcon(SuperToast.Icon.Dark.UNDO, "UNDO");
        toast.setOnClickWrapper(new OnClickWrapper("unique tag here", new SuperToast.OnClickListener() {
            @Override
            public void onClick(View view, Parcelable token) {
                // Undo re-adds the removed annotation through the save path. Clearing editing
                // first means that path removes nothing, and its sort puts the annotation back in
                // time order.
                editing = null;
                onAnnotationSave(annotation);
            }
        }));
        toast.show();
    }

    public void showEditor(Annotation annotation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Recorded before the editor opens, so onAnnotationSave knows which listed entry to
        // replace.
        editing = annotation;
        annotationEditor = AnnotationEditor.getInstance(annotation);
        // The editor replaces the whole root container and is added to the back stack, so Back
        // returns to the recorder.
        transaction.replace(R.id.audiorecorder_root, annotationEditor);
        transaction.addToBackStack(annotationEditor.getClass().getSimpleName());
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        EMP.d(LOG_TAG, "onSaveInstanceState();");
        // The list is written before super, so it is in the bundle that onCreate and
        // onRestoreInstanceState read after recreation.
        String annotaionJson = Annotation.serializeList(annotations);
        outState.putString(KEY_ANNOTATIONS, annotaionJson);
        super.onSaveInstanceState(outState);
    }

}
