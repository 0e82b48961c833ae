/*
 * Base class for the editor's page fragments. On attach it requires the host activity to implement
 * EditorCallbacks and keeps it, then exposes the host's shared event arrow and control panel
 * through it. Subclasses supply update, setState and onBackPressed.
 */
package ru.selrotor.note.view.v2;

import android.app.Activity;
import android.support.v4.app.Fragment;

import ru.selrotor.entity.note.SPNote;

public abstract class RootFragment extends Fragment {
	public Activity activity;
	public EditorCallbacks editorCallback;
	
	//--- CALLBACKS
	public abstract void update(SPNote note);
	public abstract void setState(EditorCallbacks.State state);
	public abstract boolean onBackPressed();
	
	public EventArrow getEventArrow(){
		return editorCallback.getEventArrow();
	}
	
	public ControlPanel getControlPanel(){
		return editorCallback.getControlPanel();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		try {
			editorCallback = (EditorCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement EditorCallbacks");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Only activity is cleared here. Subclasses test activity for null to tell whether they
		// are attached.
		activity = null;
	}
}
