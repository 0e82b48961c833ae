/*
 * Lets a note get a new attachment or an edited one by starting another activity, then turning
 * that activity's result into SPAttach entries on the note. Static helpers start this activity for
 * result, passing an action code, the note's string form and, for edits, an attachment id.
 * onCreate rebuilds the note and calls execCommand once. execCommand starts the camera, gallery,
 * audio recorder, map or paint screen, using the action code as the request code. onActivityResult
 * hands that code and the returned Intent to FileLoader. FileLoader runs filesProcessing off the
 * UI thread, then saves the note and finishes.
 */
package ru.selrotor.note.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.audio.SPAudioRecorderVisual;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.camera.CameraActivity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.filebrowser.FileChecker;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.maps.SPMap2;
import ru.selrotor.paint.PaintActivity;
import ru.selrotor.settings.sound.SPSound;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.utils.DateTime;

/**
 * Активити обработки прикреплений к заметкам
 */
public class SPAttachManager extends SPRootActivity {
	
	/**
	 * Log tag, also used for the SPLog, Ant and EMP calls throughout the class.
	 */
	private static final String TAG = SPAttachManager.class.getSimpleName();

	private static boolean DEV = false;
	
	/**
	 * Handled in filesProcessing exactly like ACTION_PHOTO and ACTION_FILES.
	 */
	public static final int ACTION_PHOTO_FOR_TEST 	= 665;
	public static final int ACTION_FILES_FOR_TEST 	= 666;
	
	/**
	 * Each action code also serves as the request code, because onActivityResult passes
	 * requestCode to filesProcessing as the action. A new code must keep the two equal.
	 */
	public static final int ACTION_PHOTO 		= 10;
	public static final int ACTION_VIDEO 		= 11;
	public static final int ACTION_AUDIO_RECORD = 12;
	public static final int ACTION_GEO 			= 13;
	public static final int ACTION_FILES 		= 14;
	public static final int ACTION_PAINT 		= 15;
	
	/**
	 * Intent extra keys read by onCreate and execCommand. KEY_NOTE holds the note's toString()
	 * form, which SPNote.fromStringJson parses back.
	 */
	public static final String KEY_NOTE = "note";
	public static final String KEY_ATTACHENT_ID = "attachmentID";
	public static final String KEY_ACTION = "action";
	
	/**
	 * Id of the attachment being edited, or null when a new attachment is being added.
	 */
	private String attachmentID;
	
	/**
	 * Working copy of the note, rebuilt from the intent in onCreate. filesProcessing changes its
	 * attachment list and FileLoader saves it.
	 */
	private SPNote note;
	public static final String PHOTO_PATH = "photo_path";
	private static final String ACTIVITY_CREATE_FLAG = "has_created_before";
	
	/**
	 * Files the camera will write to. Kept in instance state so the list survives recreation of
	 * this activity while the camera is open.
	 */
	protected ArrayList<String> photoPaths 	= null;
	/**
	 * Timer handle from SPEventLogger.startTimer in execCommand, ended in onActivityResult. It is
	 * saved and restored with the screen name.
	 */
	protected Map<String, String> timeMap;
	/**
	 * True once execCommand has run for this request. Restoring it stops a recreated activity from
	 * launching the external screen a second time.
	 */
	private boolean hasCreatedBefore = false;
	
	protected String currentScreenName;
	
	private static final String SCREENNAME = "screenName";
	private static final String TIME_MAP = "timeMap";
	
	/**
	 * Сделать фотографию и сохранить во вложения с указанной заметки
	 */
	public static void addPhoto(Context ct, SPNote note) {
		// ct should be an Activity, since only then is the intent started. Any other context
		// starts nothing, though the event below is still logged.
		SPLog.d(TAG, "addPhoto for note " + note.id, false);
		
		// The note travels as a string and is rebuilt on the other side. Later changes to the
		// caller's object do not reach this activity.
		Intent intent = new Intent(ct, SPAttachManager.class);
		intent.putExtra(KEY_ACTION, ACTION_PHOTO);
		intent.putExtra(KEY_NOTE, note.toString());

		if(ct instanceof Activity)
			((Activity)ct).startActivityForResult(intent, ACTION_PHOTO);
		
		logEvent("new attachment", new String[][] { new String[] { "type", "photo from camera" } });
	}
	
	/**
	 * Добавить аудиозапись во вложения к заметке
	 */
	public static void addAudio(Context ct, SPNote note) {
		// Casts ct to Activity without a check, so any other context throws ClassCastException.
		// The same holds for the helpers below.
		SPLog.d(TAG, "addAudio for note " + note.id, false);
		
		Intent intent = new Intent(ct, SPAttachManager.class);
		intent.putExtra(KEY_ACTION, ACTION_AUDIO_RECORD);
		intent.putExtra(KEY_NOTE, note.toString());
		((Activity)ct).startActivityForResult(intent, ACTION_AUDIO_RECORD);
		
		logEvent("new attachment", new String[][] { new String[] { "type", "audio file" } });
	}

	/**
	 * Starts the same ACTION_AUDIO_RECORD flow as addAudio and differs only in the logged type.
	 */
	public static void addAudioRecord(Context ct, SPNote note) {
		SPLog.d(TAG, "addAudio for note " + note.id, false);
		
		Intent intent = new Intent(ct, SPAttachManager.class);
		intent.putExtra(KEY_ACTION, ACTION_AUDIO_RECORD);
		intent.putExtra(KEY_NOTE, note.toString());
		((Activity)ct).startActivityForResult(intent, ACTION_AUDIO_RECORD);
		
		logEvent("new attachment", new String[][] { new String[] { "type", "audio record" } });
	}
	
	/**
	 * Добавить файл во вложения с заметки note
	 */
	public static void addFile(Context ct, SPNote note) {
		SPLog.d(TAG, "addFiles for note " + note.id, false);
		
		Intent intent = new Intent(ct, SPAttachManager.class);
		intent.putExtra(KEY_ACTION, ACTION_FILES);
		intent.putExtra(KEY_NOTE, note.toString());
		((Activity)ct).startActivityForResult(intent, ACTION_FILES);
		
		logEvent("new attachment", new String[][] { new String[] { "type", "file from filesystem" } });
	}
	
	/**
	 * With no attachment id, execCommand opens the map without a source file and a new geo
	 * attachment is created.
	 */
	public static void addGeo(Context ct, SPNote note) {
		SPLog.d(TAG, "addGeo for note " + note.id, false);
		
		Intent intent = new Intent(ct, SPAttachManager.class);
		intent.putExtra(KEY_ACTION, ACTION_GEO);
		intent.putExtra(KEY_NOTE, note.toString());
		
		((Activity)ct).startActivityForResult(intent, ACTION_GEO);
		
		logEvent("new attachment", new String[][] { new String[] { "type", "geo" } });
	}
	
	/**
	 * Reopens an existing attachment in the editor for its type. The result later replaces that
	 * attachment, found again by its id.
	 */
	public static void editAttachment(Activity act, SPNote note, SPAttach attach) {
		// Fails at once with an explicit message instead of later inside the switch.
		if(act == null || note == null || attach == null)
			throw new NullPointerException("one of parameters is null");
		
		Intent intent = new Intent(act, SPAttachManager.class);
		Integer action = null;
		switch (attach.getAttachmentType()) {
		case AUDIO:
			new FileChecker.MimeType(attach.fileContentType);
			action = ACTION_AUDIO_RECORD;
			break;
		// VIDEO leaves action null, so no intent is started for it.
		case VIDEO:
			break;
		case GEO:
			action = ACTION_GEO;
			break;
		case IMAGE:
			action = ACTION_PAINT;
			break;

		// Any other attachment type returns without starting anything.
		default:
			return;
		}
		
		if(action != null) {
			intent.putExtra(KEY_ACTION, action);
			intent.putExtra(KEY_NOTE, note.toString());
			intent.putExtra(KEY_ATTACHENT_ID, attach.id);
			act.startActivityForResult(intent, action);
		}
	}
	
	/////// BEGIN LOGIC
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The auth check comes before any note parsing. An unauthorized user is sent to SPLaunch
        // and this activity closes.
        super.onCreate(savedInstanceState);
        
        if(!SPAuthManager.isAuth(this)) {
    		Intent entry_intent = new Intent(this, SPLaunch.class);
    		startActivity(entry_intent);
    		
    		finish();
    		return;
    	}

        EMP.i(TAG, DEV, "onCreate()");
        Ant.d(TAG, "onCreate");

        // Portrait with sensor flipping is the default. FileLoader narrows or widens this while it
        // works.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // On recreation, restores the camera paths, timer and screen name, plus the flag that
        // keeps the command from running again.
        if (savedInstanceState != null) {
        	hasCreatedBefore = savedInstanceState.getBoolean(ACTIVITY_CREATE_FLAG);
        	
        	photoPaths = savedInstanceState.getStringArrayList(PHOTO_PATH);
        	timeMap = (Map<String, String>) savedInstanceState.getSerializable(TIME_MAP);
        	currentScreenName = savedInstanceState.getString(SCREENNAME);
        }
        
        // Without extras neither the note nor the command is set up.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if(extras.containsKey(KEY_NOTE)) {
        		String noteXml = extras.getString(KEY_NOTE);
        		note = SPNote.fromStringJson(noteXml);
        	} else {
        		// Without a note extra, a new note is made and marked as not a draft. FileLoader
        		// therefore saves it through updateFromUI.
        		note = new SPNote(this);
        		note.isDraft = false;
        	}
        	
        	attachmentID = extras.containsKey(KEY_ATTACHENT_ID) ? extras.getString(KEY_ATTACHENT_ID) : null;

        	// Runs the external screen only on first creation. A recreated activity just waits for
        	// onActivityResult.
        	if(!hasCreatedBefore) {
        		hasCreatedBefore = true;
        		execCommand();
        	}
        }
    }

    /**
     * Reads the action from the intent, records the screen for analytics, and starts the matching
     * screen with the action as its request code.
     */
    @SuppressLint("InlinedApi")
	private void execCommand() {
        Bundle extras = getIntent().getExtras();
        int action = extras.getInt(KEY_ACTION);

        switch (action) {
		
        case ACTION_FILES:
           currentScreenName = "External gallery";
           
           SPEventLogger.logScreenShow(getApplicationContext(), currentScreenName);
           timeMap = SPEventLogger.startTimer("View", currentScreenName, null);
           
        	Intent intent;
			// From KitKat on, the gallery opens with ACTION_PICK on MediaStore images. Older
			// versions use ACTION_GET_CONTENT, and setType restricts both to images.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			 } else {
			    intent = new Intent(Intent.ACTION_GET_CONTENT);
			 }	
        	intent.setType("image/*");
        	// Multi-select exists from JELLY_BEAN_MR2 on. SPFileUtils.getPathsForFiles later reads
        	// however many items come back.
        	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
        		Ant.d(TAG, "intent with multiselect fired");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        	Ant.d(TAG, "start activity from intent " + intent + " " + intent.toString());
        	startActivityForResult(intent, ACTION_FILES, false);
        	break;
        	
        case ACTION_PHOTO:
            currentScreenName = "Camera";
            
            // photoPaths may already hold a restored list, so it is created only when absent.
            if (photoPaths == null) {
                photoPaths = new ArrayList<String>();
            }
            
            SPEventLogger.logScreenShow(getApplicationContext(), currentScreenName);
            timeMap = SPEventLogger.startTimer("View", currentScreenName, null);
            
			if (useDefaultCamera(this)) {
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Only ACTION_PHOTO produces a temp file. A null Uri, from missing storage or a
				// failed mkdirs, finishes the activity with nothing attached.
				Uri photoUri = getTempMediaFileUri(this, ACTION_PHOTO);
				SPLog.d(TAG, "New photoUri = " + photoPaths, false);

				if (photoUri != null) {
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(cameraIntent, ACTION_PHOTO, false);

					// The path is stored because the camera writes to EXTRA_OUTPUT.
					// filesProcessing builds the attachment from this list, not from the result
					// Intent.
					photoPaths.add(photoUri.getPath());
				} else
					finish();

			} else {
				Intent intent2 = new Intent(this, CameraActivity.class);
				startActivityForResult(intent2, ACTION_PHOTO);				
			}
			
			break;
		case ACTION_AUDIO_RECORD:
			currentScreenName = "Photo view";
	        timeMap = SPEventLogger.startTimer("View", currentScreenName, null);
	        
	        // Finds the attachment being edited. When attachmentID is null or matches nothing, the
	        // recorder gets an empty bundle and records from scratch.
	        SPAttach attach = null;
	        for(int i = 0; i < note.attachments.size(); i++) {
        		if(attachmentID != null && attachmentID.equals(note.attachments.get(i).id)) {
        			attach = note.attachments.get(i);
        			break;
        		}
        	}
	        
        	Intent onlyPlayintent = new Intent(this, SPAudioRecorderVisual.class);
    		
    		Bundle bundle = new Bundle();
    		
    		if(attach != null) {
    			// Gives the recorder the existing file and its saved annotations. filesProcessing
    			// later writes the returned annotations back into fileInfo.
    			bundle.putString("sourceFilePath", attach.getFilePath(this, 1));
    			if(attach.fileInfo!=null) bundle.putString("annotations", attach.fileInfo);
    		}
    		
    		onlyPlayintent.putExtras(bundle);
    		this.startActivityForResult(onlyPlayintent, ACTION_AUDIO_RECORD);
    		break;
        case ACTION_GEO:
            Ant.d(TAG, "geo_intent ");
            currentScreenName = "Geo edit";
	        timeMap = SPEventLogger.startTimer("View", currentScreenName, null);

        	Intent i = new Intent(this, SPMap2.class);
            
        	// Only an edit sends the stored geo file to the map as sourceFilePath. filesProcessing
        	// treats the result as an edit only if that key comes back.
        	if(attachmentID != null) {
        		SPAttach geoAtt = null;
	        	for(int j = 0; j < note.attachments.size(); j++) {
	        		if(attachmentID.equals(note.attachments.get(j).id)) {
	        			geoAtt = note.attachments.get(j);
	        			break;
	        		}
	        	}
	        	
	        	if(geoAtt!=null) i.putExtra("sourceFilePath", geoAtt.getFilePath(this, 1));
        	}
        	
        	startActivityForResult(i, ACTION_GEO);
			break;
			
		case ACTION_PAINT:
			currentScreenName = "Photo view";
	        timeMap = SPEventLogger.startTimer("View", currentScreenName, null);

	     	// Looks up the image by attachmentID. When none matches, no paint screen is opened.
	     	SPAttach paintAtt = null;
	      	for(int j = 0; j < note.attachments.size(); j++) {
        		if(attachmentID.equals(note.attachments.get(j).id)) {
        			paintAtt = note.attachments.get(j);
        			break;
        		}
        	}
        	
	      	if(paintAtt!=null) PaintActivity.openMe(this, paintAtt.getFilePath(this, 2), ACTION_PAINT);
			break;
		default:
			break;
		}
    }
    
	/**
	 * Ends the timer and screen for every result. On RESULT_OK, FileLoader does the work and
	 * finishes later, and its onPostExecute replaces the RESULT_OK set here with the real outcome.
	 * A cancel finishes at once.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SPEventLogger.endTimer(getApplicationContext(), timeMap);
        SPEventLogger.endScreen(getApplicationContext(), currentScreenName);
        
        if (resultCode == RESULT_OK) {
        	new FileLoader(this).execute(requestCode, data);
        	
        	setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
			
			finish();
		}
    }
	
	/**
	 * Called from FileLoader.doInBackground, so it runs off the UI thread and changes
	 * note.attachments there. It returns true only when at least one attachment was added.
	 */
	@SuppressLint("NewApi")
	private boolean filesProcessing(int action, Intent data) {
		SPLog.d(TAG, "filesProcessing. noteID = " + note.id, false);
		Ant.d(TAG, "filesProcessing");
		
		boolean hasFiles = false;
		List<SPAttach> files = null;
		
		switch (action) {
		case ACTION_PHOTO:
        case ACTION_PHOTO_FOR_TEST:
        	SPEventLogger.logEvent(this, "Note view", "Add photo", null, null);
			// Reads paths from the result's "path" extra only when the built-in CameraActivity was
			// used. Otherwise the paths stored before launching the camera are used.
			if (!useDefaultCamera(this))
				photoPaths = data.getStringArrayListExtra("path");
			
			files = createPhotoAttachments(this, note.id, photoPaths);
			
			break;
		case ACTION_FILES_FOR_TEST:
		case ACTION_FILES:
			SPEventLogger.logEvent(this, "Note view", "Add gallery", null, null);
			
	        // Turns the gallery result, single or multiple, into file paths. A file that cannot be
	        // opened is skipped by createFileAttachments.
	        List<String> paths = SPFileUtils.getPathsForFiles(this, data);

			files = createFileAttachments(this, note.id, paths);
			break;
		case ACTION_GEO:
			Bundle extras = data.getExtras();

			// A result without outputFilePath means nothing was saved, so the method returns false
			// and the note stays as it is.
			if(extras != null && extras.containsKey("outputFilePath")) {
				String sourcePath = null;
				
				if(extras.containsKey("sourceFilePath")) {
					sourcePath = extras.getString("sourceFilePath");
				}
				
				String outputPath = extras.getString("outputFilePath");
				String previewPath = extras.getString("snapshotPath");
				// Bundle.getDouble gives 0.0 for a missing key, so a result without coordinates
				// yields a point at 0, 0.
				Double latitude = extras.getDouble("latitude");
				Double longitude = extras.getDouble("longitude");
				LatLng point = new LatLng(latitude, longitude);
				
				SPAttach oldAtt = null;
				if(attachmentID != null && sourcePath != null) {
					// The old geo attachment is removed from the note only once its replacement
					// is built. If editGeoAttachment returns null, the old entry stays.
					for(int i = 0; i < note.attachments.size(); i++) {
						if(attachmentID.equals(note.attachments.get(i).id)) {
							oldAtt = note.attachments.get(i);
							
							break;
						}
					}
				}
				
				SPAttach attach = editGeoAttachment(SPAttachManager.this, oldAtt,
						note.id, outputPath, previewPath, point);
				if(attach != null) {
					if(oldAtt != null) note.attachments.remove(oldAtt);
					files = new ArrayList<SPAttach>();
					files.add(attach);
				}
			} else {
				return false;
			}
			
			break;
		case ACTION_AUDIO_RECORD:
			// The recorder reports its file in outputFilePath. A null path means no recording and
			// returns false.
			String audioFilePath = data.getStringExtra("outputFilePath");
			String annnots = data.getStringExtra("annotations");
			
			EMP.d(TAG, DEV, "audio record \npath:" + audioFilePath + "\nannotations: " + annnots);
			
			if(audioFilePath == null)
				return false;
							
			SPAttach oldAtt = null;
			// The old recording is removed only once its new version exists. Finding no match
			// means a brand-new attachment for audio.
			for(int i = 0; i < note.attachments.size(); i++) {
				if(note.attachments.get(i).id.equals(attachmentID)) {
					oldAtt = note.attachments.get(i);
					break;
				}
			}
			try {
				SPAttach sPAttachment;
				if(oldAtt != null && !new File(audioFilePath).exists()) {
					// No new take: the recording stays as it is, only its annotations change.
					sPAttachment = oldAtt;
					note.attachments.remove(oldAtt);
				} else if(oldAtt != null) {
					sPAttachment = SPAttach.createNewVersionOfAttachment(this, oldAtt, audioFilePath, null);
					note.attachments.remove(oldAtt);
				} else {
					sPAttachment = SPAttach.createNewAttachment(this, note.id, audioFilePath, null);
				}

				// Annotations are replaced in every branch, so a null from the recorder clears the
				// old fileInfo.
				sPAttachment.fileInfo = annnots;
				
		        files = new ArrayList<SPAttach>();
		        files.add(sPAttachment);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			break;
		case ACTION_PAINT:
			// The paint screen returns the edited image in filePath. A new version is built from
			// it to replace the original attachment.
			String path = data.getStringExtra("filePath");
			Ant.d("Paint", "got filePath " + path);
			
			SPAttach paintAtt = null;
			
			for(int i = 0; i < note.attachments.size(); i++) {
				if(note.attachments.get(i).id.equals(attachmentID)) {
					paintAtt = note.attachments.get(i);
					break;
				}
			}
			
			SPAttach newAtt = editPreviewWithPaintTool(this, paintAtt, path);
						
			if(newAtt != null) {
				note.attachments.remove(paintAtt);
				files = new ArrayList<SPAttach>();
		        files.add(newAtt);
			}
			break;
		default:
			SPLog.e(TAG, "Unsupported action = " + action, false);
			break;
		}
		
		// New or replacing attachments go at the end of the list. A draft note also gets the photo
		// string as its message.
		if (files != null && files.size() != 0) {
			note.attachments.addAll(files);
			
			if (note.isDraft) 
				note.message = getResources().getString(R.string.photo);
			
			hasFiles = true;
		} else {
			// With nothing attached, the camera paths are dropped so they cannot be reused later.
			photoPaths = null;
			
			if (hasFiles)
				SPSound.getInstance(this).play(this, 0);
		}
		
		return hasFiles;
    }
	
	/**
	 * Shows a modal progress dialog and locks orientation while filesProcessing runs, then saves
	 * the note and finishes. execute expects two arguments: the Integer request code, then the
	 * result Intent.
	 */
	private class FileLoader extends AsyncTask<Object, Integer, Boolean> {
		private ProgressDialog pg;
		private Context context; 
		
		public FileLoader(Context ct) {
			context = ct;
		}
		
		@Override
		protected void onPreExecute() {
			// Locks the current orientation, since a rotation during the task would recreate the
			// activity that owns the dialog and the note.
			fixOrientation();
			
			pg = new ProgressDialog(SPAttachManager.this);
			pg.setMessage(getResources().getString(R.string.gallery_progress_message));
			pg.setCancelable(false);
			pg.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			int action = (Integer)params[0];
			Intent data = (Intent)params[1];
			
			Ant.e(TAG, "done in background");
			
			// params[0] is unboxed from Integer. Passing anything else fails with
			// ClassCastException.
			return SPAttachManager.this.filesProcessing(action, data);
		}
		
		@Override
		protected void onPostExecute(Boolean hasFiles) {
			pg.dismiss();
			Ant.e(TAG, "postExecute");
			
			SPAttachManager.this.unfixOrientation();
			
			// Draft notes go to the main database. Other notes are updated through updateFromUI,
			// in both cases after the attachments have changed.
			setResult(hasFiles ? RESULT_OK : RESULT_CANCELED);
			
			if (note.isDraft)
				note.saveToMainDB(context);
			else
				note.updateFromUI(context);
			
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saveInstanseState) {
		Ant.d(TAG, "onSaveInstance");
		
		// Saves every field that onCreate restores. The note is not saved here because onCreate
		// parses it again from the intent.
		saveInstanseState.putStringArrayList(PHOTO_PATH, photoPaths);
		saveInstanseState.putBoolean(ACTIVITY_CREATE_FLAG, hasCreatedBefore);

    	saveInstanseState.putSerializable(TIME_MAP, (Serializable)timeMap);
    	saveInstanseState.putString(SCREENNAME, currentScreenName);


		super.onSaveInstanceState(saveInstanseState);
	}
	
	private static Uri getTempMediaFileUri(Context ct, int mediaType) {
		File file = getTempMediaFile(ct, mediaType);
		
		return file == null ? null : Uri.fromFile(file);
	}
	
	 /** Create a File for saving an image */
    private static File getTempMediaFile(Context ct, int mediaType){
    	// Uses the app's own external pictures folder. A null return, such as unmounted storage,
    	// means no file.
    	File mediaStorageDir = ct.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    	
        if (mediaStorageDir == null) {
            return null;
        }

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            SPLog.d(TAG, "failed to create directory " + mediaStorageDir, false);
            
            return null;
        }

        // The name is built from a timestamp to the second, so two captures within the same second
        // get the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", DateTime.getLocale()).format(new Date());
        File mediaFile = null;
        
        if (mediaType == ACTION_PHOTO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
			        + "IMG_" + timeStamp + ".jpg");
		}
        
        return mediaFile;
    }
    
	/**
	 * Pins the orientation the screen currently has, landscape or portrait, while still allowing
	 * the sensor to flip it within that orientation.
	 */
	public void fixOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
	/**
	 * Lets the sensor choose any orientation again once FileLoader is done.
	 */
	public void unfixOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
    
    /**
     * Decides where execCommand sends a photo request and whether filesProcessing takes paths from
     * the result Intent. Both depend on this value, so they stay consistent.
     */
    static boolean useDefaultCamera(Context ct) {
    	return true;
    }

	/**
	 * Builds one attachment per path, titled with the photo string and the current time. One
	 * IOException discards the whole list and returns null.
	 */
	private static List<SPAttach> createPhotoAttachments(Context context, String id, List<String> paths) {
		List<SPAttach> files = null;
		String path = null;
		
		try {
			files = new ArrayList<SPAttach>();
			
			for (int i = 0; i < paths.size(); i++) {
				path = paths.get(i);
				
				SPAttach sPAttachment = SPAttach.createNewAttachment(context, id, path, null);
				sPAttachment.title = context.getResources().getString(R.string.photo) + 
						new SimpleDateFormat(" dd.MM.yyyy HH:mm").format(new Date(System.currentTimeMillis()));
				
				files.add(sPAttachment);
			}
		} catch (IOException e) {
			SPLog.x(TAG, "Attach image exception: " + paths, e, false);
			files = null;
			Log.e(TAG, e.getLocalizedMessage());
		}					
		
        return files;
	}
	
	/**
	 * Skips only the file that throws FileNotFoundException. The result is never null but may be
	 * empty.
	 */
	private static List<SPAttach> createFileAttachments(Context context, String id, List<String> paths) {
		List<SPAttach> files = new ArrayList<SPAttach>();
		
		String path;
		
		for (int i = 0; i < paths.size(); i++) {
			path = paths.get(i);
			EMP.d(TAG, "path:" + paths.get(i));
			
			try {
				SPAttach sPAttachment;
				sPAttachment = SPAttach.createNewAttachment(context, id, path, null);
				files.add(sPAttachment);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        
		}
		
        return files;
	}
	
	private static List<SPAttach> createImageFileAttachments(Context context, String id, List<String> paths) {
		List<SPAttach> files = null;
		
		String path;
		
		for (int i = 0; i < paths.size(); i++) {
			path = paths.get(i);
			EMP.d(TAG, "path:" + paths.get(i));

			Ant.d(TAG, "before parse http: " + path);
			
			if (path.startsWith("http://") 
					|| path.startsWith("https://") 
					|| path.startsWith("content://com.google")) {
				try {
					path = SPFileUtils.loadFileByUrl(context, path);
				} catch (MalformedURLException e1) {
					Ant.e(TAG, "incorrect url");
					e1.printStackTrace();
				} catch (IOException e) {
					Ant.e(TAG, "IOException");
					e.printStackTrace();
					return null;
				}
			}
			
			try {
				Ant.d(TAG, "isImage = " + SPFileUtils.isImage(path));
				
				if(SPFileUtils.isImage(path)) {
					SPAttach sPAttachment = SPAttach.createNewAttachment(context, id, path, null);
					if(files == null) {
						files = new ArrayList<SPAttach>();
					}
					
					files.add(sPAttachment);
				}
			} catch (IOException e) {
				SPLog.x(TAG, "Attach file exception: " + path, e, false);
			}
		}							
		
        return files;
	}
	
	/**
	 * Versions the old attachment when there is one, otherwise creates a new one. The title rounds
	 * each coordinate to 4 places with HALF_UP, so 55.75583, 37.61729 gives GEO_55.7558_37.6173,
	 * and 10.5 prints as 10.5 because doubleValue drops the trailing zeros.
	 */
	private static SPAttach editGeoAttachment(Context context, SPAttach oldAtt, String id, String path, String backThumbPath, LatLng point) {
		SPAttach sPAttachment = null;
		try {
			if(oldAtt != null) {
				sPAttachment = SPAttach.createNewVersionOfAttachment(context, oldAtt, path, backThumbPath);
			} else {
				sPAttachment = SPAttach.createNewAttachment(context, id, path, backThumbPath);
			}
			
			sPAttachment.fileContentType = "application/json";
			sPAttachment.title = "GEO_" + new BigDecimal(point.latitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() + 
									"_" + new BigDecimal(point.longitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			
		} catch (IOException e) {
			SPLog.x(TAG, "Attach file exception: " + path + " " + backThumbPath, e, false);
			return null;
		}
		
		return sPAttachment;
	}
	
	/**
	 * Always creates a new version of oldAtt from the painted file. There is no path here that
	 * creates a new attachment.
	 */
	private static SPAttach editPreviewWithPaintTool(Context context, SPAttach oldAtt, String path) {
		SPAttach sPAttachment = null;
		
		try {
			// On IOException this returns null. filesProcessing then keeps the original
			// attachment.
			sPAttachment = SPAttach.createNewVersionOfAttachment(context, oldAtt, path, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
				
        return sPAttachment;
	}
	
	private static void logEvent(String eventName, String[][] args) {
	}
}
