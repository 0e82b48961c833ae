package ru.selrotor.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import ru.selrotor.cache.Cache;
import ru.selrotor.data.SPData;
import ru.selrotor.sync.tasks.SPEntityTasksDBHelper;
import ru.selrotor.sync.tasks.SPFileTasksDBHelper;

/**
 * Addresses of the entity tables served by SPProvider. The authority is the one of Cache, so
 * the notes, users, tasks and cache tables all live in the same provider and database.
 */
public class Contract {

	/**
	 * Sharing Cache's authority lets SPProvider serve these tables and the cache tables through
	 * one uri space.
	 */
	public static final String AUTHORITY = Cache.AUTHORITY;
	/** The root uri; SPProvider maps it to the note table. */
	public static final Uri AUTHORITY_URI = Cache.AUTHORITY_URI;

	/** The note table of SPData.CREATE_TABLE_NOTES. */
	public static final class Notes implements BaseColumns {
		public static final String TABLE_NAME = SPData.TABLE_NAME;
		public static final String CONTENT_PATH = TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
	}

	/**
	 * The user table: the columns of SPEntity.getContentValues plus the devices of SPUser and its
	 * sync flag. ID is UNIQUE, so an insert replaces the stored user.
	 */
	public static final class User implements BaseColumns {
		/**
		 * The table name is also the path segment, and it must stay listed in SPProvider.TABLES.
		 */
		public static final String TABLE_NAME = "user";
		public static final String CONTENT_PATH = TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

		/**
		 * Through SPProvider's REPLACE insert, a user with an existing ID deletes the old row. The
		 * new row gets a new _id, and columns missing from the values become NULL.
		 */
		public static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID TEXT UNIQUE NOT NULL, type TEXT, ownerID TEXT,"
				+ " status INTEGER, shared INTEGER, history TEXT, relations TEXT, create_TS INTEGER,"
				+ " create_srvTS INTEGER, create_devID TEXT, create_geo_lat TEXT, create_geo_lng TEXT,"
				+ " create_geo_acc TEXT, create_geo_inf TEXT, modify_TS INTEGER, modify_srvTS INTEGER,"
				+ " modify_devID TEXT, modify_geo_lat TEXT, modify_geo_lng TEXT, modify_geo_acc TEXT,"
				+ " modify_geo_inf TEXT, strucVer TEXT, cmdTS TEXT, is_draft INTEGER, devices TEXT, sync INTEGER);";
	}

	/** The entity sync tasks of SPEntityTasksDBHelper. */
	public static final class EntityTasks {
		public static final String TABLE_NAME = SPEntityTasksDBHelper.TABLE_NAME;
		public static final String CONTENT_PATH = TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
	}

	/** The file sync tasks of SPFileTasksDBHelper. */
	public static final class FileTasks {
		public static final String TABLE_NAME = SPFileTasksDBHelper.TABLE_NAME;
		public static final String CONTENT_PATH = TABLE_NAME;
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
	}
}
