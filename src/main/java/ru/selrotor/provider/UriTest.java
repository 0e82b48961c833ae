package ru.selrotor.provider;

import android.net.Uri;

import ru.selrotor.ticket.SPLog;

/**
 * Checks, run from the debug activity UriTestings, of how Uri builds the addresses the provider
 * gets: opaque uris rebuilt through buildUpon, and query parameters. Each logs what it found.
 */
public class UriTest {

	private static final String TAG = UriTest.class.getSimpleName();

	private static void check(String name, Object expected, Object actual) {
		boolean ok = expected == null ? actual == null : expected.equals(actual);
		SPLog.d(TAG, name + (ok ? " ok" : " FAILED: expected " + expected + ", got " + actual), false);
	}

	public static void testBuildUponEncodedOpaqueUri() {
		Uri a = new Uri.Builder().scheme("mailto").encodedOpaquePart("nobody%40example").build();
		Uri b = a.buildUpon().fragment("foo").build();
		check("buildUponEncodedOpaque opaque", true, b.isOpaque());
		check("buildUponEncodedOpaque part", "nobody@example", b.getSchemeSpecificPart());
		check("buildUponEncodedOpaque encoded", "nobody%40example", b.getEncodedSchemeSpecificPart());
		check("buildUponEncodedOpaque fragment", "foo", b.getFragment());
	}

	public static void testBuildUponOpaqueUri() {
		Uri a = Uri.fromParts("mailto", "nobody", null);
		Uri b = a.buildUpon().fragment("foo").build();
		check("buildUponOpaque part", "nobody", b.getSchemeSpecificPart());
		check("buildUponOpaque fragment", "foo", b.getFragment());
		Uri c = a.buildUpon().opaquePart("bob").build();
		check("buildUponOpaque replaced", "mailto:bob", c.toString());
	}

	public static void testQueryParameters() {
		Uri uri = Contract.Notes.CONTENT_URI.buildUpon().appendQueryParameter("ID", "a b&c")
				.appendQueryParameter("limit", "10").build();
		check("query ID", "a b&c", uri.getQueryParameter("ID"));
		check("query limit", "10", uri.getQueryParameter("limit"));
		check("query absent", null, uri.getQueryParameter("none"));
		check("query path", Contract.Notes.TABLE_NAME, uri.getLastPathSegment());
	}
}
