/*
 * Base for the viewer pages that holds the tap listener. onAttach sets it to the host activity,
 * replacing any listener set earlier, and throws ClassCastException if the activity does not
 * implement OnFragmentTapListener.
 */
package ru.selrotor.viewer;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Root class for our viewer library wrappers (images, videos etc.)
 * 
 */
public abstract class ViewerRootFragment extends Fragment {

    public OnFragmentTapListener onTapListener;

    public void setOnTapListener(OnFragmentTapListener listener) {
	onTapListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	if (activity instanceof OnFragmentTapListener) {
	    onTapListener = (OnFragmentTapListener) activity;
	} else {
	    throw new ClassCastException("parent activity must implement " + OnFragmentTapListener.class.getSimpleName() + " interface");
	}
    }

}
