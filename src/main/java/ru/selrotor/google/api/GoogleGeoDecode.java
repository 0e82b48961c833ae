/*
 * Turns an address string or a latitude/longitude pair into a DecodeResult by building a
 * GeoDecodeQuery, sending it as an HTTP GET and parsing the JSON body. The instance methods
 * decodeAddress, decodeLocation and decode block the calling thread and throw on protocol or IO
 * errors. The static overloads wrap these calls in GeoSearchTask or GeoDecodeTask so the work runs
 * in the background and the result reaches a GeoDecodeListener. Each task calls
 * beforeDecodeStarted first and then onSearchDone or onDecodeDone with the result, or with null
 * after a caught exception, unless stop() was called before it finished. The language field is
 * read each time a query is built.
 */
package ru.selrotor.google.api;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import params.EMP;

import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.query.GeoDecodeQuery;

public class GoogleGeoDecode {
	private static final String LOG_TAG = GoogleGeoDecode.class.getSimpleName();
	/**
	 * Copied into every query at build time; "en" unless setLanguage was called.
	 */
	private String language = "en";

	

	/**
	 * Execute API query and return the result back
	 * */
	private JsonObject executeRequest(String sRequest) throws ClientProtocolException, IOException {

		// A new client is created for each request. BasicResponseHandler throws
		// HttpResponseException, a ClientProtocolException, for statuses of 300 and above, so only
		// successful bodies reach the parser. A body that is not a JSON object makes
		// getAsJsonObject throw an unchecked IllegalStateException, which the tasks do not catch.
		HttpClient httpclient = new DefaultHttpClient();

		// Prepare a request object
		HttpGet httpget = new HttpGet(sRequest);

		//Handler for response
		ResponseHandler<String> handler = new BasicResponseHandler();

		//Execute request and get the response as string
		String body = httpclient.execute(httpget,handler);

		//Create json parser
		JsonParser parser = new JsonParser();

		//parse response body and get as a json object
		JsonObject jsonResponse =  parser.parse(body).getAsJsonObject();
		
		return jsonResponse;
	}

	/**
	 * Decode Geo address
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 * 
	 * */ 
	public DecodeResult decodeAddress(String sAddress) throws ClientProtocolException, IOException{

		//Execute request
		GeoDecodeQuery decodeQuery = new GeoDecodeQuery(sAddress);
		// The language must be set before toString builds the query text, or the request goes out
		// without it.
		decodeQuery.setLanguage(language);
		DecodeResult decodeResult = new DecodeResult(executeRequest(decodeQuery.toString()));
		return decodeResult;
	}

	/**
	 * Decode Geo address
	 * 
	 * */ 
	public static void decodeAddress(String sAddress, GoogleGeoDecode googleGeoDecode, GeoDecodeListener geoDecodeListener){

		//Execute request
		GeoSearchTask geoSearchTask = new GeoSearchTask(googleGeoDecode, geoDecodeListener);
		// AsyncTask.execute must be called on the main thread, and a task instance runs only once.
		// This helper gives the caller no handle to the task, so stop() is only usable when a
		// GeoSearchTask is built directly.
		geoSearchTask.execute(sAddress);

	}
	/**
	 * Decode Geo location
	 * 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 * 
	 * */
	public DecodeResult decodeLocation(Double dLat, Double dLong) throws ClientProtocolException, IOException{

		//Execute request
		GeoDecodeQuery decodeQuery = new GeoDecodeQuery(dLat, dLong);
		decodeQuery.setLanguage(language);
		DecodeResult decodeResult = new DecodeResult(executeRequest(decodeQuery.toString()));
		return decodeResult;
	}

	/**
	 * Decode Geo location
	 * 
	 * */
	public static void decodeLocation(Double dLat, Double dLong, GoogleGeoDecode googleGeoDecode, GeoDecodeListener geoDecodeListener){

		//Execute request
		GeoDecodeTask geoDecodeTask = new GeoDecodeTask(googleGeoDecode, geoDecodeListener);
		// Arguments are passed in latitude, longitude order, which GeoDecodeTask.doInBackground
		// reads as params[0] and params[1].
		geoDecodeTask.execute(dLat, dLong);
	}

	public static class GeoSearchTask extends AsyncTask<String, Void, DecodeResult> {
		private static final String LOG_TAG = GeoDecodeTask.class.getSimpleName();

		private GoogleGeoDecode googleGeoDecode;
		private GeoDecodeListener geoDecodeListener;
		/**
		 * Setting this does not cancel the request; the network call still finishes and only the
		 * listener callback in onPostExecute is skipped.
		 */
		private boolean stopped;

		public GeoSearchTask(GoogleGeoDecode googleGeoDecode, GeoDecodeListener geoDecodeListener) {
			// Rejecting nulls here makes a bad argument fail at construction instead of later
			// inside a callback on the main thread.
			if(googleGeoDecode == null || geoDecodeListener == null) {
				throw new NullPointerException("one of params is null");
			}
			this.googleGeoDecode = googleGeoDecode;
			this.geoDecodeListener = geoDecodeListener;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work starts, so the listener can show
			// progress.
			geoDecodeListener.beforeDecodeStarted();
			super.onPreExecute();
		}

		@Override
		protected DecodeResult doInBackground(String... params) {
			try {
				DecodeResult decodeResult = googleGeoDecode.decodeAddress(params[0]);
				return decodeResult;
			} catch (ClientProtocolException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}
			// After a caught exception the listener receives onSearchDone(null), so listeners must
			// handle a null result.
			return null;
		}

		@Override
		protected void onPostExecute(DecodeResult result) {
			// The stopped check suppresses the callback but not the work; super is still called in
			// both cases.
			if(!stopped) {
				geoDecodeListener.onSearchDone(result);
			}
			super.onPostExecute(result);
		}

		public void stop() {
			stopped = true;
		}

		public boolean isStopped() {
			return stopped;
		}
	}

	public static class GeoDecodeTask extends AsyncTask<Double, Void, DecodeResult> {
		private static final String LOG_TAG = GeoDecodeTask.class.getSimpleName();

		private GoogleGeoDecode googleGeoDecode;
		private GeoDecodeListener geoDecodeListener;
		private boolean stopped;

		public GeoDecodeTask(GoogleGeoDecode googleGeoDecode, GeoDecodeListener geoDecodeListener) {
			if(googleGeoDecode == null || geoDecodeListener == null) {
				throw new NullPointerException("one of params is null");
			}
			this.googleGeoDecode = googleGeoDecode;
			this.geoDecodeListener = geoDecodeListener;
		}

		@Override
		protected void onPreExecute() {
			geoDecodeListener.beforeDecodeStarted();
			super.onPreExecute();
		}

		@Override
		protected DecodeResult doInBackground(Double... params) {
			try {
				// decode forwards to the blocking decodeLocation(Double, Double). The static
				// decodeLocation overload is not chosen because it takes four arguments.
				DecodeResult decodeResult = googleGeoDecode.decode(params[0], params[1]);
				return decodeResult;
			} catch (ClientProtocolException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				EMP.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(DecodeResult result) {
			if(!stopped) {
				// Coordinate lookups report through onDecodeDone, and address searches through
				// onSearchDone.
				geoDecodeListener.onDecodeDone(result);
			}
			super.onPostExecute(result);
		}

		public void stop() {
			stopped = true;
		}

		public boolean isStopped() {
			return stopped;
		}
	}

	/**
	 * Same as the instance decodeLocation, giving GeoDecodeTask a two-argument call that cannot
	 * resolve to the static four-argument overload.
	 */
	public DecodeResult decode(Double dLat, Double dLong) 
			throws ClientProtocolException, IOException{
		DecodeResult decodeResult = decodeLocation(dLat, dLong);
		return decodeResult;
	}
	/**
	 * Both tasks call beforeDecodeStarted. GeoSearchTask then calls onSearchDone and GeoDecodeTask
	 * calls onDecodeDone, each on the main thread and with null after a failure.
	 */
	public static interface  GeoDecodeListener {
		public void beforeDecodeStarted();
		public void onSearchDone(DecodeResult result);
		public void onDecodeDone(DecodeResult result);
		
	}

	/**
	 * Only queries built after this call use the new value. That includes tasks already started
	 * whose background step has not yet built its query.
	 */
	public void setLanguage(String language){
		this.language = language;
	}

}
