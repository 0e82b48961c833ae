/*
 * Lets the user pick one geographic point on a Google map, by tapping it, by using the device
 * location or by choosing an address search result, and returns that point to the calling
 * activity. onCreate reads optional source, output and snapshot paths from the intent extras and
 * loads an existing GeoAttachment when a source path is given; onResume then calls setUpMap, which
 * sets up the map once, registers this activity as its listener and restores the saved map type,
 * camera and marker. Choosing a point updates the shared geoAttachment and the marker, then starts
 * reverse geocoding whose callbacks fill in the marker's info window. Search text goes to the
 * geocoder 500 ms after the last keystroke, and the results are shown as suggestions through a
 * MatrixCursor. The save menu item shows a progress dialog and takes a map snapshot a second
 * later; onSnapshotReady writes the attachment and a JPEG, sets RESULT_OK with the paths and
 * coordinates, and finishes.
 */
package ru.selrotor.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SearchView.OnSuggestionListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.google.api.GoogleGeoDecode;
import ru.selrotor.google.api.GoogleGeoDecode.GeoDecodeListener;
import ru.selrotor.google.api.GoogleGeoDecode.GeoDecodeTask;
import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.models.Result.StatusCode;
import ru.selrotor.maps.GeoAttachment.DecodeInfo;

/**
 * The activity is itself the map, geocoder, search and click listener, so setUpMap,
 * onCreateOptionsMenu and onCreate register it directly and all callbacks share the fields below.
 */
public class SPMap2 extends LocationTrackingActivity implements OnMapClickListener, OnMapLoadedCallback, OnMapLongClickListener,
                                                             OnMyLocationButtonClickListener, OnMarkerClickListener,
                                                             GeoDecodeListener, OnQueryTextListener, OnCameraChangeListener,
                                                             SnapshotReadyCallback, View.OnClickListener
{

    public static final boolean DEV                  = false;
    
    /**
     * These keys are read as intent extras in onCreate and written back as result extras in
     * commitResult; the latitude and longitude keys appear only in the result.
     */
    public static final String  KEY_LATITUDE          = "latitude";
    public static final String  KEY_LONGTITUDE        = "longitude";
    public static final String  KEY_SOURCE_FILE_PATH  = "sourceFilePath";
    public static final String  KEY_OUTPUT_FILE_PATH  = "outputFilePath";
    public static final String  KEY_OUTPUT_SNAPSHOT_PATH = "snapshotPath";
    public static final String  KEY_MAP_TYPE          = "mapType";
    
    private GoogleMap         googleMap;
    private GoogleGeoDecode   googleGeoDecode;
    private InputMethodManager imm;

    /**
     * sourceFilePath may stay null for a new attachment, while outputFilePath and snapshotFilePath
     * are always set in onCreate, falling back to the cache directory.
     */
    private String sourceFilePath;
    private String outputFilePath;
    private String snapshotFilePath;

    /**
     * The current-location marker and accuracy circle show the device position and are kept apart
     * from the chosen-point marker declared below; onMarkerClick tells the two apart.
     */
    private Marker              currentLocationMarker;
    private ImageButton         myLocationButton;
    private ProgressBar         myLocationProgress;
    /**
     * Holds the last state passed to onLocationStateChanged and is null until that callback first
     * runs.
     */
    private LocationState       locState;
    private Circle              currentLocationAccuracy;

    /**
     * Stays null until a point is loaded, tapped, found or searched, so every handler that reads
     * it checks for null first or creates it.
     */
    private GeoAttachment     geoAttachment;
    /**
     * Points briefly at the source file while loading, then is replaced by the output file, which
     * is the only file saving writes to.
     */
    private File              geoAttachmentFile;
    private Marker              marker;

    private ProgressDialog    progressDialog;
    public static final String GEO_FILE_NAME = "geo.json";
    public static final String SNAPSHOT_FILE_NAME = "snapshot.jpg";
    public static final String PREFERENCES_NAME = "geoEditor";
    private SupportMapFragment fragmentMap;
    
    private SearchView searchView;
    /**
     * Backs the search suggestions; parseResults swaps in a new cursor and onQueryTextSubmit
     * clears it.
     */
    CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView; it enables the title-bar spinner that the search
        // runnable and onSearchDone toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.sp_editor_attachment_geo_v2);
        myLocationButton   = (ImageButton) findViewById(R.id.editor_geo_mylocation);
        myLocationProgress = (ProgressBar) findViewById(R.id.editor_geo_mylocation_progress);
        myLocationButton.setOnClickListener(this);
        myLocationProgress.setOnClickListener(this);
        // The one geocoder instance serves both reverse decoding in chosePosition and address
        // search, with results requested in Russian.
        googleGeoDecode = new GoogleGeoDecode();
        googleGeoDecode.setLanguage("ru");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle extra = getIntent().getExtras();
        if (extra != null && extra.containsKey(KEY_SOURCE_FILE_PATH))
            sourceFilePath = extra.getString(KEY_SOURCE_FILE_PATH);
        
        String tempDir = getCacheDir().getPath();

        if (extra != null && extra.containsKey(KEY_OUTPUT_FILE_PATH))
            outputFilePath = extra.getString(KEY_OUTPUT_FILE_PATH);
        else
        {
            // With no output path given, the result goes to the cache directory, and any file
            // already at that path is deleted before this session writes it.
            outputFilePath  = tempDir + "/" + GEO_FILE_NAME;
            (new File(outputFilePath)).delete();
        }

        if (extra != null && extra.containsKey(KEY_OUTPUT_SNAPSHOT_PATH))
            snapshotFilePath = extra.getString(KEY_OUTPUT_SNAPSHOT_PATH);
        else
        {
            snapshotFilePath  = tempDir + "/" + SNAPSHOT_FILE_NAME;
            (new File(snapshotFilePath)).delete();
        }
        
        // A missing or empty source path means a new attachment, so geoAttachment stays null until
        // the user chooses a point.
        if (sourceFilePath == null || "".equals(sourceFilePath))
        {
            geoAttachment = null;
            EMP.d(LOG_TAG, DEV, "will be created new at:" + outputFilePath);
        }
        else
        {
            geoAttachmentFile = new File(sourceFilePath);
            geoAttachment = GeoAttachment.loadFromFile(this, geoAttachmentFile);
            EMP.d(LOG_TAG, DEV, "load existing from:" + sourceFilePath);
        }

        // Whether or not a source was loaded, saving always targets outputFilePath; the source
        // file is only read.
        geoAttachmentFile = new File(outputFilePath);
        // The result defaults to cancelled, so leaving without saving returns RESULT_CANCELED;
        // commitResult overrides it only on a successful save.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.map_type_pick, menu);

        // Call to SearchView
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        searchView = (SearchView) searchItem.getActionView();
        // The search field stays expanded instead of collapsing to an icon, and this activity
        // receives its text events.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        
        // Starts with no cursor; rows arrive from parseResults, and each row's "data" column, the
        // formatted address, is bound into a one-line list item.
        adapter = new CursorAdapter(this, null, true) 
        {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                final TextView t = (TextView) view.findViewById(android.R.id.text1);
                t.setText(cursor.getString(cursor.getColumnIndex("data")));
            }   
        };
        searchView.setOnSuggestionListener(new OnSuggestionListener()
        { 
                // Returning false for a highlighted suggestion leaves it to the default handling;
                // only a click is acted on.
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }
            
                @Override
                public boolean onSuggestionClick(int position) {
                    // The clicked position indexes the cursor built in parseResults, so its "lat"
                    // and "lng" columns give the chosen coordinates.
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    Double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                    Double longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
                    // A search pick creates or moves the attachment but starts no reverse
                    // geocoding, because the row's "raw" column already holds the geocoder's JSON
                    // for this place.
                    if (geoAttachment == null)
                    {
                        geoAttachment = new GeoAttachment(new LatLng(latitude, longitude));
                    }
                    else
                    {
                        geoAttachment.latlng = new LatLng(latitude, longitude);
                    }
                    

                    // The raw JSON string is parsed back into DecodeDetails so the attachment
                    // carries the full details of the picked result, not just the displayed text.
                    JsonParser parser = new JsonParser();
                    JsonObject o = parser.parse(cursor.getString(cursor.getColumnIndex("raw"))).getAsJsonObject();
                    geoAttachment.decodeInfo = new DecodeInfo(new DecodeDetails(o));

                    // setUpMarker also refreshes the title and snippet through setMarkerInfo, so
                    // the info window shown next already has the address.
                    setUpMarker(geoAttachment.latlng);
                    marker.showInfoWindow();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(geoAttachment.latlng));
                    
                    // Collapsing the search item hides the suggestion list, and returning true
                    // marks the click as handled.
                    searchItem.collapseActionView();
                    return true;
                }
        });
        
        
        searchView.setSuggestionsAdapter(adapter);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            // Each map-type item applies the type at once and stores it in preferences, so the
            // next session with no loaded attachment starts with the same type.
            case R.id.maptype_normal:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                saveMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.maptype_satellite:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.maptype_terain:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                saveMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.maptype_hybrid:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                saveMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            // Save starts the delayed snapshot sequence in prepareSave, not an immediate write.
            case R.id.action_save:
                prepareSave();
                break;
        }

        // After any item, the map's current type is copied into the attachment so it is saved with
        // it and restored by setUpMap.
        if (geoAttachment != null)
            geoAttachment.mapType = googleMap.getMapType();

        return true;
    }

    public void saveMapType(int type)
    {
        // commit writes the preference synchronously before returning.
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(KEY_MAP_TYPE, type);
        editor.commit();
    }

    public int getDefaultMapType()
    {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to the normal map type when nothing has been stored yet.
        return pref.getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    protected void onResume()
    {
        EMP.i(LOG_TAG, "onResume()");
        super.onResume();
        // Runs on every resume; the map is set up only once because setUpMap checks googleMap, but
        // the marker and camera are restored each time.
        setUpMap();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        EMP.i(LOG_TAG, "onActivityResult(requestCode:" + requestCode + ", resultCode:" + resultCode + ");");
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    
    private void setUpMap() 
    {
        EMP.i(LOG_TAG, "setUpMap()");

        // Reuses the map fragment from the layout when there is one; otherwise a new fragment is
        // created and committed into the same container.
        fragmentMap  = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.editor_geo_map));
        if (fragmentMap == null)
        {
            fragmentMap = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.editor_geo_map, fragmentMap).commit();
        }         
        
        // Example: with no known location but location services on, the button starts in
        // SEARCHING; with services off it starts in DISABLED.
        setMyLocationButtonState(getCurrentLocation() != null ? LocationState.FOUND :
                                 isLocationServicesEnabled() ? LocationState.SEARCHING : 
                                                               LocationState.DISABLED);
        
        
        // One-time setup: the built-in my-location layer stays off because the device position is
        // drawn by setCurrentLocationInfo, and the initial type comes from preferences.
        if (googleMap == null) 
        {
            googleMap = fragmentMap.getMap();
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLoadedCallback(this);
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnMyLocationButtonClickListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnCameraChangeListener(this);
            googleMap.setMapType(getDefaultMapType());
        }

        // A loaded attachment overrides the preferred map type and its stored camera position, and
        // its point gets the marker.
        if (geoAttachment != null)
        {
            googleMap.setMapType(geoAttachment.mapType);
            if (geoAttachment.cp != null)
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(geoAttachment.cp));
            setUpMarker(geoAttachment.latlng);
        }
    }

    /**
     * The draggable marker is created once and only moved afterwards. When an attachment exists,
     * the camera jumps without animation to the stored camera position if there is one, else to
     * the point, and the marker text is refreshed.
     */
    private void setUpMarker(LatLng latlng) 
    {
        if (marker == null) 
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.draggable(true);
            markerOptions.position(latlng);
            marker = googleMap.addMarker(markerOptions);
        }
        else 
            marker.setPosition(latlng);
        
        if (geoAttachment != null)
        {
            if (geoAttachment.cp != null)
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(geoAttachment.cp));
            else
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(geoAttachment.latlng));
            setMarkerInfo();
        }
    }
    
    public void chosePosition(LatLng latlng)
    {
        EMP.i(LOG_TAG, "chosePosition(" + latlng + ");");

        // Moving an existing attachment drops its old decode info so the previous address is not
        // shown for the new point.
        if (geoAttachment == null) 
            geoAttachment = new GeoAttachment(latlng);
        else
        {
            geoAttachment.latlng = latlng;
            geoAttachment.decodeInfo = null;
        }

        // Makes sure the marker exists before setPosition below; for a new attachment setUpMarker
        // also moves the camera and sets the coordinate title.
        if (marker == null)
            setUpMarker(latlng);

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
        marker.setPosition(latlng);
        // The marker text is cleared and its window hidden until the reverse-geocoding result
        // arrives in onDecodeDone.
        marker.setTitle("");
        marker.setSnippet("");
        marker.hideInfoWindow();

        // Decoding runs asynchronously; beforeDecodeStarted and onDecodeDone on this activity
        // receive its progress and result.
        GeoDecodeTask decodeTask = new GoogleGeoDecode.GeoDecodeTask(googleGeoDecode, SPMap2.this);
        decodeTask.execute(latlng.latitude, latlng.longitude);
    }

    
    public void chosePosition(Location location)
    {
        // Converts a Location to LatLng so device fixes go through the same path as map taps.
        LatLng latlng = new LatLng(location.getLatitude(), 
                                   location.getLongitude());
        
        chosePosition(latlng);
    }
    
    private void setMarkerInfo() 
    {
        if (geoAttachment != null)
        {
            // The title holds two lines, and each coordinate is rounded to four decimals with
            // BigDecimal rounding mode 4, ROUND_HALF_UP; for example 55.755826 becomes 55.7558 and
            // 37.61733 becomes 37.6173.
            marker.setTitle(this.getResources().getString(R.string.latitude)  + ": " + new BigDecimal(geoAttachment.latlng.latitude).setScale(4, 4).doubleValue() + "\n" + 
                            this.getResources().getString(R.string.longitude) + ": " + new BigDecimal(geoAttachment.latlng.longitude).setScale(4, 4).doubleValue());
            // The snippet is the formatted address when decoding succeeded, otherwise empty.
            marker.setSnippet(geoAttachment.decodeInfo != null ? (geoAttachment.decodeInfo.formattedAddress) : "");
        }
    }

    private void prepareSave() 
    {
        // With nothing chosen there is nothing to save; duration 0 is Toast.LENGTH_SHORT.
        if (geoAttachment == null) 
            Toast.makeText(this, "Не выбрано ни одного места", 0).show();
        else
        {
            // The info window is hidden, any animation stopped and the camera centered on the
            // point so the snapshot shows the chosen point in the middle without the window.
            marker.hideInfoWindow();
            googleMap.stopAnimation();
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(geoAttachment.latlng));
            // The dialog cannot be cancelled, which blocks interaction until commitResult hides
            // it.
            progressDialog = new ProgressDialog(SPMap2.this);
            progressDialog .setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
            // Saving is posted 1000 ms later on the root view, giving the map a second after the
            // camera move before the snapshot is requested.
            findViewById(R.id.editor_geo_root).postDelayed(save, 1000);
        }
    }
    
    public void save() 
    {
        // Records the map type, then asks for an asynchronous snapshot, which is delivered to
        // onSnapshotReady.
        geoAttachment.mapType = googleMap.getMapType();
        googleMap.snapshot(SPMap2.this);
    }
    
    @Override
    public void onSnapshotReady(Bitmap bitmap) 
    {
        // The camera position and visible region are captured at snapshot time and written with
        // the attachment to the output file.
        geoAttachment.cp = googleMap.getCameraPosition();
        geoAttachment.vr = googleMap.getProjection().getVisibleRegion();
        geoAttachment.saveToFile(SPMap2.this, geoAttachmentFile);
        
        try 
        {
            // The bitmap is written as a quality-100 JPEG; I/O errors are only printed, and the
            // result is committed either way.
            File f = new File(snapshotFilePath);
            f.createNewFile();
            OutputStream fOutStream = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream);
            fOutStream.close();
        } 
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        commitResult(true);
    }

    /**
     * Hides the progress dialog and always finishes the activity. With changes it returns all
     * three paths, where the source path may be null for a new attachment, plus the chosen
     * latitude and longitude.
     */
    private void commitResult(boolean hasChanges)
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
        
        if (!hasChanges)
            setResult(RESULT_CANCELED);
        else
        {
            Intent intent = new Intent();
            intent.putExtra(KEY_SOURCE_FILE_PATH, sourceFilePath);
            intent.putExtra(KEY_OUTPUT_FILE_PATH, outputFilePath);
            intent.putExtra(KEY_OUTPUT_SNAPSHOT_PATH, snapshotFilePath);
            intent.putExtra(KEY_LATITUDE, geoAttachment.latlng.latitude);
            intent.putExtra(KEY_LONGTITUDE, geoAttachment.latlng.longitude);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
    
    @Override
    public void onClick(View v)
    {
        // The static button and its animated spinner share one handler; setMyLocationButtonState
        // shows only one of them at a time.
        switch (v.getId())
        {
            case R.id.editor_geo_mylocation:
            case R.id.editor_geo_mylocation_progress:
                onMyLocationButtonClick();
                break;
        }
    }

    
    
    @Override
    public void onMapClick(LatLng latlng) 
    {
        EMP.i(LOG_TAG, DEV, "onMapClick()");
        // A single tap selects the point and starts reverse geocoding for it.
        chosePosition(latlng);
    }

    @Override
    public void onMapLongClick(LatLng latlng)
    {
        // Long presses are only logged and do not change the selection.
        EMP.i(LOG_TAG, DEV, "onMapLongClick()");
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker)
    {
        EMP.i(LOG_TAG, DEV, "onMarkerClick()");
        // Returning true consumes clicks on the device-location marker so nothing else happens;
        // for the chosen marker, false leaves the map's default handling to show its info window.
        return clickedMarker.equals(currentLocationMarker);
    }

    @Override
    public void onMapLoaded()
    {
        EMP.i(LOG_TAG, DEV, "onMapLoaded()");
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        boolean result = true;
        
        // With only GPS enabled while still searching, a long hint is shown and false is returned;
        // onClick ignores the returned value.
        if (locState == LocationState.SEARCHING && gpsEnabled && !networkEnabled)
        {
            Toast.makeText(this, "Определяем текущее местоположение через GPS, для ускорения поиска включите поиск по беспроводным сетям", Toast.LENGTH_LONG).show();
            result = false;
        }
        else
        {
            // In every other case a message matching the state is shown where one applies, and any
            // known location is chosen and zoomed to level 16.
            if (locState == LocationState.SEARCHING)
                Toast.makeText(this, "Поиск метоположения...", Toast.LENGTH_LONG).show();
            else if (locState == LocationState.DISABLED)
                Toast.makeText(this, "Поиск метоположения отключен.", Toast.LENGTH_LONG).show();
            else if (locState == LocationState.FOUND && !gpsEnabled)
                Toast.makeText(this, "Местоположение определено с помощью беспроводных сетей.", Toast.LENGTH_LONG).show();
        
            Location location = getCurrentLocation();
            if (location != null)
            {
                chosePosition(location);
                googleMap.stopAnimation();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
            }
        }
        
        return result;
    }

    @Override
    public void onLocationUpdate(Location location) 
    {
        EMP.i(LOG_TAG, "onLocationUpdate()");

        // Location updates can arrive before setUpMap has created the map; such updates are only
        // logged.
        if (googleMap == null)
            EMP.e(LOG_TAG, DEV, "googleMap is null");
        else
        {
            setCurrentLocationInfo(location);
            
            // The first fix becomes the chosen point only when nothing was loaded or picked;
            // chosePosition creates geoAttachment, so reading its latlng right after is valid.
            if (geoAttachment == null)
            {
                chosePosition(location);
                googleMap.stopAnimation();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoAttachment.latlng, 16));
            }
            
        }
    }
        
    /**
     * The device marker is not draggable and is centered on the fix by its 0.5, 0.5 anchor; the
     * circle's radius is the fix accuracy in meters, so an accuracy of 25 draws a 25-meter circle.
     */
    private void setCurrentLocationInfo(Location location)
    {
        LatLng latlng = new LatLng(location.getLatitude(), 
                                   location.getLongitude());
        
        if (currentLocationMarker == null)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.draggable(false);
            markerOptions.position(latlng);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_info_my_location));
            currentLocationMarker = googleMap.addMarker(markerOptions);
        }
        else 
            currentLocationMarker.setPosition(latlng);

        if (currentLocationAccuracy == null)
        {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(latlng);
            circleOptions.radius((double)location.getAccuracy());
            // The same blue is used for the opaque outline (alpha 255) and the light fill (alpha
            // 30).
            circleOptions.strokeColor(Color.argb(255, 0, 153, 255));
            circleOptions.fillColor  (Color.argb(30, 0, 153, 255));
            circleOptions.strokeWidth(2);
            currentLocationAccuracy = googleMap.addCircle(circleOptions);
        }
        else
        {
            currentLocationAccuracy.setCenter(latlng);
            currentLocationAccuracy.setRadius((double)location.getAccuracy());
        }
    }
    
    private void setMyLocationButtonState(LocationState state)
    {
        // Each state swaps both icon sets; SEARCHING shows the animated spinner and hides the
        // button, while DISABLED and FOUND do the reverse. A null state changes nothing.
        if (state != null)
        {
            switch (state)
            {
                case DISABLED:
                    myLocationButton.setImageResource(R.drawable.ic_action_location_off);
                    myLocationProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_action_location_off_animated));
                    myLocationButton.setVisibility(View.VISIBLE);
                    myLocationProgress.setVisibility(View.GONE);
                    break;
                case SEARCHING:
                    myLocationButton.setImageResource(R.drawable.ic_action_location_searching);
                    myLocationProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_action_location_searching_animated));
                    myLocationProgress.setVisibility(View.VISIBLE);
                    myLocationButton.setVisibility(View.GONE);
                    break;
                case FOUND:
                    myLocationButton.setImageResource(R.drawable.ic_action_location_found);
                    myLocationProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_action_location_found_animated));
                    myLocationButton.setVisibility(View.VISIBLE);
                    myLocationProgress.setVisibility(View.GONE);
                    break;
            }
        }
    }

    
    @Override
    public void onLocationStateChanged(LocationState state)
    {
        // Stored so onMyLocationButtonClick can pick its message and behavior from the latest
        // state.
        locState = state;
        setMyLocationButtonState(locState);
    }

    // geocoder results handlers

    @Override
    public void beforeDecodeStarted()
    {
        // Clears the title and the attachment's decode info when a decode starts, so an older
        // address is not kept if the new decode fails.
        if (marker != null)
            marker.setTitle("");

        if (geoAttachment != null)
            geoAttachment.setDecodeInfo(null);
    }

    @Override
    public void onDecodeDone(DecodeResult result)
    {
        // On OK the first decoded result becomes the attachment's address. On ZeroResults the
        // window still opens showing only coordinates; for other statuses or null the marker stays
        // as chosePosition left it.
        if (result != null && result.getStatusCode() == StatusCode.OK)
        {
            geoAttachment.setDecodeInfo((DecodeDetails) result.getDetails().get(0));
            setMarkerInfo();
            marker.showInfoWindow();
        }
        else if (result != null && result.getStatusCode() == StatusCode.ZeroResults)
        {
            setMarkerInfo();
            marker.showInfoWindow();
        }
    }

    @Override
    public void onSearchDone(DecodeResult result)
    {
        // Stops the spinner started by the search runnable; only OK results replace the
        // suggestions, so other outcomes leave the previous cursor, or none after a submit.
        setProgressBarIndeterminateVisibility(false);
        if (result != null && result.getStatusCode() == StatusCode.OK)
            parseResults(result);
        else if (result != null && result.getStatusCode() == StatusCode.ZeroResults)
        {
            
        }
    }

    private void parseResults(DecodeResult result) 
    {
        // Each result becomes one row whose _ID and _COUNT are both its index i. For three
        // results, rows 0 to 2 are added, and clicking suggestion 1 reads row 1 in
        // onSuggestionClick; "raw" keeps the JSON for that click.
        MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, BaseColumns._COUNT, "data", "lat", "lng", "raw"});
        for(int i = 0; i < result.getDetails().size(); i ++)
        {
            DecodeDetails decodeDetail = (DecodeDetails)result.getDetails().get(i);
            Object[] row = new Object[] {i, i, decodeDetail.formatedAddress, decodeDetail.getGeometry().getCoordinates().getLatitude(), decodeDetail.getGeometry().getCoordinates().getLongitude(), decodeDetail.getJsonObject().toString()};
            cursor.addRow(row);
        }
        adapter.swapCursor(cursor);
    }
    
    /**
     * Wraps save so prepareSave can post it with a delay.
     */
    Runnable save = new Runnable() 
    {
        @Override
        public void run() 
        {
            SPMap2.this.save();
        }
    };

    @Override
    public boolean onQueryTextChange(String newText)
    {
        EMP.d(LOG_TAG, DEV, "onQueryTextChanged(" + newText + ");");
        // Debounces typing: each change cancels the pending search and reposts it, so quickly
        // typing a whole word sends one request 500 ms after the last key. Returning false keeps
        // the default SearchView handling.
        searchView.removeCallbacks(search);
        searchView.postDelayed(search, 500);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting clears the old suggestions, cancels any pending delayed search, runs it at
        // once and hides the keyboard; true marks the submit as handled.
        adapter.swapCursor(null);
        EMP.d(LOG_TAG, DEV, "onQueryTextSubmit(" + query + ");");
        searchView.removeCallbacks(search);
        search.run();
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    Runnable search = new Runnable()
    {
        @Override
        public void run()
        {
            // The query is read when the runnable runs, not when it was posted, so the delayed
            // search uses the latest text.
            String query = searchView.getQuery().toString();
            if (query != null)
            {
                setProgressBarIndeterminateVisibility(true);
                // The search is asynchronous, and its result arrives in onSearchDone.
                GoogleGeoDecode.decodeAddress(query, googleGeoDecode, SPMap2.this);
            }
        }
    };
    
   
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        // Every camera move is stored in the attachment so setUpMap and setUpMarker can restore it
        // after a resume; moves are ignored while no point is chosen.
        if (geoAttachment != null)
            geoAttachment.cp = cameraPosition;
    }
}
