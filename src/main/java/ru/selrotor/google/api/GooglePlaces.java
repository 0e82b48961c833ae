/*
 * Builds a nearby search query from the key, the position, the radius, the optional types and the
 * set language. It fetches the query over HTTP and wraps the parsed JSON reply in a PlacesResult.
 */
package ru.selrotor.google.api;

import android.text.TextUtils;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.selrotor.google.api.models.PlacesResult;
import ru.selrotor.google.api.query.Query;

/**
 * Google Places nearby search with the given API key.
 */
public class GooglePlaces {

	private String apiKey;
	private String language = SupportedLanguages.ENGLISH;

	public GooglePlaces(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Places within radius metres of lat,lng; types null or empty means every type.
	 */
	public PlacesResult getPlaces(List<String> types, int radius, double lat, double lng) throws ClientProtocolException, IOException {
		Query query = new Query() {
			{
				// Runs when the anonymous query is created, so key, location, radius and types
				// come before the language parameter added below; types ["cafe", "bar"] become
				// "cafe|bar".
				mQueryBuilder.addParameter("key", apiKey);
				mQueryBuilder.addParameter("location", lat + "," + lng);
				mQueryBuilder.addParameter("radius", String.valueOf(radius));
				if (types != null && !types.isEmpty()) {
					mQueryBuilder.addParameter("types", TextUtils.join("|", types));
				}
			}

			@Override
			public String getUrl() {
				return "https://maps.googleapis.com/maps/api/place/nearbysearch/json";
			}
		};
		query.setLanguage(language);
		// BasicResponseHandler returns the body as text and throws an HttpResponseException, which
		// is a ClientProtocolException, for any status of 300 or above.
		String body = new DefaultHttpClient().execute(new HttpGet(query.toString()), new BasicResponseHandler());
		// A reply that is not a JSON object makes Gson throw rather than yield a result.
		return new PlacesResult(new JsonParser().parse(body).getAsJsonObject());
	}
}
