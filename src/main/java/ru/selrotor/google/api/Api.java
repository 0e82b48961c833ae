/*
 * Runs two background lookups from a latitude/longitude pair: PlacesLoader asks GooglePlaces for
 * nearby places, and GeoDecode asks GoogleGeoDecode to turn the pair into address details. Both
 * tasks take latitude then longitude as execute arguments and log each address under the "SPMap"
 * tag. They return null when the reply status is not OK or when a protocol or IO exception is
 * caught. Their onPreExecute and onPostExecute overrides only call super, so a caller gets the
 * result by overriding onPostExecute or by calling the task's get().
 */
package ru.selrotor.google.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

import params.EMP;

import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.models.Place;
import ru.selrotor.google.api.models.PlacesResult;
import ru.selrotor.google.api.models.Result;

public class Api {

	/**
	 * Place search on server
	 * 
	 * Params: Location - AsyncTask.execute(Latitude, Longtitude)
	 * Return: List of places
	 * */
	public static class PlacesLoader extends AsyncTask<Double, Void, List<Place>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<Place> doInBackground(Double... params) {
			// API key = server api key
			try {
				GooglePlaces googlePlaces = new GooglePlaces("YOUR_API_KEY");
				ArrayList<String> types = null;
				// params[0] is read as latitude and params[1] as longitude, so execute needs at
				// least two values in that order; with fewer, ArrayIndexOutOfBoundsException is
				// thrown on the worker thread.
				PlacesResult result = googlePlaces.getPlaces(types, 500, params[0], params[1]);
				List<Place> placeList = null;
				// Only an OK status yields the place list; any other status is logged and the
				// method returns null, not an empty list.
				if(result.getStatusCode() == Result.StatusCode.OK) {
					placeList = result.getPlaces();
					for (Place place : placeList) {
						EMP.d("SPMap", place.getAddress());
					}
				} else {
					EMP.d("SPMap", "Status = "+result.getStatusCode());
				}
				return placeList;
			} catch (ClientProtocolException e) {
				EMP.e("SPMap", e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				EMP.e("SPMap", e.getLocalizedMessage());
				e.printStackTrace();
			}
			// Reached only after a caught exception, so callers must treat null as failure as well
			// as a non-OK status.
			return null;
		}

		@Override
		protected void onPostExecute(List<Place> result) {
			super.onPostExecute(result);
		}
		
		
	}
	/**
	 * Geo decoding on server
	 * 
	 * Params: Location - AsyncTask.execute(Latitude, Longtitude)
	 * Return: List of decode details
	 * */
	public static class GeoDecode extends AsyncTask<Double, Void, ArrayList<DecodeDetails>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<DecodeDetails> doInBackground(Double... params) {
			try {
				GoogleGeoDecode decoder = new GoogleGeoDecode();
				// Latitude then longitude, as in PlacesLoader; swapped arguments still make a
				// valid request but for a different point.
				DecodeResult decodeResult = decoder.decodeLocation(params[0], params[1]);
				ArrayList<DecodeDetails> returnList = null;
				// The status is logged before the check so that failed lookups also show in the
				// log; a non-OK status leaves returnList null.
				EMP.d("SPMap", "Status = "+decodeResult.getStatusCode());
				if(decodeResult.getStatusCode() == Result.StatusCode.OK) {
					returnList = decodeResult.getDetails();
					for (DecodeDetails details : returnList) {
						EMP.d("SPMap", "address = "+details.getFormattedAddress());
					}
				}	
				return returnList;
			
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
		protected void onPostExecute(ArrayList<DecodeDetails> result) {
			super.onPostExecute(result);
		}

	}

}
