/*
 * Lets the user pick a place on a Google map for a note, shows its reverse-geocoded address, and
 * saves it as a JSON attachment plus a JPEG snapshot of the map. The activity either edits an
 * existing attachment, found by id in the note and loaded asynchronously through GeoAttachment, or
 * creates a new empty one; with no stored point it waits for a one-shot location fix. Map clicks
 * and location fixes both go through setMarker, which replaces geoAttach with a fresh
 * GeoAttachment at the point, and decode then fills the address labels and the attachment's decode
 * info. Saving reads the camera, visible region and map type on the UI thread, takes a snapshot,
 * and hands it to the Saver task, which writes the files, updates the note and finishes the
 * activity.
 */
package ru.selrotor.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.google.api.GoogleGeoDecode;
import ru.selrotor.google.api.GooglePlaces;
import ru.selrotor.google.api.SupportedLanguages;
import ru.selrotor.google.api.models.AddressComponent;
import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.models.Place;
import ru.selrotor.google.api.models.Result.StatusCode;

public class SPMap extends SPRootActivity implements GoogleMap.OnMapClickListener, View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GeoAttachment.OnLoadCompleteListener, com.google.android.gms.location.LocationListener {
	private final static String LOG_TAG = SPMap.class.getSimpleName();

	public SupportMapFragment	fragment;
	private GoogleMap	map;
	private TextView	addressText;
	private TextView	cityText;
	private CameraPosition	cp;
	private SPAttach	attachment;
	private GeoAttachment	geoAttach;
	private ProgressBar	infoProgress;
	private GooglePlaces	googlePlaces;
	private View	loadingPlaces;
	private ArrayList<Place>	places;
	private GoogleGeoDecode	googleGeoDecode;
	ProgressDialog dialog;
	private Map<String, String> timeMap;
	private LocationManager locationManager;
	private Location	currentLocation;
	private LocationClient locationClient;
	private SPNote	note;

	MarkerOptions	markerOptions;
	Marker marker;

	Saver saver;
	private VisibleRegion vr;
	private int mapType;
	
	/**
	 * Starts the map screen for a note. The noteID extra is always set, and attachID only when
	 * editing an existing attachment; onCreate uses its presence to choose between editing and
	 * creating.
	 */
	public static void openMe(Activity activity, SPNote note, String attachID) {
		Intent intent = new Intent(activity, SPMap.class);
		intent.putExtra("noteID", note.id);
		if (attachID != null) {
			intent.putExtra("attachID", attachID);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * Puts the same extras as openMe but returns the intent, so the caller can start it itself,
	 * for example for a result.
	 */
	public static Intent getActivityIntent(Activity activity, String noteID, String attachID) {
		Intent intent = new Intent(activity, SPMap.class);
		intent.putExtra("noteID", noteID);
		if (attachID != null) {
			intent.putExtra("attachID", attachID);
		}
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationClient = new LocationClient(this, this, this);
		currentLocation = new Location(LocationManager.PASSIVE_PROVIDER);
		// getExtras() must be non-null here, so the activity works only when started with at least
		// the noteID extra.
		note = SPNote.loadByNoteID(this, getIntent().getExtras().getString("noteID"));

		if (getIntent().getExtras().containsKey("attachID")) {
			String attachID = getIntent().getExtras().getString("attachID");
			// Linear search by id; attachment stays null if no attachment in the note matches.
			for (SPAttach a:note.attachments) {
				if (attachID.equals(a.id)) {
					attachment = a;
					break;
				}
			}
			// nothing is loaded when the note has no such attachment
			if (attachment != null) {
				// Loads asynchronously with this activity as the listener, so onLoadComplete or
				// onError arrives later, possibly from another thread.
				geoAttach = GeoAttachment.get(attachment, this, SPMap.this);

				dialog = new ProgressDialog(this);
				// Cancelling the progress dialog closes the whole screen rather than leaving an
				// empty map.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						SPMap.this.finish();
					}
				});
				EMP.d(LOG_TAG, "open geo attachment "+((geoAttach!=null)?geoAttach.toString():" = null"));
			}
		}
		else {
			// A new attachment starts at version 0; Saver increments both versions before writing,
			// so the first save stores version 1.
			attachment = new SPAttach(this, note.id);
			attachment.fileContentType = "application/json";
			attachment.fileVer = 0;
			attachment.prevVer = 0;
		}

		googleGeoDecode = new GoogleGeoDecode();
		googleGeoDecode
				.setLanguage(SupportedLanguages.getCurrentLocale());
		googlePlaces = new GooglePlaces("YOUR_GOOGLE_PLACES_API_KEY");
		googleGeoDecode
		.setLanguage(SupportedLanguages.getCurrentLocale());
		googlePlaces.setLanguage(SupportedLanguages.getCurrentLocale());
		
		setContentView(R.layout.sp_editor_attachment_geo);

		// After a configuration change the fragment manager may already hold the map fragment, so
		// a new one is created and added only when none is found.
		FragmentManager fm = getSupportFragmentManager();
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (fragment == null) {

			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, fragment).commit();
		}

		findViews();

		findViewById(R.id.map_save).setOnClickListener(this);

		// Both checks may show dialogs but do not stop onCreate; the map still opens offline.
		GeoUtils.checkGPSServices(this, false);
		checkWirellesServices();

		
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Coarse, free providers are preferred; getBestProvider with true returns only providers
		// that are currently enabled.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

		String provider = locationManager.getBestProvider(criteria, true);
		EMP.d(LOG_TAG, "provider: "+provider);
	    // The passive provider only delivers fixes requested by other apps, so it is treated like
	    // no provider. A null looper makes the single update arrive on this thread's looper, the
	    // main thread here.
	    if (provider != null && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
	    	locationManager.requestSingleUpdate(provider, this, null);
	    	Toast.makeText(this, "Поиск текущего положения. "+provider, Toast.LENGTH_LONG).show();
		} else {
	    	Toast.makeText(this, "No provider", Toast.LENGTH_SHORT).show();
		}
	}

	protected void onStart() {
		super.onStart();
		// Connecting the Play services location client here is paired with the disconnect in
		// onStop.
		locationClient.connect();
	};
	
	protected void onStop() {
		// Both location sources are released so no fix reaches the activity while it is stopped.
		locationManager.removeUpdates(SPMap.this);
		locationClient.removeLocationUpdates(this);
		locationClient.unregisterConnectionCallbacks(this);
		locationClient.disconnect();
		super.onStop();
		
	}
	/**
	 * Only warns: the settings button leaves this activity running underneath, while the exit
	 * button finishes it.
	 */
	private void checkWirellesServices() { // проверка сетей передачи данных
		if (!isOnline()) { //подключение к интернету отсутствует
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Нет подключения к интернету");
			dialog.setPositiveButton("Открыть настройки",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent myIntent = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
							startActivity(myIntent);
						}
					}
					);
			dialog.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					SPMap.this.finish();
				}
			}
			);
			dialog.show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void findViews() {
		addressText = (TextView) findViewById(R.id.map_info_street);
		cityText = (TextView) findViewById(R.id.map_info_city);
		infoProgress = (ProgressBar) findViewById(R.id.map_info_progress);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called by GeoAttachment when loading ends; the work moves to the UI thread because the map
	 * and dialog must be touched there. Clearing map forces updateMap to run its setup again, so
	 * the loaded point, map type and region are drawn.
	 */
	public void onLoadComplete(final GeoAttachment geoAttachment) {
		runOnUiThread(new Runnable() {
			public void run() {
				geoAttach = geoAttachment;
				if (dialog != null) dialog.dismiss();
				map = null;
				updateMap();
			}
		});
	}

	/**
	 * May be called off the UI thread, hence runOnUiThread for the toast.
	 */
	public void onError() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SPMap.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		SPEventLogger.logScreenShow(getApplicationContext(), "Geo edit");
		// The timer started here is ended in onPause, so each resume is timed separately.
		timeMap = SPEventLogger.startTimer("View", "Geo edit", null);
		updateMap();
	}

	private void updateMap() {
		// The map is set up only once; later calls from onResume do nothing while map is set.
		// onLoadComplete clears map first so the loaded attachment is drawn.
		if (map == null) {
			map = fragment.getMap();
			map.setMyLocationEnabled(false);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setOnMapClickListener(this);
			
			LatLng cur = null;

			// A loaded or already chosen geoAttach wins; otherwise the last fix is used, where 0.0
			// in either coordinate counts as no fix, since currentLocation starts as an empty
			// Location. With no point at all only the progress bar is shown until a fix or click
			// arrives.
			if ((geoAttach==null)&&(currentLocation.getLatitude()!=0.d)&&(currentLocation.getLongitude()!=0.d)) {
				cur = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				geoAttach = new GeoAttachment(cur);
			}
			else {
				cur = (geoAttach==null)?null:geoAttach.latlng;
			}

			if (cur!=null) {
				// setMarker replaces geoAttach with a bare GeoAttachment, so the loaded one is
				// kept aside and restored to keep its map type, visible region and decode data.
				GeoAttachment shown = geoAttach;
				setMarker(cur);
				geoAttach = shown;
				map.setMapType(geoAttach.mapType);
				// A saved visible region restores the stored framing with zero padding; without
				// one the camera centres on the point at zoom 16. Either way the camera then
				// animates to zoom 16 over 2000 ms.
				if (geoAttach.vr != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(geoAttach.vr.latLngBounds, 0));					
				}
				else {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur, 16.0f));
				}
				map.animateCamera(CameraUpdateFactory.zoomTo(16.f), 2000, null);
				decode(cur);
			}
			else {
				infoProgress.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Saving needs both an attachment, which is null when the requested id was not found, and
		// a chosen point.
		case R.id.map_save: {
				if (attachment == null) {
					Toast.makeText(this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
					return;
				}
				if (geoAttach == null) {
					Toast.makeText(this, "Не выбрано ни одного места", Toast.LENGTH_LONG).show();
					return;
				}
				save();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void decode(LatLng latLng) {
		decode(latLng.latitude, latLng.longitude);
	}

	/**
	 * Reverse geocoding needs the network, so offline it only shows a toast and the labels keep
	 * their old text.
	 */
	private void decode(double lat, double lng) {
		if (isOnline())
			new GeoDecode().execute(lat, lng);
		else
			Toast.makeText(this, "Отсутствует подключение к интернету", Toast.LENGTH_LONG)
			.show();
	}

	/**
	 * Each call drops the previous geoAttach and its decode info. Only the first call creates the
	 * marker, zooms to 16 and starts a decode; later calls just move the marker. The final pan
	 * keeps the point centred.
	 */
	private void setMarker(LatLng latLng) {
		geoAttach = new GeoAttachment(latLng);
		if (marker == null) {
			markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			marker = map.addMarker(markerOptions);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.f));
			map.animateCamera(CameraUpdateFactory.zoomTo(16.f), 2000, null);
			decode(latLng);
		}
		else {
			marker.setPosition(latLng);
		}
		map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	/**
	 * A tap moves the selection to the tapped point and requests its address.
	 */
	public void onMapClick(LatLng latLng) {
		EMP.e("SPMap", "onMapClick");
		if (geoAttach!=null) {
			geoAttach.place  = null;
		}
		setMarker(latLng);
		decode(latLng);
	}
	
	/**
	 * Reverse-geocodes one point off the UI thread; params are latitude then longitude, in the
	 * order decode passes them.
	 */
	private class GeoDecode extends AsyncTask<Double, Void, DecodeResult> {
		@Override
		protected void onPreExecute() {
			addressText.setVisibility(View.GONE);
			cityText.setVisibility(View.GONE);
			infoProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		@Override
		protected DecodeResult doInBackground(Double... params) {
			try {
				return googleGeoDecode.decodeLocation(params[0], params[1]);
			} catch (ClientProtocolException e) {
				EMP.e("SPMap", e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				EMP.e("SPMap", e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(DecodeResult result) {
			// Only the first result of the list is used.
			if ((result != null)
					&& (result.getStatusCode() == StatusCode.OK)) {
				ArrayList<DecodeDetails> details = result.getDetails();
				DecodeDetails dd = details.get(0);
				try {
					// The labels assume at least five address components in a fixed order: short
					// name of index 1 plus long name of index 0 for the street line, indices 3 and
					// 4 for the city line. With, say, three components get(3) throws, and the
					// catch falls back to the single formatted address with the city line left
					// hidden.
					ArrayList<AddressComponent> acs = dd
							.getAddresComponent();
					addressText.setText(acs.get(1).getShortName() + " "
							+ acs.get(0).getLongName());
					cityText.setText(acs.get(3).getShortName() + ", "
							+ acs.get(4).getShortName());
					infoProgress.setVisibility(View.GONE);
					addressText.setVisibility(View.VISIBLE);
					cityText.setVisibility(View.VISIBLE);
				} catch (Exception e2) {
					addressText.setText(dd.getFormattedAddress());
					infoProgress.setVisibility(View.GONE);
					addressText.setVisibility(View.VISIBLE);
				}
				// The stored details later become the attachment title in Saver.
				geoAttach.setDecodeInfo(dd);
			} else if ((result != null)
					&& (result.getStatusCode() == StatusCode.ZeroResults)) {
				addressText.setText("(" + marker.getPosition().latitude
						+ ", " + marker.getPosition().longitude + ")");
				infoProgress.setVisibility(View.GONE);
				addressText.setVisibility(View.VISIBLE);
			} else {
				// Any other outcome, including a null result, clears the decode info so an earlier
				// address is not saved as the title.
				infoProgress.setVisibility(View.GONE);
				geoAttach.setDecodeInfo(null);
			}
			super.onPostExecute(result);
		}
	}	
	
	/**
	 * A network that is still connecting also counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private void save() {
		// Recentres the camera on the chosen point while keeping zoom, tilt and bearing, so the
		// stored camera, visible region and snapshot all centre on the marker. These map reads
		// happen here on the UI thread because Saver uses them from the background.
		cp = map.getCameraPosition();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(geoAttach.latlng, cp.zoom, cp.tilt, cp.bearing)));
		cp = map.getCameraPosition();
		vr = map.getProjection().getVisibleRegion();
		mapType = map.getMapType();
		// Saver must be created on the UI thread because its fields look up views at construction.
		// The direct onProgressUpdate(0) shows the first state before the task starts.
		saver = new Saver();
		saver.onProgressUpdate(0);
		saver.root.setVisibility(View.VISIBLE);
		// The snapshot arrives asynchronously; only then is Saver executed with the bitmap.
		map.snapshot(snapsotReadyCallback);
	}

	GoogleMap.SnapshotReadyCallback snapsotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
		public void onSnapshotReady(Bitmap bitmap) {
			saver.execute(bitmap);
		}
	};
	
	/**
	 * Writes the attachment files and updates the note in the background while an overlay steps
	 * through the map_save_states texts; the activity finishes when the task ends.
	 */
	private class Saver extends AsyncTask<Bitmap, Integer, Void> {

		String[] states = null;
		View root = findViewById(R.id.map_save_root);
		ProgressBar saveProgress = (ProgressBar) findViewById(R.id.map_save_progress);
		TextSwitcher switcher = (TextSwitcher) findViewById(R.id.map_save_switcher);
		
		public Saver() {
			super();
			// The progress bar maximum equals the number of state texts, so each published index
			// maps to one text.
			states = getResources().getStringArray(R.array.map_save_states);
			switcher.setInAnimation(getApplicationContext(), R.animator.push_left_in);
			switcher.setOutAnimation(getApplicationContext(), R.animator.push_left_out);
			saveProgress.setMax(states.length);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			
			setProgress(1); // почати збереження геолокації
			attachment.fileVer++;
			attachment.prevVer++;
			
			try {
				geoAttach.mapType = mapType;
				// Uses the camera and region captured in save(); a null JSON skips the data file,
				// but the rest of the save goes on.
				JsonObject json = geoAttach.makeJSON(cp, vr);
				if (json != null) {
					// The path for index 1 receives the JSON, the path for index 2 below receives
					// the snapshot.
					File f = new File(attachment.getFilePath(SPMap.this, 1));
					f.getParentFile().mkdirs();
					EMP.d(LOG_TAG, "save() preview path = "+f.getAbsolutePath());
					OutputStream outputStream = new FileOutputStream(f);
					Writer writer = new OutputStreamWriter(outputStream);
					writer.write(json.toString());

					writer.close();
					outputStream.close();
				}		
			} catch (FileNotFoundException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}

			setProgress(2); // зберегти прев'ю
			
			try {
				File f = new File(attachment.getFilePath(SPMap.this, 2));
				EMP.d(LOG_TAG, "save() preview path = "+f.getAbsolutePath());
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				// Written as a quality-100 JPEG; the bitmap is recycled once written, so it must
				// not be used afterwards.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				bitmap.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			setProgress(3); // зберегти дані для прикріплення геолокації
			
			// The name comes from the coordinates rounded half-up to four places, and doubleValue
			// drops trailing zeros, so 55.75 and 37.61729 give GEO_55.75_37.6173.
			attachment.fileName = "GEO_"+new BigDecimal(geoAttach.latlng.latitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()+"_"+
			new BigDecimal(geoAttach.latlng.longitude).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			
			if (geoAttach.decodeInfo != null) {
				attachment.title = geoAttach.decodeInfo.formattedAddress;
			}

			// An attachment with the same id is replaced in place, keeping its position in the
			// list; otherwise the new one is appended.
			boolean replaced = false;
			for (int i = 0; i < note.attachments.size(); i ++) {
				if (note.attachments.get(i).id.equals(attachment.id)) {
					note.attachments.set(i, attachment);
					replaced = true;
					break;
				}
			}
			if (!replaced) {
				note.attachments.add(attachment);
			}

			setProgress(3); // зберегти прикріплення геолокації в бд
			
			try {
				((SPApplication) getApplication()).fileMgr.generatePreviewsForAttachment(SPMap.this, attachment, note.id);
			} catch (IOException e) {
				e.printStackTrace();
			}

			setProgress(5); // завершення оперції збереження
			
			// The result is set here and again in onPostExecute; note.updateFromUI runs on this
			// worker thread.
			setResult(RESULT_OK, new Intent());
			SPEventLogger.logEvent(SPMap.this, "Note view", "Add geo", null, null);
			note.updateFromUI(SPMap.this);
			
			return null;
		}
		
		/**
		 * Publishes a step and pauses 250 ms so each state stays visible; the five calls add about
		 * 1.25 s to every save.
		 */
		private void setProgress(int i) {
			publishProgress(i);
			try {
				TimeUnit.MILLISECONDS.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			root.setVisibility(View.GONE);
			setResult(RESULT_OK);
			// Calls the superclass finish directly, so any finish override in this class is
			// skipped.
			SPMap.super.finish();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Indices beyond the states array are ignored, so a step with no text leaves the last
			// one shown.
			if (values[0] < states.length) {
				switcher.setText(states[values[0]]);
				saveProgress.setProgress(values[0]);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		EMP.d(LOG_TAG, "onConnectionFailed()");
	}

	@Override
	public void onConnected(Bundle bundle) {
		EMP.d(LOG_TAG, "onConnected("+((bundle!=null)?bundle.toString():"null")+")");
	}

	@Override
	public void onLocationChanged(Location location) {
		EMP.d(LOG_TAG, "onLocationChanged("+location.getLatitude()+", "+location.getLongitude()+")");
		currentLocation.set(location);
		
		if (geoAttach==null) {
			setMarker(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	@Override
	public void onDisconnected() {
		EMP.d(LOG_TAG, "onDisconnected()");
	}

	@Override
	public void onProviderDisabled(String provider) {
		EMP.d(LOG_TAG, "onProviderDisabled("+provider+")");
	}

	@Override
	public void onProviderEnabled(String provider) {
		EMP.d(LOG_TAG, "onProviderEnabled("+provider+")");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		EMP.d(LOG_TAG, "onStatusChanged("+provider+", "+","+status+" ,"+((extras!=null)?extras.toString():"null")+")");
	}

    @Override
    protected void onPause() {
    	// Ends the timer and the screen record started in onResume.
    	SPEventLogger.endTimer(getApplicationContext(), timeMap);
    	SPEventLogger.endScreen(getApplicationContext(), "Geo edit");
        super.onPause();
    }
}
