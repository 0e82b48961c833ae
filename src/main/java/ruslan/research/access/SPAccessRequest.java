/*
 * Sends one server authentication request and turns the reply into a status code, plus an
 * SPAccessInfo on success. request stores the credentials and builds a body with email and
 * password hash. It then passes itself to SPSyncContext.requestAccess as the response handler.
 * handleResponse sets authStatus and accessInfo, and request reads authStatus as soon as
 * requestAccess returns.
 */
package ruslan.research.access;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import ru.selrotor.ticket.SPLog;

import ruslan.research.sync.SPSyncContext;

public class SPAccessRequest implements SPSyncContext.Handler {

	public static final String TAG = SPAccessRequest.class.getSimpleName();

	private SPSyncContext sync;
	private int authStatus;
	private SPAccessInfo accessInfo;
	private String email, passHash;

	public SPAccessRequest(SPSyncContext sync) {
		this.sync = sync;
	}

	/**
	 * 
	 * @return 1Ok 2BadPassword 3EmailNotFound 4ServerError
	 * @throws Throwable
	 */
	public int request(String email, String passHash) throws Throwable {
		// Kept in fields because handleResponse builds the SPAccessInfo with them, and parsing
		// that response does not read them from the JSON.
		this.email = email;
		this.passHash = passHash;


		// make data
		JsonObject data = makeRequestData(email, passHash);

		Log.d(TAG, "request access");


		// request
		sync.requestAccess(data, this);


		// If the handler was not called, this is the previous request's status, or 0 on a new
		// instance.
		return authStatus;
	}

	private JsonObject makeRequestData(String email, String passHash) {

		JsonObject obj = new JsonObject();

		obj.addProperty("auth_email", email);

		obj.addProperty("auth_passwrdHash", passHash);


		return obj;
	}

	@Override
	public void handleResponse(int code, InputStream is) throws IOException {

		Log.d(TAG, "handle code = " + code);


		// Reset first, so any path short of success leaves no access info and status 4.
		accessInfo = null;
		authStatus = 4;

		// Two layers decide the status: the HTTP code must be 200, then srvMessageCode in the body
		// picks the result. For example, HTTP 200 with srvMessageCode 404 gives status 3.
		switch (code) {
			case 200: {
				JsonObject obj = SPSyncContext.readJson(is).getAsJsonObject();

				Log.d(TAG, "response received");


				int jsonCode = obj.get("srvMessageCode").getAsInt();

				switch (jsonCode) {
					case 200: {

						// srvTime is optional on success. When it is present, the sync context's
						// server timestamp is updated.
						if (obj.has("srvTime")) {
							long srvTS = obj.get("srvTime").getAsLong();
							this.sync.updateSrvTS(srvTS);
						}

						JsonObject data = obj.get("data").getAsJsonObject();

						Log.d(TAG, "access data received");

						accessInfo = parseAccessInfo(data, email, passHash);

						authStatus = 1;

						break;
					}
					case 401:
					case 403: {
						authStatus = 2;
						break;
					}
					case 404: {
						authStatus = 3;
						break;
					}
					case 406: {

						// A 406 reply must carry srvTime. The server timestamp is updated, then
						// the case falls through to status 4.
						long srvTS = obj.get("srvTime").getAsLong();
						this.sync.updateSrvTS(srvTS);
						// falls through
					}
					default: {
						authStatus = 4;
						break;
					}
				}

				break;
			}
			default: {
				authStatus = 4;
			}
		}

	}

	// ------------------------------------------------------------------ parse
	static SPAccessInfo parseAccessInfo(JsonObject json, String email, String passHash) {

		SPLog.d(TAG, "parseAccessInfo", true);


		SPAccessInfo accessInfo = SPAccessInfo.parse(json, email, passHash);

		return accessInfo;
	}

	public SPAccessInfo getAccessInfo() {
		return accessInfo;
	}

}
