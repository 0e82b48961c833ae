/*
 * An activity base that inherits the app-wide foreground tracking and PIN check, and adds a
 * per-instance isNeedCheckAuth flag that is set from outside and only logged in onCreate.
 */
package ru.selrotor.application;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

@SuppressLint("Registered")
public class SPRootActivity extends SPForegroundCheckActivity2_old {
	
	public static final String TAG = SPRootActivity.class.getSimpleName();
	
	private boolean isNeedCheckAuth = true;
	
	@SuppressLint("NewApi") 
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus && Build.VERSION.SDK_INT > 15){
			getWindow().setBackgroundDrawable(null);
		}
		    
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "isNeedCheckAuth: " + isNeedCheckAuth);
	}


	public void setNeedCheckAuth(boolean value) {
		this.isNeedCheckAuth=value;
		
	}
}
