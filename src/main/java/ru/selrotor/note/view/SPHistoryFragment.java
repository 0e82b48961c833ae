/*
 * Shows when and where a note was created and last modified: date and time, device name and OS,
 * street address and a small map for each event. Two Holder instances bind the create and modify
 * sections of one layout. onCreateView looks up their views and attaches a child map fragment to
 * each, and onResume fills them from the note's create or modify source. The note comes from the
 * constructor, the setter or JSON kept in the saved state, and must be present before onCreateView
 * because the holders read its coordinates there.
 */
package ru.selrotor.note.view;

import android.annotation.SuppressLint;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.data.SPDeviceInfo;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.ui.widgets.ScrollViewWithMap;
import ru.selrotor.utils.DateTime;

/**
 * Lint flags fragments with non-default constructors; the note given to the constructor is not put
 * into arguments, so after re-creation it returns only through the saved bundle.
 */
@SuppressLint("ValidFragment")
public class SPHistoryFragment extends Fragment {

	public static final String LOG_TAG = SPHistoryFragment.class.getSimpleName();
	
	public static final int COUNT = 2;
	public static final int TYPE_CREATE = 0;
	public static final int TYPE_MODIFY = 1;
	
	/**
	 * Chooses which action source fill reads, note.create or note.modify, and which header string
	 * it shows.
	 */
	public enum TYPE {
		CREATE, MODIFY
	}
	
	private static final String TAG = "SPHistoryFragment";
	
	private SPNote note;

	private View view;

	private HistoryMapFragment fragment1;
	private HistoryMapFragment fragment2;

	private ScrollViewWithMap scrollView;

	/**
	 * Each holder's map fragment is removed with commitAllowingStateLoss because the view can be
	 * torn down after the state is saved, when a plain commit would throw.
	 */
	@Override
	public void onDestroyView() {
		Ant.d(TAG, "onDestroy");
		FragmentManager fm = getChildFragmentManager();
		if(createHolder.mapFragment != null)
			fm.beginTransaction().remove(createHolder.mapFragment).commitAllowingStateLoss();
		if(modifyHolder.mapFragment != null)
			fm.beginTransaction().remove(modifyHolder.mapFragment).commitAllowingStateLoss();
		super.onDestroyView();
	}

	public SPHistoryFragment() {

	}
	
	public SPHistoryFragment(SPNote note) {
		this.note = note;
	}

	public void setNote(SPNote note) {
		this.note = note;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		EMP.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Rebuilt by the system through the no-arg constructor: the note comes back from the saved state.
		if (note == null && savedInstanceState != null)
			note = SPNote.fromStringJson(savedInstanceState.getString("note"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same "note" key that onCreate reads back; note must be non-null here
		// or toJson throws.
		outState.putString("note", note.toJson().toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sp_editor_history, container, false);
		
		// Create must run before any fill call, since fill uses the views and map fragment that
		// create assigns.
		createHolder.create(view, fragment1);
		modifyHolder.create(view, fragment2);
		
		scrollView = (ScrollViewWithMap) view.findViewById(R.id.history_list);
		
		return view;
	}
	
	/**
	 * Binds the history_create_* views and centres its map on note.create.geo; replace leaves only
	 * this map in the container even if the system restored one there.
	 */
	Holder createHolder = new Holder() {
		@Override
		public void create(View view, HistoryMapFragment fragment) {
			header = (TextView) view.findViewById(R.id.history_create_header);
			
			date = (TextView) view.findViewById(R.id.history_create_date_date);
			time = (TextView) view.findViewById(R.id.history_create_date_time);
			
			devName = (TextView) view.findViewById(R.id.history_create_device_name);
			os = (TextView) view.findViewById(R.id.history_create_device_os_version);
			devId = (TextView) view.findViewById(R.id.history_create_device_id);
			
			geoIco = (ImageView) view.findViewById(R.id.history_create_geo_ico);
			address =  (TextView) view.findViewById(R.id.history_create_geo_street);
			
			fragmentContainer = view.findViewById(R.id.history_create_geo_fragment);
			mapFragment = HistoryMapFragment.newInstance(new LatLng(note.create.geo.getLatitude(), note.create.geo.getLongitude()));
			
			getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.history_create_geo_fragment, mapFragment, "create")
			.commit();
						
			bgView = view.findViewById(R.id.view1);
		}
		
	};
	
	/**
	 * Mirror of createHolder for the history_modify_* ids, using note.modify.geo, the "modify" tag
	 * and view2 as background.
	 */
	Holder modifyHolder = new Holder() {
		@Override
		public void create(View view, HistoryMapFragment fragment) {
			header = (TextView) view.findViewById(R.id.history_modify_header);
			
			date = (TextView) view.findViewById(R.id.history_modify_date_date);
			time = (TextView) view.findViewById(R.id.history_modify_date_time);
			
			devName = (TextView) view.findViewById(R.id.history_modify_device_name);
			os = (TextView) view.findViewById(R.id.history_modify_device_os_version);
			devId = (TextView) view.findViewById(R.id.history_modify_device_id);
			
			geoIco = (ImageView) view.findViewById(R.id.history_modify_geo_ico);
			address = (TextView) view.findViewById(R.id.history_modify_geo_street);
			
			fragmentContainer = view.findViewById(R.id.history_modify_geo_fragment);
			mapFragment = HistoryMapFragment.newInstance(new LatLng(note.modify.geo.getLatitude(), note.modify.geo.getLongitude()));
			
			getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.history_modify_geo_fragment, mapFragment, "modify")
			.commit();
			bgView = view.findViewById(R.id.view2);
		}
		
	};
	
	/**
	 * View references for one history section, plus flags that fill clears when the address or
	 * position is missing.
	 */
	private abstract class Holder {
		
		public String [] addressArray = new String[7];
		
		public TextView devName;	
		public TextView header;
		public TextView devId;
		public TextView os;
		public TextView date;
		public TextView address;
		public TextView time;
		
		public ImageView geoIco;
		public View fragmentContainer;
		
		public View bgView;
		public HistoryMapFragment mapFragment;
		/**
		 * Both flags start true and fill only ever clears them, so once cleared they stay false
		 * for this fragment's lifetime.
		 */
		public boolean hasLatLng = true;
		public boolean hasAddress = true;
		
		public abstract void create(View v, HistoryMapFragment fragment);

		/**
		 * Both date formats use DateTime's locale, so weekday and month names follow the app's
		 * language rather than the system default.
		 */
		public void fill (TYPE type){
			SPActionSource src;
			if(type == TYPE.CREATE)
				src = note.create;
			else
				src = note.modify;
			
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy", DateTime.getLocale());
			SimpleDateFormat stf = new SimpleDateFormat("HH:mm", DateTime.getLocale());
			SPDeviceInfo info = null;
			info = SPApplication.getApp(getActivity())
					.getDeviceInfo(src.deviceID);	
		
			Log.d(TAG, "device info: " + info);

			double lat = src.geo.getLatitude();
			double lon = src.geo.getLongitude();
		
			header.setText(type == TYPE.CREATE ? R.string.history_note_creation : R.string.history_note_modify);
			String dateText = sdf.format(new Date(src.getMS()));
			// Capitalizes only the first character in that locale, so a leading "monday" becomes
			// "Monday" while the month name keeps its case.
			dateText = Character.toString(dateText.charAt(0)).toUpperCase(DateTime.getLocale()) + dateText.substring(1);
			date.setText(dateText);
			time.setText(stf.format(new Date(src.getMS())));
		
			// Device info is looked up by the source's deviceID; when none is found, the name and
			// OS fields keep whatever the layout holds.
			if(info != null){
				devName.setText(info.devName);
				os.setText(info.os);
				devId.setText(note.create.deviceID);
			}
		
			devId.setVisibility(View.GONE);
			
			String add = src.geo.inf.address;
			// A null or empty address hides the street line and clears hasAddress.
			if(add == null || add.equals("") ) {
				hasAddress = false;
				address.setVisibility(View.GONE);
			}
			else {
				address.setText(add);
			}
		
			// A position of exactly 0,0 is treated as no location: the map fragment is removed and
			// its container hidden.
			if(lat == 0 && lon == 0) {
				hasLatLng = false;
				getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
				fragmentContainer.setVisibility(View.GONE);
			}
			// The geo icon appears only when both an address and a position exist.
			if(!hasAddress || !hasLatLng)
				geoIco.setVisibility(View.GONE);
			
			Ant.d(TAG, "add intercept view " + mapFragment.getView());
			scrollView.addInterceptScrollView(mapFragment.getView());
		}
		
		/**
		 * Each provider query that throws leaves its flag false; only the GPS state is returned,
		 * while the network state is just logged.
		 */
		public boolean isGeoEnabled() {
			LocationManager lm = null;
		    boolean gps_enabled = false, network_enabled = false;

		    if (lm == null)
		        lm = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

		        try {
		            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        } catch (Exception ex) {}

		        try {
		            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		        } catch (Exception ex) {}

		        Ant.d(TAG, "gps_enabled == " + gps_enabled);
		        Ant.d(TAG, "network_enabled == " + network_enabled);
		        
		        
		        return gps_enabled;
		}
		
	}

	/**
	 * Fills both sections on every resume, create first, relying on onCreateView having bound the
	 * holders' views.
	 */
	@Override
	public void onResume() {
		getChildFragmentManager();
		
		createHolder.fill(TYPE.CREATE);
		modifyHolder.fill(TYPE.MODIFY);
		
		Ant.d(TAG, "onResume, fr1 = " + fragment1 + ", fr2 = " + fragment2);
		
		super.onResume();
	}
}
