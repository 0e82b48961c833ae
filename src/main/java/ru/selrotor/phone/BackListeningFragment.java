package ru.selrotor.phone;

import android.support.v4.app.Fragment;

/**
 * A screen of SPPhone that is offered the back press before the activity.
 */
public abstract class BackListeningFragment extends Fragment {

	/**
	 * @return true when the fragment used the back press, false to leave it to the host.
	 */
	public abstract boolean onBackPressed();
}
