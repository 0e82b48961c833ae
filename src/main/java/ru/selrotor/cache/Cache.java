package ru.selrotor.cache;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the content provider authority and one nested contract class per cache table; every
 * table's CONTENT_URI and CONTENT_TYPE are built from AUTHORITY, so changing it changes every URI
 * and MIME type at once.
 */
public class Cache {
	/**
	 * The authority for the selrotor provider
	 */
	public static final String AUTHORITY = "com.selrotor.provider.SPProvider";
	/**
	 * A content:// style uri to the authority for the selrotor provider
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Contract for the cache_cells table: column names plus its create statement. NOTE_ID and
	 * STORE_ID are the only NOT NULL columns, so an insert without either of them fails.
	 */
	public static final class CalendarCell implements BaseColumns {

		/**
		 * This name is used both as the SQL table name and as the URI path segment, so renaming it
		 * changes both the schema and the provider address.
		 */
		public static final String TABLE_NAME = "cache_cells";
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri
				.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

		public static final String CONTENT_PATH = TABLE_NAME;

		/**
		 * For example this gives
		 * "vnd.android.cursor.dir/vnd.com.selrotor.provider.SPProvider.cache_cells", a
		 * directory-style type for many rows.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ AUTHORITY + "." + CONTENT_PATH;

		/** String (note id) calendar cell unique id */
		public static final String NOTE_ID = "noteID";
		/** String (store id) location of note */
		public static final String STORE_ID = "storeID";
		/** day number in DateTime.getDayKey() format */
		public static final String DAY_KEY = "dayKey";
		/** Cell index in day */
		public static final String DAY_INDEX = "dayIndex";
		/** String (message) note message of calendar cell */
		public static final String NOTE_MESSAGE = "noteMessage";
		/** 1 if this calendar cell is protected */
		public static final String IS_PROTECTED = "isProtected";
		/** 1 if note from calendar cell repeat notes */
		public static final String IS_REPEAT = "isRepeat";
		/** 1 if note from calendar cell is selected (moved) */
		public static final String IS_EDITING = "isEditing";
		/** type of note reference */
		public static final String TYPE = "type";
		/** cell's sync status */
		public static final String SYNC_STATUS = "syncStatus";
		/** String (id) unique id for attachment */
		public static final String ATTACHMENT_ID = "attachmentID";
		/** integer count of attachments */
		public static final String ATTACHMENT_NUM = "attachmentNum";
		/** Integer current attachment version */
		public static final String ATTACHMENT_VERSION = "attachmentVersion";
		/** String local attachment path */
		public static final String ATTACHMENT_PATH = "attachmentPath";
		/** cell left bound */
		public static final String RECT_LEFT = "rectLeft";
		/** cell top bound */
		public static final String RECT_TOP = "rectTop";
		/** cell right bound */
		public static final String RECT_RIGHT = "rectRight";
		/** cell bottom bound */
		public static final String RECT_BOTTOM = "rectBottom";
		/** event start in MS */
		public static final String START_MS = "startMS";
		/** event end in MS */
		public static final String END_MS = "endMS";
		/** String with the day load values */
		public static final String DAYLOAD = "dayLoad";

		/** SQL table create command for cache_cells */
		public static final String CREATE_TABLE_COMMAND = 
			      "CREATE TABLE " + TABLE_NAME + 
			" (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ NOTE_ID		+ " TEXT NOT NULL," 
			+ STORE_ID		+ " TEXT NOT NULL,"
			
			+ DAY_KEY		+ " INTEGER, " 
			+ DAY_INDEX		+ " INTEGER, " 
			+ NOTE_MESSAGE	+ " TEXT, " 
			+ IS_PROTECTED	+ " INTEGER, "
			+ IS_REPEAT		+ " INTEGER, " 
			+ IS_EDITING	+ " INTEGER, "
			+ TYPE			+ " INTEGER, " 
			+ SYNC_STATUS	+ " INTEGER, " 
			+ ATTACHMENT_ID		+ " TEXT, "
			+ ATTACHMENT_NUM	+ " INTEGER, " 
			+ ATTACHMENT_VERSION	+ " INTEGER, "
			+ ATTACHMENT_PATH		+ " TEXT, "
			+ RECT_LEFT		+ " REAL, " 
			+ RECT_TOP		+ " REAL, " 
			+ RECT_RIGHT	+ " REAL, " 
			+ RECT_BOTTOM	+ " REAL, " 
			+ START_MS		+ " INTEGER, "
			+ END_MS		+ " INTEGER, "
			+ DAYLOAD		+ " TEXT "
			+ " ); ";

	}

	/**
	 * Contract for the cache_days table, which holds one summary row per day. DAY_KEY is UNIQUE,
	 * so a second insert for the same day violates the constraint instead of adding a row.
	 */
	public static final class Day implements BaseColumns {

		/**
		 * Shared by the SQL table name and the URI path segment.
		 */
		public static final String TABLE_NAME = "cache_days";
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri
				.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

		public static final String CONTENT_PATH = TABLE_NAME;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ AUTHORITY + "." + CONTENT_PATH;

		/** Integer day number in DateTime.getDayKey() format, unique */
		public static final String DAY_KEY = "dayKey";
		/** Integer note number to show in calendar tab  */
		public static final String NUM_NOTES = "numNotes";
		/** Integer event number to show in calendar tab  */
		public static final String NUM_EVENTS = "numEvents";
		/** String with the day load values */
		public static final String DAY_LOAD = "dayLoad";

		/** SQL table create command for cache_days*/
		public static final String CREATE_TABLE_COMMAND = "CREATE TABLE "
				+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DAY_KEY + " INTEGER UNIQUE, " + NUM_EVENTS + " INTEGER, " + NUM_NOTES
				+ " INTEGER, " + DAY_LOAD + " TEXT);";

	}

	/**
	 * Contract for the alarms table. Nothing here is NOT NULL or UNIQUE, so several rows may share
	 * a note id and day.
	 */
	public static final class Alarms implements BaseColumns {
		/**
		 * Shared by the SQL table name and the URI path segment.
		 */
		public static final String TABLE_NAME = "alarms";

		public static final Uri CONTENT_URI = Uri
				.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

		public static final String CONTENT_PATH = TABLE_NAME;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ AUTHORITY + "." + CONTENT_PATH;

		/** String id of note that was received alarm */
		public static final String NOTE_ID = "noteID";
		/** Integer note day in DateTime.getDayKey() format */
		public static final String DAY_KEY = "dayKey";
		/** String alarm message */
		public static final String MESSAGE = "message";
		/** Integer event or transaction local time when this alarm must be activated */
		public static final String EVENT_MS = "eventMS";
		/** Integer remind interval */
		public static final String DELTA_MS = "deltaMS";
		/** Integer alarm event note type */
		public static final String TYPE = "type";
		/** String id of the user who owns this alarm */
		public static final String OWNER_ID = "ownerID";

		/** SQL table create command for alarms */
		public static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + TABLE_NAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTE_ID
				+ " TEXT, " + DAY_KEY
				+ " INTEGER," + MESSAGE +" TEXT, " 
				+ EVENT_MS + " INTEGER, " + DELTA_MS + " INTEGER, " + TYPE + " INTEGER, " + OWNER_ID + " TEXT "
				 + " ); ";

	}

	/**
	 * Contract for the cache_notes table. Both message columns use COLLATE NOCASE, so comparisons
	 * and sorting on them ignore case. EVENT_START_MS maps to the column "eventMS", not
	 * "eventStartMS"; queries must use the constant, not a guessed name.
	 */
	public static final class NoteCell implements BaseColumns {

		/**
		 * Shared by the SQL table name and the URI path segment.
		 */
		public static final String TABLE_NAME = "cache_notes";
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

		public static final String CONTENT_PATH = TABLE_NAME;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY
				+ "." + CONTENT_PATH;


		/** String (note id) notes unique id */
		public static final String NOTE_ID = "noteID";
		/** String (store id) location of note */
		public static final String STORE_ID = "storeID";
		
		/** String (owner id) owner of note */
		public static final String OWNER_ID = "ownerID";
		
		/** day number in DateTime.getDayKey() format */
		public static final String DAY_KEY = "dayKey";
		/** Time when note is created **/
		public static final String CREATE_MS = "createMS";
		/** location where note was created */
		public static final String CREATE_LOCATION = "createLocation";
		/** ID of device where note was created */
		public static final String CREATE_DEVICE = "createDevice";
		/** Time when note is edited last time **/
		public static final String MODIFY_MS = "modifyMS";
		/** location where note was edited last time */
		public static final String MODIFY_LOCATION = "modifyLocation";
		/** ID of device where note was edited last time */
		public static final String MODIFY_DEVICE = "modifyDevice";
		/** String (message) note message */
		public static final String NOTE_MESSAGE = "noteMessage";
		/**
		 * String (message) note message
		 * WITHOUT ANY TAGS
		 * */
		public static final String NOTE_MESSAGE_NOTAG = "noteMessageNoTag";
		/** 1 if this note has password protection */
		public static final String HAS_PASS = "hasPass";
		/** 1 if note from calendar cell repeat notes */
		public static final String IS_REPEAT = "isRepeat";
		/** complete state */
		public static final String COMPLETE_STATE = "completeState";		
		/** is this note selected - 1 if yes
		 * <b>Only UI property(user can move cells)</b>*/
		public static final String IS_SELECTED = "isSelected";		
		/** count of notifications (alarms, transactions) */
		public static final String ALARM_NUM = "alarmNum";
		/** integer note type */
		public static final String TYPE = "type";
		/** 1 if note is removed */
		public static final String IS_REMOVED = "isRemoved";
		/** cell's sync status */
		public static final String SYNC_STATUS = "syncStatus";
		/** event start in MS */
		public static final String EVENT_START_MS = "eventMS";
		/** event end in MS */
		public static final String EVENT_END_MS = "eventEndMS";
		/** String (id) unique id for attachment */
		public static final String ATTACHMENT_ID = "attachmentID";
		/** integer count of attachments */
		public static final String ATTACHMENT_NUM = "attachmentNum";
		/** String local attachment path */
		public static final String ATTACHMENT_PATH = "attachmentPath";
		/** Integer current attachment version */
		public static final String ATTACHMENT_VERSION = "attachmentVersion";
		/** number of ms used for sorting */
		public static final String SORT_MS = "sortMS";		

		/** SQL table create command for cache_notes*/
		public static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + TABLE_NAME + 
				" (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NOTE_ID		+ " TEXT, " 
				+ STORE_ID		+ " TEXT, "
				+ DAY_KEY		+ " INTEGER,"
				+ CREATE_MS		+ " INTEGER, " 
				+ CREATE_LOCATION	+ " INTEGER, " 
				+ CREATE_DEVICE	+ " TEXT, " 
				+ MODIFY_MS		+ " INTEGER, " 
				+ MODIFY_LOCATION	+ " INTEGER, "
				+ MODIFY_DEVICE	+ " TEXT, " 
				+ NOTE_MESSAGE	+ " TEXT COLLATE NOCASE, " 
				+ NOTE_MESSAGE_NOTAG	+ " TEXT COLLATE NOCASE, "				
				+ HAS_PASS	+ " INTEGER, " 
				+ TYPE	+ " INTEGER, " 
				+ IS_SELECTED	+ " INTEGER, "
				+ COMPLETE_STATE	+ " INTEGER, "
				+ ALARM_NUM		+ " INTEGER, "
				+ IS_REPEAT		+ " INTEGER, "
				+ IS_REMOVED	+ " INTEGER, "
				+ SYNC_STATUS + " INTEGER, "
				+ EVENT_START_MS		+ " INTEGER, "
				+ EVENT_END_MS		+ " INTEGER, "
				+ ATTACHMENT_ID		+ " TEXT, "
				+ ATTACHMENT_NUM	+ " INTEGER, " 
				+ ATTACHMENT_PATH	+ " TEXT, " 
				+ ATTACHMENT_VERSION	+ " INTEGER, " 
				+ SORT_MS 		+ " INTEGER "
				+ " ); ";

	}

}
