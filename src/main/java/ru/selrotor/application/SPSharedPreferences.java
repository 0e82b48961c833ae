/*
 * Wraps the app's default SharedPreferences with a setter and a getter per key. Each setter opens
 * an editor, writes one value and commits it synchronously. Getters supply fixed defaults for a
 * missing key: null for stored strings such as the email, run IDs, key and addresses; true for
 * first run, first sync, save-pass and closed; false for crash and voted; 0 for the time delta;
 * and 1 for the launch count. The activity base stores its PIN in the same default file under its
 * own key.
 */
package ru.selrotor.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SPSharedPreferences {
	public static final String TAG = SPSharedPreferences.class.getSimpleName();
	/**
	 * Bound to the default preferences of the given context, so every instance reads and writes
	 * the same file.
	 */
	private SharedPreferences sharPref;
	
	/**
	 * These strings are the stored key names; renaming one leaves values already saved under the
	 * old name unreachable.
	 */
	public final static String USER_EMAIL = "userEmail";
	public final static String USER_PASS_HASH = "userPassHash";
	public final static String USER_SAVE_PASS = "userSavePass";
	
	public static final String NEW_RUN_ID = "newRunID";
	public static final String RUN_ID = "runID";
	public static final String IS_CRASH = "isCrash";
	public static final String DELTA_TS = "deltaTS";
	public static final String NOTIFFICATION_SOUND = "notificationSound";
	
	public static final String USER_ID = "userID";	
	public static final String IS_FIRST_SYNC = "isFirstSync";
	
	public final static String SECRET_KEY = "secret_key";
	public final static String SIGN_ALG = "sign_alg";
	
	public final static String API_ADDR = "api_addr";
	public final static String FN_ADDR = "fn_addr";
	
	public static final String IS_CLOSED = "isClosed";
	
	public static final String IS_FIRST_RUN = "isFirstRun";   
    
    public static final String LAUNCHES_COUNT = "launches_count";
    public static final String HAS_VOTED = "has_voted";
	
	public SPSharedPreferences(Context ct){
		sharPref = PreferenceManager.getDefaultSharedPreferences(ct);
	}
	public void setUserEmail(String email) {
		Log.d(TAG, "setUserEmail("+email+")");
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(USER_EMAIL, email);
		editor.commit();
	}
	public void setUserPassHash(String passHash) {
		Log.d(TAG, "setUserPassHash()");
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(USER_PASS_HASH, passHash);
		editor.commit();
	}
	
	public void setUserSavePass(boolean userSavePass){
		Log.d(TAG, "setUserSavePass("+userSavePass+")");
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putBoolean(USER_SAVE_PASS, userSavePass);
		editor.commit();
	}
	
	public void setRunID(String runID){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(RUN_ID, runID);
		editor.commit();
	}
	
	public void setNewRunID(String runID){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(NEW_RUN_ID, runID);
		editor.commit();
	}
	
	public void setCrash(boolean crash){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putBoolean(IS_CRASH, crash);
		editor.commit();
	}
	
	public void setSound(String sound){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(NOTIFFICATION_SOUND, sound);
		editor.commit();
	}
	
	
	public boolean isFirstRun(){
		// A missing key counts as a first run, so a fresh install reports true until
		// setFirstRun(false) is stored.
		boolean result = sharPref.getBoolean(IS_FIRST_RUN, true);		
		return result;
	}
	
	public void setDeltaTS(long time){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putLong(DELTA_TS, time);
		editor.commit();
	}

	public String getUserEmail(){
		return sharPref.getString(USER_EMAIL, null);
	}
	
	public String getUserPassHash(){
		String s = sharPref.getString(USER_PASS_HASH, null);

		return s;
	}
	
	public boolean isUserSavePass(){
		// Defaults to true, so saving the password is on unless it has been turned off.
		return sharPref.getBoolean(USER_SAVE_PASS, true);
	}
	
	public String getRunID(){
		return sharPref.getString(RUN_ID, null);
	}
	
	public String getNewRunID(){
		return sharPref.getString(NEW_RUN_ID, null);		
	}
	
	public boolean wasCrash(){
		return sharPref.getBoolean(IS_CRASH, false);
	}
	
	public long getDeltaTS(){
		// Returns 0 until a delta is stored.
		return sharPref.getLong(DELTA_TS, 0);
	}
	
	public String getSound(){
		// Falls back to a fixed sound path when none has been chosen.
		return sharPref.getString(NOTIFFICATION_SOUND, "alarm/alarm_11.wav");
	}
	
	
	
	
	public void setUserID(String userID) {
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(USER_ID, userID);
		editor.commit();
	}
	public String getUserID(){
		String s = sharPref.getString(USER_ID, null);
		
		return s;
	}
	
	public void setFirstSync(boolean firstSync){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putBoolean(IS_FIRST_SYNC, firstSync);
		editor.commit();
	}


	/**
	 * Reads the key that setFirstSync writes, so it returns true until a sync has been recorded.
	 */
	public boolean isFirstSyns() {
		return sharPref.getBoolean(IS_FIRST_SYNC, true);
	}	
	
	public void setSK(String sk) {
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(SECRET_KEY, sk);
		editor.commit();
	}
	
	public void setSignAlg(String alg){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(SIGN_ALG, alg);
		editor.commit();
	}
	
	public String getSK() {
		return sharPref.getString(SECRET_KEY, null);
	}
	
	public String getSignAlg(){
		return sharPref.getString(SIGN_ALG, null);
	}
	
	public void setApiAddr(String apiAddr){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(API_ADDR, apiAddr);
		editor.commit();
	}
	
	public String getApiAddr(){
		return sharPref.getString(API_ADDR, null);
	}
	
	public void setFNAddr(String fileAddr){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putString(FN_ADDR, fileAddr);
		editor.commit();
	}
	
	public String getFNAddr(){
		return sharPref.getString(FN_ADDR, null);
	}
	
	public void setIsClosed(boolean isClosed){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putBoolean(IS_CLOSED, isClosed);
		editor.commit();
	}
	
	
	public boolean isClosed(){
		// A missing key reads as closed.
		return sharPref.getBoolean(IS_CLOSED, true);
	}
	
	
	public void setFirstRun(boolean firstRun){
		SharedPreferences.Editor editor = sharPref.edit();
		editor.putBoolean(IS_FIRST_RUN, firstRun);
		editor.commit();
	}
	
	 public void setLaunchesCount(int count) {
	        SharedPreferences.Editor editor = sharPref.edit();
	        editor.putInt(LAUNCHES_COUNT, count);
	        editor.commit();
	    }
	 
	 public void setHasVoted(boolean value) {
	        SharedPreferences.Editor editor = sharPref.edit();
	        editor.putBoolean(HAS_VOTED, value);
	        editor.commit();
	    }
	 
	 public int getLaunchesCount() {
	        // Returns 1, not 0, when the count has never been stored.
	        return sharPref.getInt(LAUNCHES_COUNT, 1);
	    }

	    public boolean hasVoted() {
	        // Returns false until setHasVoted stores otherwise.
	        return sharPref.getBoolean(HAS_VOTED, false);
	    }
}
