/*
 * Shows when, on which device and where a note was created and last modified. Two Holder instances
 * bind the creation and modification sections of one layout. onCreateView looks up each section's
 * views and adds a HistoryMapFragment child into its map container. update stores the note and
 * moves both maps to its coordinates, and fill runs on a 128 ms delay after onResume to set the
 * texts and hide missing parts. onDestroyView removes the two map children, and onDetach clears
 * the support Fragment's private child fragment manager field by reflection.
 */
package ru.selrotor.note.view.v2;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.data.SPDeviceInfo;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.view.HistoryMapFragment;
import ru.selrotor.note.view.SPHistoryFragment;
import ru.selrotor.utils.DateTime;

public class HistoryFragment extends RootFragment {
	public static final int COUNT = 2;
	private static final String TAG = Editor.LOG_TAG + "/"
			+ HistoryFragment.class.getSimpleName();
	private static boolean DEV = false;
	public static final String LOG_TAG = SPHistoryFragment.class.getSimpleName();

	private View view;
	private HistoryMapFragment fragment1, fragment2;
	public static final int TYPE_CREATE = 0;
	public static final int TYPE_MODIFY = 1;

	private ScrollView scrollView;

	/**
	 * View holder for one history section. create binds its views and map child; fill writes one
	 * action record of the note into them.
	 */
	private abstract class Holder {
		public TextView header;
		public TextView date;
		public TextView time;
		public TextView devName;
		public TextView os;
		public TextView devId;
		public TextView address;
		public ImageView geoIco;
		public View fragmentContainer;
		public HistoryMapFragment mapFragment;
		public View bgView;
		public String addressArray[] = new String[7];
		/**
		 * Both flags start true and are only cleared by fill. Together they decide whether the geo
		 * icon stays visible.
		 */
		public boolean hasLatLng = true;
		public boolean hasAddress = true;

		public abstract void create(View root, HistoryMapFragment mapFragment);

		public void update(LatLng latLng) {
			// The map fragment reference may not be set yet, so the call is skipped rather than
			// failing.
			if (mapFragment != null) {
				mapFragment.update(latLng);
			}
		}

		public void fill(TYPE type) {
			// Reads the creation or modification record of the note stored by update.
			SPActionSource info;
			if (type == TYPE.CREATE) {
				info = note.create;
			} else {
				info = note.modify;
			}
			SimpleDateFormat formatter = new SimpleDateFormat(
					"EEEE, dd MMMM yyyy", DateTime.getLocale());
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
					DateTime.getLocale());

			SPDeviceInfo deviceInfo = SPApplication.getApp(getActivity())
					.getDeviceInfo(info.deviceID);
			Log.d(TAG, "device info: " + deviceInfo);
			double lat = info.geo.getLatitude();
			double lng = info.geo.getLongitude();
			header.setText(type == TYPE.CREATE ? R.string.history_note_creation
					: R.string.history_note_modify);
			String dateString = formatter.format(new Date(info.getMS()));
			// Upper-cases the first letter of the formatted date with the app locale, so a weekday
			// name that the locale writes in lower case starts with a capital.
			dateString = Character.toString(dateString.charAt(0)).toUpperCase(
					DateTime.getLocale())
					+ dateString.substring(1);
			date.setText(dateString);
			time.setText(timeFormatter.format(new Date(info.getMS())));

			// Device name and OS are set only when device info is found for the record's device
			// id. The id view is hidden in every case.
			if (deviceInfo != null) {
				devName.setText(deviceInfo.devName);
				os.setText(deviceInfo.os);
				devId.setText(info.deviceID);
			}
			devId.setVisibility(View.GONE);
			String addressString = info.geo.inf.address;
			if ((addressString == null || addressString.equals(""))) {
				hasAddress = false;
				address.setVisibility(View.GONE);
			} else {
				address.setText(addressString);
			}
			Ant.d(TAG, "addressString = " + addressString + ", lat = " + lat
					+ ", lng = " + lng);
			// Latitude and longitude both equal to 0 count as no location: the map child is
			// removed and its container hidden.
			if (lat == 0 && lng == 0) {
				hasLatLng = false;
				getChildFragmentManager().beginTransaction()
						.remove(mapFragment).commit();
				fragmentContainer.setVisibility(View.GONE);
			} else {
				update(new LatLng(lat, lng));
			}
			// The geo icon is hidden only when both the address and the coordinates are missing.
			if (!hasAddress && !hasLatLng) {
				geoIco.setVisibility(View.GONE);
			}
			// Keep the scroll view from stealing gestures meant for the map
			bgView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					// On down and move, the scroll view is told not to intercept, and false is
					// returned so the touch continues to the views beneath. Up releases the scroll
					// view. Any other action returns true.
					case MotionEvent.ACTION_DOWN:
						scrollView.requestDisallowInterceptTouchEvent(true);
						return false;
					case MotionEvent.ACTION_MOVE:
						scrollView.requestDisallowInterceptTouchEvent(true);
						return false;
					case MotionEvent.ACTION_UP:
						scrollView.requestDisallowInterceptTouchEvent(false);
						break;
					}
					return true;
				}

			});
		}

		/**
		 * Queries both the GPS and network providers, leaving a flag false if its query throws.
		 * Both results are logged, and only the GPS result is returned.
		 */
		public boolean isGeoEnabled() {
			LocationManager lm = null;
			boolean gps_enabled = false, network_enabled = false;
			if (lm == null)
				lm = (LocationManager) getActivity().getSystemService(
						Context.LOCATION_SERVICE);

			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}

			try {
				network_enabled = lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}
			Ant.d(TAG, "gps_enabled == " + gps_enabled);
			Ant.d(TAG, "network_enabled == " + network_enabled);
			return gps_enabled;
		}
	}

	Holder createHolder = new Holder() {

		@Override
		public void create(View root, HistoryMapFragment fragment) {
			header = (TextView) root.findViewById(R.id.history_create_header);
			date = (TextView) root.findViewById(R.id.history_create_date_date);
			time = (TextView) root.findViewById(R.id.history_create_date_time);
			devName = (TextView) root
					.findViewById(R.id.history_create_device_name);
			os = (TextView) root
					.findViewById(R.id.history_create_device_os_version);
			devId = (TextView) root.findViewById(R.id.history_create_device_id);
			geoIco = (ImageView) root.findViewById(R.id.history_create_geo_ico);
			address = (TextView) root
					.findViewById(R.id.history_create_geo_street);
			fragmentContainer = root
					.findViewById(R.id.history_create_geo_fragment);
			// A new map fragment is made for this section and put into its container under the tag
			// "create".
			mapFragment = HistoryMapFragment.newInstance();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.history_create_geo_fragment, mapFragment,
							"create").commit();
			bgView = root.findViewById(R.id.view1);
		}

	};

	Holder modifyHolder = new Holder() {

		@Override
		public void create(View root, HistoryMapFragment fragment) {
			header = (TextView) root.findViewById(R.id.history_modify_header);
			date = (TextView) root.findViewById(R.id.history_modify_date_date);
			time = (TextView) root.findViewById(R.id.history_modify_date_time);
			devName = (TextView) root
					.findViewById(R.id.history_modify_device_name);
			os = (TextView) root
					.findViewById(R.id.history_modify_device_os_version);
			devId = (TextView) root.findViewById(R.id.history_modify_device_id);
			geoIco = (ImageView) root.findViewById(R.id.history_modify_geo_ico);
			address = (TextView) root
					.findViewById(R.id.history_modify_geo_street);
			fragmentContainer = root
					.findViewById(R.id.history_modify_geo_fragment);
			// Same binding as the creation holder but with the modification section's ids, and the
			// map is tagged "modify".
			mapFragment = HistoryMapFragment.newInstance();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.history_modify_geo_fragment, mapFragment,
							"modify").commit();
			bgView = root.findViewById(R.id.view2);
		}

	};

	/**
	 * Chooses which of the note's two action records fill reads and which header string it shows.
	 */
	public enum TYPE {
		CREATE, MODIFY
	}

	public void onDetach() {
		super.onDetach();
		// Drop the support library's child fragment manager so a stale one is not reused after reattach
		try {
			// The field is private to the support Fragment class, so it is opened by reflection. A
			// failure to find or write it is rethrown unchecked.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Ant.d(TAG, "onVreateView");
		long t = -System.nanoTime();
		view = inflater.inflate(R.layout.sp_editor_history, container, false);
		t += System.nanoTime();
		EMP.d(LOG_TAG, DEV, "time to inflate View: "
				+ TimeUnit.NANOSECONDS.toMillis(t) + " millis. " + t
				+ " nanos.");
		// Both holders must be bound here before the delayed fill uses their views.
		createHolder.create(view, fragment1);
		modifyHolder.create(view, fragment2);
		// The scroll view is looked up last. It is only used later, by the touch listener that
		// fill installs.
		scrollView = (ScrollView) view.findViewById(R.id.history_list);
		return view;
	}

	private SPNote note;

	/**
	 * Expects a non-null note whose create and modify records both carry geo data. The coordinates
	 * reach the maps at once, while texts wait for fill.
	 */
	public void update(SPNote note) {
		this.note = note;
		Ant.d(TAG, "call update from fragment");
		createHolder.update(new LatLng(note.create.geo.getLatitude(),
				note.create.geo.getLongitude()));
		modifyHolder.update(new LatLng(note.modify.geo.getLatitude(),
				note.modify.geo.getLongitude()));
	}

	public void setState(EditorCallbacks.State s) {

	}

	@Override
	public boolean onBackPressed() {
		editorCallback.requestClose();
		return true;
	}

	@Override
	public void onDestroyView() {
		Ant.d(TAG, "onDestroy");
		// Map children are removed before super.onDestroyView. commitAllowingStateLoss lets the
		// removal go through even if the state has already been saved.
		FragmentManager fm = getChildFragmentManager();
		if (createHolder.mapFragment != null) {
			fm.beginTransaction().remove(createHolder.mapFragment)
					.commitAllowingStateLoss();
		}
		if (modifyHolder.mapFragment != null) {
			fm.beginTransaction().remove(modifyHolder.mapFragment)
					.commitAllowingStateLoss();
		}
		super.onDestroyView();

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        EMP.d(LOG_TAG, DEV, "onCreate()");
        super.onCreate(savedInstanceState);
    }

	/**
	 * Fill is delayed by 128 ms and runs on the view, so note must already be set through update
	 * by then, or fill reads a null note. A screen paused before then fills on its next resume.
	 */
	@Override
	public void onResume() {
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isResumed())
					return;
				createHolder.fill(TYPE.CREATE);
				modifyHolder.fill(TYPE.MODIFY);
			}
		}, 128);

		Ant.d(TAG, "onResume, fr1 = " + fragment1 + ", fr2 = " + fragment2);
		super.onResume();
	}

}
