/*
 * Stores the access records of all users in one JSON file under the current run's root folder, as
 * a single object keyed by user ID. Every operation reads the whole file into memory. save and
 * remove then write the whole object back. load finds a record by email rather than by ID. The run
 * info sits in an AtomicReference that onRunInfoChanged replaces, so the file location follows the
 * latest run info.
 */
package ruslan.research.access;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.info.SPRunInfoChangeListener;
import ru.selrotor.utils.BNUtils;

public class SPAccessInfoSaveHelper implements SPRunInfoChangeListener {

	public static final String TAG = SPAccessInfoSaveHelper.class.getSimpleName();
	public final static String USERS_FILE_NAME = "/users/users.bndata";// root/users/users.bndata

	private AtomicReference<SPRunInfo> refRunInfo = new AtomicReference<>();

	public SPAccessInfoSaveHelper(SPRunInfo runInfo) {
		refRunInfo.set(runInfo);
	}

	public SPAccessInfo load(String email) throws IOException {

		JsonObject json = loadByEmail(email);

		// Returns null when the file is missing or no record has this email.
		return json == null ? null : SPAccessInfo.parse(json);

	}

	public void save(SPAccessInfo accessInfo) throws IOException {

		JsonObject json = accessInfo.toJson();

		// A record with the same user ID is replaced, since JsonObject.add overwrites an existing
		// key.
		save(accessInfo.getUserID(), json);

	}

	private JsonObject loadByEmail(String email) throws IOException {
		JsonObject userInfo = null;

		// load json
		JsonObject allUsersInfo = loadAll();

		// search by email
		if (allUsersInfo != null) {

			// Scans records in the file's key order, and the first record whose auth_email equals
			// the argument wins. email must not be null, and every record must hold auth_email, or
			// the lookup throws.
			for (Map.Entry<String, JsonElement> entry : allUsersInfo.entrySet()) {

				userInfo = entry.getValue().getAsJsonObject();

				String e = userInfo.get("auth_email").getAsString();

				if (email.equals(e)) {

					break;

				}

				// Reset so that finishing the loop without a match returns null instead of the
				// last record checked.
				userInfo = null;

			}

		}

		return userInfo;
	}

	private void save(String id, JsonObject json) throws IOException {

		// load json
		JsonObject allUsersInfo = loadAll();

		if (allUsersInfo == null) {

			allUsersInfo = new JsonObject();

		}

		// add by id
		allUsersInfo.add(id, json);

		// save json
		saveAll(allUsersInfo);

	}

	/**
	 * A missing file or an unknown ID leaves the file untouched, because nothing is written.
	 */
	public void remove(String id) throws IOException {

		// load json
		JsonObject allUsersInfo = loadAll();

		if (allUsersInfo != null && allUsersInfo.has(id)) {

			allUsersInfo.remove(id);

			// save json
			saveAll(allUsersInfo);

		}

	}

	/**
	 * Returns null when the file is absent. Otherwise the whole file is read as UTF-8 and must
	 * parse to a JSON object, or the cast throws.
	 */
	private JsonObject loadAll() throws IOException {
		JsonObject json = null;

		File file = getUsersFile();

		if (file.exists()) {

			InputStream is = new FileInputStream(file);

			try {

				// read
				String string = BNUtils.toString(is, "UTF-8");

				JsonParser parser = new JsonParser();

				json = (JsonObject) parser.parse(string);

			} finally {

				// Closed in finally so that a read or parse failure still releases the stream.
				is.close();

			}

		}

		return json;
	}

	private void saveAll(JsonObject allUsersInfo) throws IOException {

		// create
		File file = getUsersFile();

		if (!file.exists()) {

			// When the file is new, the File returned by SPFileUtils.createFile replaces the one
			// built here.
			file = SPFileUtils.createFile(file.getPath());

		}

		// write
		OutputStream os = new FileOutputStream(file);

		// The whole file is rewritten with the compact JSON text. Closing the writer flushes it
		// before os is closed in finally.
		try {

			Writer writer = new OutputStreamWriter(os);

			writer.write(allUsersInfo.toString());

			writer.close();

		} finally {

			os.close();

		}

	}

	private File getUsersFile() {

		// Resolved on every call, so a run info change takes effect on the next read or write.
		File rootFolder = refRunInfo.get().getRootFolder();

		File usersFile = new File(rootFolder, USERS_FILE_NAME);

		return usersFile;
	}

	@Override
	public void onRunInfoChanged(SPRunInfo runInfo) {
		refRunInfo.set(runInfo);
	}

}
