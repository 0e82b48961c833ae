/*
 * Shows one annotation's time and text in an editable form and reports the outcome to the host
 * activity as save, cancel or delete. getInstance stores the annotation as JSON in the arguments,
 * onCreate reads back a separate copy, and onCreateView fills the views from that copy. onAttach
 * requires the activity to implement AnnotationEditResultListener and fetches the input method
 * service. Each button first notifies the listener, then the fragment removes itself.
 */
package ru.selrotor.audio.annotations;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import params.EMP;

import ru.bossnote.R;

public class AnnotationEditor extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = AnnotationEditor.class.getSimpleName();
    private final static String ANNOTATION = "annotation";

    /**
     * Set to the host activity in onAttach, which overwrites any value given earlier through
     * setEditResultListener.
     */
    private AnnotationEditResultListener editResultListener;
    private AnnotationEditResultListener editResultReceiver;
    private InputMethodManager imm;
    private Annotation annotation;
    private TextView time;
    private EditText info;

    public interface AnnotationEditResultListener {
        void onAnnotationSave(Annotation annotation);
        void onAnnotationEditCancel();
        void onAnnotationDelete(Annotation annotation);
    }

    public static AnnotationEditor getInstance(Annotation annotation) {

        AnnotationEditor f = new AnnotationEditor();
        Bundle arguments;

        if (annotation != null) {
            arguments = new Bundle();
            // The annotation is passed as JSON so the editor can be recreated from its arguments,
            // and so edits land on a copy instead of the caller's object.
            arguments.putString(ANNOTATION, annotation.serialize());
            f.setArguments(arguments);
        }

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Expects the arguments that getInstance sets for a non-null annotation; the views below
        // read annotation without a check.
        if (arguments.containsKey(ANNOTATION)) {
            annotation = Annotation.deserialize(arguments.getString(ANNOTATION));
        }
        EMP.d(LOG_TAG, "annotation: " + annotation.serialize());
    }

    public void setEditResultListener(AnnotationEditResultListener l) {
        this.editResultListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_audiorecorder_annotation_editor, container, false);
        view.findViewById(R.id.audiorecorder_annotation_editor_save).setOnClickListener(this);
        view.findViewById(R.id.audiorecorder_annotation_editor_cancel).setOnClickListener(this);
        view.findViewById(R.id.audiorecorder_annotation_editor_remove).setOnClickListener(this);
        time = (TextView) view.findViewById(R.id.audiorecorder_annotation_editor_time);
        info = (EditText) view.findViewById(R.id.audiorecorder_annotation_editor_info);
        time.setText(annotation.getPrintableTime());
        info.setText(annotation.info);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AnnotationEditResultListener)) {
            // Rejects a host without the callbacks at attach time instead of at the first button
            // press.
            throw new ClassCastException("fragment parent activity must implement "
                + AnnotationEditResultListener.class.getSimpleName() + " interface.");
        } else {
            editResultListener = (AnnotationEditResultListener) activity;
            // Kept so the soft keyboard can be hidden when the fragment is hidden.
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Both fields may still be null before attach or view creation. HIDE_IMPLICIT_ONLY leaves
        // open a keyboard the user opened explicitly.
        if (imm != null && info != null) imm.hideSoftInputFromWindow(info.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        super.onHiddenChanged(hidden);
    }

    private void hide() {
        // Removes this fragment through the manager it was added to.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audiorecorder_annotation_editor_cancel:
                if (editResultListener != null) editResultListener.onAnnotationEditCancel();
                hide();
                break;
            case R.id.audiorecorder_annotation_editor_remove:
                if (editResultListener != null) editResultListener.onAnnotationDelete(annotation);
                hide();
                break;
            case R.id.audiorecorder_annotation_editor_save:
                if (editResultListener != null) {
                    // Only the text is editable. The copy is updated before it goes to the
                    // listener, and second keeps the value it was opened with.
                    annotation.info = info.getText().toString();
                    editResultListener.onAnnotationSave(annotation);
                }
                // Every button closes the editor, even when no listener is set.
                hide();
                break;
        }
    }

}
