/*
 * Base activity that keeps the best known user location and reports it to subclasses through two
 * abstract callbacks. Tracking starts in onResume when the network or GPS provider is enabled, and
 * stops in onStop. The platform LocationManager delivers fixes from the passive, network and GPS
 * providers, while the Play services LocationClient only supplies its last known fix once
 * connected. Every fix passes through onLocationChanged, which filters it with
 * GeoUtils.isBetterLocation before updateCurrentLocation stores it. Provider on/off events rerun
 * checkLocationServiceEnabled, which sets the state and may show a dialog pointing to the location
 * settings.
 */
package ru.selrotor.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.selrotor.application.SPRootActivity;

/** Класс для активити которая нуждается в местоположении пользователя */
public abstract class LocationTrackingActivity
		extends SPRootActivity
		implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener,
		android.location.LocationListener
{
	public static final String		LOG_TAG	= SPMap2.class.getSimpleName();
	public static final boolean		DEV		= false;

	/**
	 * Best fix accepted so far. It stays null until the first fix is accepted; after that the same
	 * object is overwritten in place.
	 */
	private Location			currentLocation;

	private LocationClient	locationClient;
	private LocationManager	locationManager;
	/**
	 * These provider flags are only as fresh as the last updateLocationProvidersStates call.
	 */
	boolean											networkEnabled;
	boolean											gpsEnabled;
	boolean											passiveEnabled;
	private LocationState		locationState;

	/**
	 * Whether the disabled-location dialog may still be shown. It is set true in onCreate and
	 * false once the user cancels the dialog, so after a cancel the dialog does not reappear for
	 * this activity instance.
	 */
	private boolean							checkGPSServices;
	private Dialog							gpsAlertDialog;

	public enum LocationState
	{
		DISABLED,
		SEARCHING,
		FOUND
	}

	/** Получить текущие координаты */
	protected Location getCurrentLocation() { return currentLocation; }

	protected boolean hasCurrentLocation() { return currentLocation != null; }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		checkGPSServices = true;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationClient = new LocationClient(this, this, this);
		// Default result in case the activity finishes before a subclass sets another one.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onResume()
	{
		EMP.i(LOG_TAG, "onResume()");
		super.onResume();
		// Проверяет доступность провайдеров местоположения пользователя
		if (checkLocationServiceEnabled()) {
			// Если доступны - запускает их поиск
			startLocationTracking();
		}
	}

	@Override
	protected void onPause()
	{
		EMP.i(LOG_TAG, "onPause()");
		super.onPause();
		// Closes the dialog when the activity leaves the foreground; the check in onResume builds
		// a fresh one if both providers are still off.
		if (gpsAlertDialog != null && gpsAlertDialog.isShowing()) {
			gpsAlertDialog.dismiss();
			gpsAlertDialog = null;
		}
	}

	@Override
	protected void onStop()
	{
		EMP.i(LOG_TAG, "onStop()");
		super.onStop();
		// Undoes the tracking started in onResume, for both the LocationManager listeners and the
		// LocationClient connection.
		stopLocationTracking();
	}

	/** Изменить состояние и вызвать колбэк */
	public void setState(LocationState state)
	{
		// The callback fires on every call, even when the new state equals the old one.
		this.locationState = state;
		onLocationStateChanged(locationState);
	}

	/** Проверить доступность провайдеров */
	private boolean checkLocationServiceEnabled()
	{
		EMP.i(LOG_TAG, "checkLocationServiceEnabled()");
		updateLocationProvidersStates();
		// Only network and GPS count here. With both off and only passive on, the state becomes
		// DISABLED and the method returns false.
		if (!networkEnabled && !gpsEnabled) setState(LocationState.DISABLED);
		else {
			if (currentLocation != null) setState(LocationState.FOUND);
			else setState(LocationState.SEARCHING);
		}

		if (!networkEnabled && !gpsEnabled && checkGPSServices) {
			// An already open dialog is dismissed before a new one is built, so repeated provider
			// events never stack dialogs.
			if (gpsAlertDialog != null && gpsAlertDialog.isShowing()) gpsAlertDialog.dismiss();
			gpsAlertDialog = getGeoDisabledAlert();
			gpsAlertDialog.show();
		}

		return networkEnabled || gpsEnabled;
	}

	/** Проверить доступность обоих провайдеров */
	protected boolean isLocationServicesEnabled()
	{
		updateLocationProvidersStates();
		// Unlike checkLocationServiceEnabled, this needs both providers, so with only network on
		// it returns false.
		return networkEnabled && gpsEnabled;
	}

	private void updateLocationProvidersStates()
	{
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
	}

	/** включить поиск координат */
	private void startLocationTracking()
	{
		EMP.i(LOG_TAG, "startLocationTracking()");
		// The connection completes asynchronously; the last known fix arrives later through
		// onConnected.
		locationClient.connect();
		setState(LocationState.SEARCHING);
		updateLocationProvidersStates();
		EMP.d(
				LOG_TAG,
				false,
				"passive provider:" + passiveEnabled + ", network provider:" + networkEnabled
						+ ", gps provider:" + gpsEnabled);

		// Each enabled provider gets its own limits: passive 10000 ms and 10 m, network 20000 ms
		// and 5 m, GPS 60000 ms and 5 m. Providers that are disabled are not registered.
		if (passiveEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER,
					TimeUnit.SECONDS.toMillis(10), 10,
					this);
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					TimeUnit.SECONDS.toMillis(20), // minTime MSEC
					5,// minDistance meters
					this);
		}
		if (gpsEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					TimeUnit.MINUTES.toMillis(1), // minTime MSEC
					5,// minDistance meters
					this);
		}
	}

	/** Остановить поиск координат и убрать колбэки */
	private void stopLocationTracking()
	{
		EMP.i(LOG_TAG, "stopLocationTracking()");
		// One call removes this listener from every provider registered in startLocationTracking.
		locationManager.removeUpdates(this);
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.unregisterConnectionCallbacks(this);
			locationClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// This one method serves both listener interfaces, so fixes from the platform providers
		// and from onConnected share the same filter.
		boolean hasUpdates = GeoUtils.isBetterLocation(currentLocation, location);

		// если это первое присвоение вызываем колбэк на нахождение
		if (currentLocation == null || locationState != LocationState.FOUND) setState(LocationState.FOUND);

			EMP.d(LOG_TAG, "onLocationChanged()"
					+ "; better ?= " + hasUpdates
					+ ", provider:" + location.getProvider()
					+ ", lat:" + location.getLatitude()
					+ ", lng:" + location.getLongitude()
					+ ", acc:" + location.getAccuracy()
					+ location.getTime());
		if (hasUpdates) updateCurrentLocation(location);
	}

	/**
	 * Если есть текущий лоу переписывает его данные. Если нет текущего лоу просто
	 * присваивает полученный.
	 */
	private void updateCurrentLocation(Location location)
	{
		EMP.i(LOG_TAG, "updateCurrentLocation()");
		// set copies the values into the existing object, so a reference taken earlier from
		// getCurrentLocation sees the new values. The first fix is copied, so the caller's
		// Location object is not kept.
		if (currentLocation != null) {
			currentLocation.set(location);
		} else {
			currentLocation = new Location(location);
		}
		onLocationUpdate(currentLocation);
	}


	/**
	 * Срабатывает когда текущее местоположение определено.
	 * 
	 * @param loc текущее местоположение
	 */
	public abstract void onLocationUpdate(Location loc);

	/**
	 * Срабатывает когда изменяется состояние получения координат.
	 * 
	 * @param state текущее состояние
	 */
	public abstract void onLocationStateChanged(LocationState state);

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		EMP.i(LOG_TAG, false, "onConnectionFailed()");
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		EMP.i(LOG_TAG, false, "onConnected()");
		Location lastLocation = locationClient.getLastLocation();
		if (lastLocation != null) {
			// The last known fix goes through the same comparison as live fixes and can be
			// rejected by it.
			onLocationChanged(lastLocation);
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(lastLocation.getTime());
		}
	}

	@Override
	public void onDisconnected()
	{
		EMP.i(LOG_TAG, false, "onDisconnected()");
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		EMP.i(LOG_TAG, false, "onProviderDisabled(provider:" + provider + ");");
		// Rechecks on every enable or disable event, which can change the state and reopen the
		// dialog.
		checkLocationServiceEnabled();
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		EMP.i(LOG_TAG, false, "onProviderEnabled(provider:" + provider + ");");
		checkLocationServiceEnabled();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		EMP.i(LOG_TAG, false, "onStatusChanged(provider:" + provider + ", status:" + status + ");");
	}

	/**
	 * Возвращает Dialog с сообщением о том что геотрекинг выключен
	 */
	private AlertDialog getGeoDisabledAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		android.content.DialogInterface.OnClickListener clickLis = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				// Opening settings dismisses the dialog without cancelling it, so checkGPSServices
				// stays true and the check in onResume can show the dialog again when the user
				// returns.
				case DialogInterface.BUTTON_POSITIVE: // Settings
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE: // Cancel
					// cancel triggers the OnCancelListener below, which clears checkGPSServices. A
					// back press does the same, because the dialog is cancelable.
					dialog.cancel();
					gpsAlertDialog = null;
					break;
				default:
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelList = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				checkGPSServices = false;
			}
		};
		builder.setTitle("Определение местоположения отключено");
		builder.setMessage("Мы не можем определить, где вы находитесь. Включите функцию \"Моё местоположение\"");
		builder.setCancelable(true);
		builder.setPositiveButton("Настройки", clickLis);
		builder.setNegativeButton("Закрыть", clickLis);
		builder.setOnCancelListener(cancelList);
		return builder.create();
	}

}
