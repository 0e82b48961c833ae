/*
 * Static shortcuts that cast an Android context, activity, application or fragment to
 * SPApplication and return its auth, preference, data or file managers, or fields of the auth
 * manager. Each cast throws ClassCastException if the application object isn't an SPApplication,
 * so these work only in a process whose application class is SPApplication. Nothing is cached:
 * each call reads the current field values.
 */
package ru.selrotor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;

import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.files.SPFileManager;

public abstract class SPHelper {

	/**
	 * Goes through getApplicationContext, so any context of the process reaches the same object.
	 */
	public static SPApplication getApp(Context ct){		
		return (SPApplication)ct.getApplicationContext();
	}
	
	public static SPApplication getApp(Activity activity){
		return (SPApplication)activity.getApplication();
	}
	
	public static SPApplication getApp(Application application) {
		return (SPApplication)application;
	}
	
	/**
	 * getActivity returns null once the fragment is detached, so call this only while the fragment
	 * is attached.
	 */
	public static SPApplication getApp(Fragment fragment){
		return (SPApplication)fragment.getActivity().getApplication();
	}
	
	/**
	 * Reads the auth manager's field live, so the value reflects its current state rather than a
	 * copy taken earlier.
	 */
	public static String getUserID(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mUserID;
	}
	
	public static SPAuthManager getUser(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr;
	}
	
	public static SPSharedPreferences getPrefs(Context ct){
		return ((SPApplication)ct.getApplicationContext()).prefs;
	}
	
	public static int[] getAlg(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.alg;
	}
	
	public static String getSK(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mSecretKey;
	}
	
	public static String getApiAddr(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mApiIP;
	}
	
	public static String getFNAddr(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mFileIP;
	}
	
	public static String getEmail(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mEmail;
	}

	public static String getPassHash(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mPassHash;
	}
	
	public static String getPassHash(Fragment fragment){
		return ((SPApplication)fragment.getActivity().getApplicationContext()).authMgr.mPassHash;
	}
	
	public static String getLastQTS(Context ct){
		return ((SPApplication)ct.getApplicationContext()).authMgr.mLastQTS;
	}
	
	public static SPDM getData(Context ct){
		return ((SPApplication)ct.getApplicationContext()).dataMgr;
	}
	
	public static SPFileManager getFiles(Context ct){
		return ((SPApplication)ct.getApplicationContext()).fileMgr;
	}
	
	
}
