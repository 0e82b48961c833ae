/*
 * Tests NotesServer over real HTTP, with its storage in a temporary folder. call sends a request,
 * keeps the status code in code and parses the JSON body from the normal or error stream. apiUrl
 * signs a request URL: the MD5 of method, parameter, timestamp and device is lowercased with the
 * user ID and the secret key appended. Slices of that string, chosen by the account's
 * auth_algorithm pairs, are then hashed again. The single test covers sign-up, sign-in answers,
 * signature checks and which device queue a posted note reaches.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The replacement server as the client talks to it (the client's own classes don't compile yet). */
public class NotesServerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	NotesServer server;
	String base;
	/**
	 * Status of the last call; each call overwrites it, and assertions read it right after.
	 */
	int code;

	@Before public void start() throws Exception {
		server = new NotesServer(tmp.getRoot());
		base = "http://localhost:" + server.start(0);
	}

	@After public void stop() {
		server.stop();
	}

	JsonObject call(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Only requests with a body open the output stream, so GET calls send none.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		code = c.getResponseCode();
		// For codes of 400 and up HttpURLConnection throws from getInputStream, so the body is
		// read from the error stream; error answers must be JSON objects too.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** SPSyncUtils.getApiUrl + getSign, step by step. */
	static String apiUrl(JsonObject acc, String method, String dev, String param, boolean badKey) throws Exception {
		// A key derived from another phrase makes the signature wrong while the rest of the URL
		// stays valid.
		String sk = badKey ? md5("another key") : acc.get("auth_secretKey").getAsString();
		String uid = acc.get("ID").getAsString(), ts = String.valueOf(System.currentTimeMillis() / 1000);
		String s = (md5(method + param + ts + dev) + uid).toLowerCase() + sk;
		StringBuilder cut = new StringBuilder();
		// Each entry is an [offset, length] pair; append copies s from offset up to offset+length,
		// and a pair past the end of s throws.
		for (com.google.gson.JsonElement p : acc.getAsJsonArray("auth_algorithm")) {
			int off = p.getAsJsonArray().get(0).getAsInt();
			cut.append(s, off, off + p.getAsJsonArray().get(1).getAsInt());
		}
		// run-1 matches the r parameter given at sign-in.
		return acc.get("auth_apiNode").getAsString() + "v2/u:" + uid + "_s:" + md5(cut.toString()) + "_d:" + dev + "_r:run-1_t:" + ts + "/" + param;
	}

	@Test public void signInAnswersFromItsUserStoreAndTheApiChecksTheSignature() throws Exception {
		// The sign-up email has a leading space and capitals, yet sign-in below with the
		// lowercased, trimmed form finds the account.
		JsonObject reg = call("POST", base + "/auth/v2/signUp/?d=dev-a", "{\"email\":\" Ann@Example.org\",\"password\":\"pw\",\"save\":1}");
		assertEquals(200, code);
		JsonObject acc = reg.getAsJsonObject("result");
		assertEquals(md5("pw"), acc.get("auth_passwrdHash").getAsString());
		assertEquals(1, acc.get("auth_savePasswrd").getAsInt());

		String signIn = base + "/auth/v2/signIn/?d=dev-a&r=run-1";
		JsonObject ok = call("POST", signIn, "{\"auth_email\":\"ann@example.org\",\"auth_passwrdHash\":\"" + md5("pw") + "\"}");
		assertEquals(200, ok.get("srvMessageCode").getAsInt());
		JsonObject data = ok.getAsJsonObject("data");
		assertEquals(acc.get("ID"), data.get("ID"));
		assertTrue(data.get("auth_apiNode").getAsString().startsWith(base) && data.get("auth_fileNode").getAsString().endsWith("/"));
		// A wrong password hash answers 401, while an unknown email answers 404.
		call("POST", signIn, "{\"auth_email\":\"ann@example.org\",\"auth_passwrdHash\":\"" + md5("px") + "\"}");
		assertEquals(401, code);
		call("POST", signIn, "{\"auth_email\":\"bob@example.org\",\"auth_passwrdHash\":\"" + md5("pw") + "\"}");
		assertEquals(404, code);

		// A bad signature answers 401; with a good one, the note n1 not yet posted answers 404.
		call("GET", apiUrl(data, "GET", "dev-a", "entity:n1", true), null);
		assertEquals(401, code);
		call("GET", apiUrl(data, "GET", "dev-a", "entity:n1", false), null);
		assertEquals(404, code);

		// a note posted by device A reaches device B's queue, not A's own
		call("POST", apiUrl(data, "POST", "dev-a", "entity:n1", false), "{\"ID\":\"n1\",\"type\":\"note\",\"status\":1}");
		assertEquals(200, code);
		// Device B's query returns the note and counts it in notesCount, while device A's own
		// query returns nothing.
		JsonObject q = call("GET", apiUrl(data, "GET", "dev-b", "query:0.0,10", false), null);
		JsonArray items = q.getAsJsonArray("data");
		assertEquals(1, items.size());
		assertEquals("n1", items.get(0).getAsJsonObject().getAsJsonObject("entity").get("ID").getAsString());
		assertEquals(1, q.getAsJsonObject("status").get("notesCount").getAsInt());
		assertEquals(0, call("GET", apiUrl(data, "GET", "dev-a", "query:0.0,10", false), null).getAsJsonArray("data").size());
	}
}
