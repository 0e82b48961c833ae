package ru.selrotor.maps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import ru.bossnote.R;
import ru.selrotor.settings.Settings;

public class GeoUtils {

	/**
	 * When check_for_Settings is true, respects the user's "don't ask" choice and offers the
	 * option to set it.
	 */
	public static void checkGPSServices(final Context context, boolean check_for_Settings){
		if(check_for_Settings){
			Settings s = Settings.load(context);
			if(!s.check_GPS_state)return;
		}
		
		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		if(lm==null){
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// Each provider check is wrapped on its own so a failure on one still lets the other be
		// checked.
		try{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){}
		try{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){}
		
		// The dialog appears only when both the GPS and the network provider are off.
		if(!gps_enabled && !network_enabled){
			// notify user
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setMessage(R.string.geo_disabled);
			dialogBuilder.setPositiveButton(R.string.settings_asstr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent myIntent = new Intent( "android.settings.LOCATION_SOURCE_SETTINGS" );
					context.startActivity(myIntent);
				}
			});
			if(check_for_Settings){
				dialogBuilder.setNeutralButton(R.string.geo_dont_ask, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings s = Settings.load(context);
						s.check_GPS_state = false;
						s.save(context);
					}
				});
			}
			dialogBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				}
			});
			dialogBuilder.show();
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @param location  The new Location that you want to evaluate
	 */
	@SuppressLint("NewApi")
	public static boolean isBetterLocation(Location currentBestLocation, Location location) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }
	    
	    // Check whether the new location fix is newer or older
	    boolean isNewer = location.getTime() > currentBestLocation.getTime();
	    
	    // Check whether the new location fix is more or less accurate
	    boolean isMoreAccurate = location.getAccuracy() < currentBestLocation.getAccuracy();
	    
	    boolean longTimePassed = false;
	    
	    // The age check is only needed for an older but more accurate fix.
	    if(!isNewer && isMoreAccurate){
	    	long timedif = 0;
	    	
	    	// Elapsed realtime nanos exist only from API 17; before that wall-clock times are
	    	// compared, which can jump when the clock is changed.
	    	if(Build.VERSION.SDK_INT<17){
	    		timedif = (location.getTime() - currentBestLocation.getTime());
	    	}else{
	    		timedif = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos());
	    	}
	    	
	    	// timedif is zero or negative here; e.g. 30 s older gives -30000 > -60000, so
	    	// accepted, while 90 s older is rejected.
	    	boolean isFromPast = timedif > -TimeUnit.MINUTES.toMillis(1);
	    	longTimePassed = isFromPast;
	    }
	    
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate && isNewer) {
	        return true;
	    } else if (isMoreAccurate && !isNewer) {
	        // More accurate but older: accepted only if at most a minute older
	    	return longTimePassed;
	    }
	    
	    // Any fix that is not more accurate is rejected, even if newer.
	    return false;
	}
}
