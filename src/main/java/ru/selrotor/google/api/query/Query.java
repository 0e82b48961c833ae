package ru.selrotor.google.api.query;

import android.net.Uri;

import ru.selrotor.info.SPInfoUtils;

/**
 * A Google web service request: the service URL and its parameters. The request goes to the
 * same path on the server set in SPInfoUtils (this machine by default), not to Google's host.
 */
public abstract class Query {

	protected QueryBuilder mQueryBuilder = new QueryBuilder();

	public abstract String getUrl();

	public void setLanguage(String language) {
		mQueryBuilder.addParameter("language", language);
	}

	@Override
	public String toString() {
		// Only the path of getUrl is used, e.g. server address + /maps/api/place/nearbysearch/json
		// + ?key=K&radius=500&.
		return SPInfoUtils.getAuthAddr() + Uri.parse(getUrl()).getPath() + mQueryBuilder.toString();
	}

	/**
	 * Renders its parameters as "?k=v&k2=v2&", values URL-encoded.
	 */
	public static class QueryBuilder {
		private StringBuilder query = new StringBuilder("?");

		public void addParameter(String key, String value) {
			// Every pair ends with '&', so the last one leaves a trailing '&'.
			query.append(key).append('=').append(Uri.encode(value)).append('&');
		}

		@Override
		public String toString() {
			return query.toString();
		}
	}
}
