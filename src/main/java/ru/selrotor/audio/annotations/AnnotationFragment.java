/*
 * Lists annotations and forwards row taps to the host activity: a tap asks it to select that
 * annotation, a long press asks it to edit it. The initial list arrives as JSON in the arguments
 * and is rebuilt into the adapter in onCreate; later lists come through setAnnotations. onAttach
 * checks that the host implements AnnotationActions. The selected row position survives recreation
 * through saved state.
 */
package ru.selrotor.audio.annotations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import ru.bossnote.R;

public class AnnotationFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface AnnotationActions {
        void onAnnotationSelect(int num, Annotation annotaion);
        void removeAnnotation(Annotation annotation);
        void editAnnotation(Annotation annotation);
    }

    public static final String KEY_ANNOTATIONS = "annotations";
    private static final String SELECTED_ITEM = "selectedItem";

    private AnnotationActions annotationActions;
    private AnnotationListAdapter adapter;
    private ListView list;

    public static AnnotationFragment getInstance(List<Annotation> annotations) {

        AnnotationFragment f = new AnnotationFragment();
        Bundle arguments;

        if (annotations != null) {
            arguments = new Bundle();
            // Serializing means the fragment builds its own copy in onCreate. A null list leaves
            // no arguments, so the adapter starts empty.
            arguments.putString(KEY_ANNOTATIONS, Annotation.serializeList(annotations));
            f.setArguments(arguments);
        }

        return f;

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AnnotationListAdapter(getActivity());
        if (getArguments() != null && getArguments().containsKey(KEY_ANNOTATIONS)) {
            List<Annotation> annotations = Annotation.deserializeList(getArguments().getString(KEY_ANNOTATIONS));
            adapter.setAnnotations(annotations);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_audiorecorder_annotations, container, false);
        list = (ListView) view.findViewById(R.id.audiorecorder_annotation_list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setAdapter(adapter);
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_ITEM)) {
            // Restores the row that was selected when state was last saved.
            list.setSelection(savedInstanceState.getInt(SELECTED_ITEM));
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AnnotationActions)) {
            throw new ClassCastException("fragment parent activity must implement "
                    + AnnotationActions.class.getSimpleName() + " interface.");
        } else {
            annotationActions = (AnnotationActions) activity;
        }
    }

    public void setAnnotations(List<Annotation> annotations) {
        adapter.setAnnotations(annotations);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void selectLast() {
        // On an empty list this asks for position -1.
        list.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View cell, int pos, long id) {
        // pos indexes the adapter's current list, so it matches the row order on screen.
        annotationActions.onAnnotationSelect(pos, adapter.getAnnotation(pos));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View cell, int pos, long id) {
        annotationActions.editAnnotation(adapter.getAnnotation(pos));
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected position, which is AdapterView.INVALID_POSITION when no row is
        // selected. Skipped if the view was never created.
        if (list != null) outState.putInt(SELECTED_ITEM, list.getSelectedItemPosition());
    }

}
