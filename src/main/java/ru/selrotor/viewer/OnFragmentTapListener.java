package ru.selrotor.viewer;

/**
 * This interface must be implemented by activities that contain this fragment to allow an interaction
 * in this fragment to be communicated to the activity.
 */
public interface OnFragmentTapListener {
	/**
	 * Called on every map click.
	 */
	public void onTap();
}
