/*
 * Holds the provider authority together with the content URI and MIME type of the note table, both
 * built from that authority and the note path.
 */
package ruslan.research.db;

import android.content.ContentResolver;
import android.net.Uri;

public class SPDataContract {

	public static final String APPLICATION_NAME = "Bossnote";
	public static final String AUTHORITY = "com.selrotor.provider.SPDataProvider";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	public static final class Note {

		public static final String CONTENT_PATH = "note";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
		/**
		 * With the Android constant this gives
		 * "vnd.android.cursor.dir/vnd.com.selrotor.provider.SPDataProvider.note", a directory type
		 * for many rows.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "."
				+ CONTENT_PATH;

	}

}
