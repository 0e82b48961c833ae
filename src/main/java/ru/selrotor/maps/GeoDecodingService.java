/*
 * Fills in missing street addresses for a note's creation and modification points by reverse
 * geocoding them with Russian-language results. requestDecodeForNoteID queues an intent carrying
 * the note ID; onHandleIntent, which IntentService runs on its worker thread one intent at a time,
 * checks the network and the sync permission, loads the note and decodes each point whose info is
 * empty through getInfoIfNeed. It then reloads the note and saves only points that were decoded in
 * this run and still differ from the stored ones.
 */
package ru.selrotor.maps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

import params.EMP;

import ru.selrotor.application.SPApplication;
import ru.selrotor.entity.SPGeo;
import ru.selrotor.entity.SPGeoInfo;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.google.api.GoogleGeoDecode;
import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.models.Result;

public class GeoDecodingService extends IntentService{

	private static final String LOG_TAG = GeoDecodingService.class.getSimpleName();
	
	private static final boolean DEV = false;
	
	/**
	 * Created on the first intent that passes the connectivity and sync checks, then reused for
	 * later intents.
	 */
	private GoogleGeoDecode googleGeoDecode;
	
	public static void requestDecodeForNoteID(Context context, String noteID){
		Intent intent = new Intent(context, GeoDecodingService.class);
		// The extra key must match the "ID" key that onHandleIntent reads.
		intent.putExtra("ID", noteID);
		context.startService(intent);
	}
	
	
	public GeoDecodingService() {
		super("GeoDecodingService");
	}

	private void initGeoDecoder(){
		if(googleGeoDecode == null){
			googleGeoDecode = new GoogleGeoDecode();
			googleGeoDecode.setLanguage("ru");
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean connectionExist = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		
		boolean syncAllowed = SPApplication.getApp(this).syncAllowNotifier.refSyncAllowState.get();

		// Without a network or with sync disallowed the intent is only logged and dropped; nothing
		// here retries it.
		if(connectionExist && syncAllowed){
			initGeoDecoder();
			
			Bundle bundle = intent.getExtras();
			if(bundle != null && bundle.containsKey("ID")){
				
				String noteID = bundle.getString("ID");
				EMP.d(LOG_TAG, "get geo info for: "+noteID);
				
				SPNote note = SPNote.loadByNoteID(this, noteID);
				if(note == null){
					EMP.e(LOG_TAG, "no note in db");
				}else{
					SPGeo create = note.create.geo.clone();
					SPGeo modify = note.modify.geo.clone();
					{
						boolean create_upd = false;
						boolean modify_upd = false;
						
						if(create.isEmpty() && modify.isEmpty()){
							EMP.d(LOG_TAG, DEV, "no geo info for decode");
						}else{
							// Work is skipped only when both points are set and both already carry
							// info; otherwise each point with empty info is decoded on its own.
							if(!create.isEmpty() && !create.inf.isEmpty() && !modify.isEmpty() && !modify.inf.isEmpty()){
								EMP.d(LOG_TAG, "create:"+create.toString());
								EMP.d(LOG_TAG, "modify:"+modify.toString());
								EMP.d(LOG_TAG, DEV, "already decoded");
							}else{
								if(create.inf.isEmpty()){
									create_upd = getInfoIfNeed(create);
								}
								if(modify.inf.isEmpty()){
									modify_upd = getInfoIfNeed(modify);
								}
								
								// Saving is considered only after at least one decode succeeded.
								if(create_upd || modify_upd){
									// reload to check the note was not deleted or changed meanwhile
									SPNote _note = SPNote.loadByNoteID(this, noteID);
									// A note that can no longer be loaded, or whose status is 100,
									// is left unsaved.
									if(_note != null && _note.status != 100){
										// Saves only when a decoded point differs from the freshly
										// loaded one, and marks the note unsynced before updating
										// it.
										if((!create.inf.isEmpty() && !_note.create.geo.equals(create)) || (!modify.inf.isEmpty() && !_note.modify.geo.equals(modify))){
											
											EMP.d(LOG_TAG, "saving()");
											// Only points decoded in this run replace those of the
											// reloaded note, so its other point keeps what the
											// reload returned.
											if(create_upd) _note.create.geo = create;
											if(modify_upd) _note.modify.geo = modify;
											_note.sync = false;
											_note.update(this);
										}
									}
								}
							}
						}
					}
				}
			}else{
				EMP.e(LOG_TAG, "no info about note");
			}
		}else{
			EMP.e(LOG_TAG, "no connection");
		}
	}
	
	
	/**
	 * Returns true only when the geocoder answers OK, after storing the address in geo.inf; a null
	 * result, zero results, any other status or a network exception leaves geo unchanged and
	 * returns false.
	 */
	private boolean getInfoIfNeed(SPGeo geo){
		boolean is = false;
		try {
			DecodeResult result = googleGeoDecode.decode(geo.getLatitude(), geo.getLongitude());
			if(result != null && result.getStatusCode() == Result.StatusCode.OK){
				
				// An OK answer is taken to carry at least one detail, and only the first is kept.
				DecodeDetails details = (DecodeDetails) result.getDetails().get(0);
				
				GeoAttachment.DecodeInfo di = new GeoAttachment.DecodeInfo(details);
				geo.inf = new SPGeoInfo(di);
				
				EMP.d(LOG_TAG, "got: "+geo.inf.toString());
				is = true;
			}else if(result != null && result.getStatusCode() == Result.StatusCode.ZeroResults){
				EMP.d(LOG_TAG, "zero result");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			EMP.e(LOG_TAG, e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			EMP.e(LOG_TAG, e.getLocalizedMessage());
		}
		
		return is;
	}
}
