package ru.selrotor.analytics;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

/**
 * A screen whose time in front of the user is a Flurry session.
 */
public class SPTrackingActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		// Paired with onStart, so every session started there is ended here.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
