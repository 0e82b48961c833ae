/*
 * Runs a loopback JDK HttpServer whose single context, handle, routes each request by path to
 * sign-in, the web forms, the signed API and file nodes, tickets, the editor zip or the geocoding
 * answer, and always closes the exchange at the end. Node requests carry their credentials in the
 * first path segment. AUTH splits that segment, and sign recomputes the signature from the user's
 * stored key and offset pairs before entity, queue or file runs. Users, entities and lastQTS
 * change only while lock is held, and each change rewrites state.json through save.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's own server, which cannot be had here: sign-in, the account web forms
 * ({@link WebForms}), the sync API node (entities and the queue), the file node, tickets and the
 * rich-editor bundle; and for Google's geocoding endpoint (a plain stand-in that makes an address
 * from the coordinates). Written from what the client sends and reads (ru.selrotor.sync.SPSyncUtils,
 * SPAuthManager, SPQueueLoop/SPQueueHolder, SP2EntityTask, SP2FileTask, SPTicketUtils,
 * SPEditorUpdater, ru.selrotor.google.api.GoogleGeoDecode).
 * Users and entities persist in {dataDir}/state.json; files, tickets under {dataDir}; the editor
 * bundle is served from {dataDir}/editor (holding build.json {"BUILD":n}).
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=stubs.server.NotesServer} (port 8480, data in
 * target/notes-server), or {@code java -cp <classes>:<gson.jar> stubs.server.NotesServer [port [dataDir]]}.
 */
public class NotesServer {
	public static final int DEFAULT_PORT = 8480;
	static final Pattern AUTH = Pattern.compile("u:(.+?)_s:([0-9a-fA-F]+)_d:(.*)_r:([^_]*)(?:_t:(-?\\d+))?");
	static final Pattern SAFE = Pattern.compile("[A-Za-z0-9._,:-]+");

	final File dataDir;
	final Object lock = new Object();
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final WebForms forms = new WebForms(this);
	JsonObject users = new JsonObject();     // email -> {ID, auth_email, auth_passwrdHash, auth_secretKey, auth_algorithm}
	JsonObject entities = new JsonObject();  // userID -> {entityID -> {entity, queueTS, devID}}
	private long lastQTS;
	private HttpServer http;
	private ExecutorService pool;

	public NotesServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		File state = new File(dataDir, "state.json");
		if (state.exists()) {
			JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			users = s.getAsJsonObject("users");
			entities = s.getAsJsonObject("entities");
			lastQTS = s.get("lastQTS").getAsLong();
		}
	}

	/** Starts listening on localhost; port 0 takes a free port. Returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "notes-server"); t.setDaemon(true); return t; });
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : "target/notes-server");
		port = new NotesServer(dir).start(port);
		System.out.println("Notes server on http://localhost:" + port + "/ (data in " + dir.getAbsolutePath() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/auth/v2/signIn/")) signIn(ex);
			else if (path.startsWith("/auth/v2/")) forms.handle(ex, path.substring(9).replace("/", ""), q);
			else if (path.startsWith("/api/v2/")) node(ex, path.substring(8), false);
			else if (path.startsWith("/file/v2/")) node(ex, path.substring(9), true);
			else if (path.equals("/ticket/")) ticket(ex, q.get("tID"));
			else if (path.endsWith("/richEditor/")) editor(ex, q.get("build"));
			else if (path.equals("/maps/api/geocode/json")) send(ex, 200, "application/json", geocode(q).toString().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/onlineSupport/")) send(ex, 200, "text/html; charset=utf-8", "<html><body><h3>Online support</h3></body></html>".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/")) send(ex, 200, "text/plain", "Notes server stand-in\n".getBytes(StandardCharsets.UTF_8));
			else json(ex, 404, null);
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, null);
		} finally {
			ex.close();
		}
	}

	// ---- sign-in ----

	private void signIn(HttpExchange ex) throws IOException {
		JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
		String email = req.get("auth_email").getAsString().toLowerCase(Locale.ROOT).trim();
		String hash = req.get("auth_passwrdHash").getAsString();
		synchronized (lock) {
			JsonObject u = users.getAsJsonObject(email);
			if (u == null)
				json(ex, 404, null);
			else if (!hash.equalsIgnoreCase(u.get("auth_passwrdHash").getAsString()))
				json(ex, 401, null);
			else {
				JsonObject r = new JsonObject();
				r.add("data", access(u, ex));
				json(ex, 200, r);
			}
		}
	}

	/** The sign-in data the client keeps: nodes on this server, as the client reached it. */
	JsonObject access(JsonObject u, HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
		JsonObject d = new JsonObject();
		d.add("ID", u.get("ID"));
		d.addProperty("auth_apiNode", base + "/api/");
		d.addProperty("auth_fileNode", base + "/file/");
		d.add("auth_secretKey", u.get("auth_secretKey"));
		d.add("auth_algorithm", u.get("auth_algorithm"));
		return d;
	}

	/** Creates a user with its own secret key and algorithm; null when the email is taken. */
	JsonObject createUser(String email, String passHash) {
		synchronized (lock) {
			if (users.has(email))
				return null;
			JsonObject u = new JsonObject();
			u.addProperty("ID", hex(16));
			u.addProperty("auth_email", email);
			u.addProperty("auth_passwrdHash", passHash);
			u.addProperty("auth_secretKey", hex(16));
			// pairs (offset, length) into md5hex(32) + userID(32) + secretKey(32), as getSign cuts them;
			// the first pair cuts into the key, else a signature could be made without it
			JsonArray alg = new JsonArray();
			for (int i = 0, n = 4 + random.nextInt(3); i < n; i++) {
				JsonArray pair = new JsonArray();
				int len = 4 + random.nextInt(12);
				pair.add(i == 0 ? 64 + random.nextInt(32 - len) : random.nextInt(96 - len));
				pair.add(len);
				alg.add(pair);
			}
			u.add("auth_algorithm", alg);
			users.add(email, u);
			save();
			return u;
		}
	}

	JsonObject userByID(String id) {
		synchronized (lock) {
			for (Map.Entry<String, JsonElement> e : users.entrySet())
				if (e.getValue().getAsJsonObject().get("ID").getAsString().equals(id))
					return e.getValue().getAsJsonObject();
			return null;
		}
	}

	void deleteUser(JsonObject u) throws IOException {
		synchronized (lock) {
			String id = u.get("ID").getAsString();
			users.remove(u.get("auth_email").getAsString());
			entities.remove(id);
			save();
			File dir = new File(dataDir, "files/" + id);
			if (dir.exists())
				try (Stream<Path> s = Files.walk(dir.toPath())) {
					s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
		}
	}

	void save() {
		JsonObject s = new JsonObject();
		s.add("users", users);
		s.add("entities", entities);
		s.addProperty("lastQTS", lastQTS);
		try {
			dataDir.mkdirs();
			// written aside and moved in, so a reader never sees a half-written file
			Path next = Files.write(new File(dataDir, "state.json.new").toPath(), gson.toJson(s).getBytes(StandardCharsets.UTF_8));
			Files.move(next, new File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- API and file nodes: .../v2/u:{uid}_s:{sig}_d:{devID}_r:{runID}[_t:{devTS}]/{param} ----

	/** The signature as the client's SPSyncUtils.getSign makes it. */
	public static String sign(String userID, int[] alg, String devID, String sk, String method, String param, String devTS) {
		String s = (md5(method + param + devTS + devID) + userID).toLowerCase(Locale.ROOT) + sk;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < alg.length; i += 2)
			sb.append(s, alg[i], alg[i] + alg[i + 1]);
		return md5(sb.toString());
	}

	static int[] alg(JsonArray a) {
		int[] r = new int[a.size() * 2];
		for (int i = 0; i < a.size(); i++) {
			r[2 * i] = a.get(i).getAsJsonArray().get(0).getAsInt();
			r[2 * i + 1] = a.get(i).getAsJsonArray().get(1).getAsInt();
		}
		return r;
	}

	private void node(HttpExchange ex, String rest, boolean fileNode) throws IOException {
		int slash = rest.indexOf('/');
		Matcher m = AUTH.matcher(slash < 0 ? "" : rest.substring(0, slash));
		String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		int refused = fileNode ? 403 : 401; // a 401 to a streamed upload makes the JDK client throw
		if (!m.matches() || (m.group(5) == null) != fileNode) {
			json(ex, 400, null);
			return;
		}
		String uid = m.group(1), devID = m.group(3), param = rest.substring(slash + 1);
		JsonObject u = userByID(uid);
		if (u == null || !m.group(2).equalsIgnoreCase(sign(uid, alg(u.getAsJsonArray("auth_algorithm")), devID,
				u.get("auth_secretKey").getAsString(), method, param, fileNode ? "" : m.group(5)))) {
			json(ex, refused, null);
			return;
		}
		if (fileNode && param.startsWith("file:") && SAFE.matcher(param).matches())
			file(ex, method, new File(dataDir, "files/" + uid + "/" + param.substring(5).replace(':', '_')));
		else if (!fileNode && param.startsWith("entity:"))
			entity(ex, method, uid, devID, param.substring(7));
		else if (!fileNode && param.startsWith("query:"))
			queue(ex, uid, devID, param.substring(6));
		else
			json(ex, 404, null);
	}

	private void entity(HttpExchange ex, String method, String uid, String devID, String id) throws IOException {
		JsonObject r = new JsonObject();
		synchronized (lock) {
			JsonObject mine = entities.getAsJsonObject(uid);
			if (method.equals("POST")) {
				JsonObject e = JsonParser.parseString(body(ex)).getAsJsonObject();
				lastQTS = Math.max(lastQTS + 1, System.currentTimeMillis());
				e.addProperty("cmdTS", lastQTS); // the server's command time; the client's merge keeps the higher
				JsonObject item = new JsonObject();
				item.addProperty("queueTS", String.valueOf(lastQTS));
				item.addProperty("devID", devID);
				item.add("entity", e);
				if (mine == null)
					entities.add(uid, mine = new JsonObject());
				mine.add(id, item);
				save();
			} else if (mine == null || !mine.has(id)) {
				json(ex, 404, null);
				return;
			}
			r.add("data", mine.getAsJsonObject(id).get("entity").deepCopy());
		}
		json(ex, 200, r);
	}

	/** Entities other devices of the user changed after lastQTS, oldest first, at most limit. */
	private void queue(HttpExchange ex, String uid, String devID, String arg) throws IOException {
		String[] a = arg.split(",");
		BigDecimal after = new BigDecimal(a[0]);
		int limit = a.length > 1 ? Integer.parseInt(a[1]) : Integer.MAX_VALUE;
		List<JsonObject> items = new ArrayList<>();
		int notes = 0;
		synchronized (lock) {
			JsonObject mine = entities.has(uid) ? entities.getAsJsonObject(uid) : new JsonObject();
			for (Map.Entry<String, JsonElement> e : mine.entrySet()) {
				JsonObject item = e.getValue().getAsJsonObject(), ent = item.getAsJsonObject("entity");
				if ("note".equals(str(ent, "type")) && !"100".equals(str(ent, "status")))
					notes++;
				if (!devID.equals(item.get("devID").getAsString()) && new BigDecimal(item.get("queueTS").getAsString()).compareTo(after) > 0) {
					JsonObject out = new JsonObject();
					out.add("queueTS", item.get("queueTS"));
					out.add("entity", ent.deepCopy());
					items.add(out);
				}
			}
		}
		items.sort((x, y) -> new BigDecimal(x.get("queueTS").getAsString()).compareTo(new BigDecimal(y.get("queueTS").getAsString())));
		JsonArray data = new JsonArray();
		for (int i = 0; i < items.size() && i < limit; i++)
			data.add(items.get(i));
		JsonObject status = new JsonObject();
		status.addProperty("notesCount", notes);
		JsonObject r = new JsonObject();
		r.add("status", status);
		r.add("data", data);
		json(ex, 200, r);
	}

	private void file(HttpExchange ex, String method, File f) throws IOException {
		if (method.equals("POST")) {
			f.getParentFile().mkdirs();
			Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			json(ex, 200, null);
		} else if (f.isFile())
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else
			json(ex, 404, null);
	}

	// ---- tickets, editor bundle, geocoding ----

	private void ticket(HttpExchange ex, String tID) throws IOException {
		String cd = ex.getRequestHeaders().getFirst("Content-Disposition");
		Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(cd == null ? "" : cd);
		String name = m.find() ? new File(m.group(1)).getName() : "file-" + System.nanoTime();
		if (tID == null || !SAFE.matcher(tID).matches() || !SAFE.matcher(name).matches() || name.startsWith(".")) {
			json(ex, 400, null);
			return;
		}
		File f = new File(dataDir, "tickets/" + tID + "/" + name);
		f.getParentFile().mkdirs();
		Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		json(ex, 200, null);
	}

	/** A zip of {dataDir}/editor when its build is newer than the client's, else 304 (no update). */
	private void editor(HttpExchange ex, String build) throws IOException {
		File dir = new File(dataDir, "editor"), bf = new File(dir, "build.json");
		if (!bf.isFile()) {
			json(ex, 404, null);
			return;
		}
		int have = JsonParser.parseString(new String(Files.readAllBytes(bf.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().get("BUILD").getAsInt();
		if (build != null && have <= Integer.parseInt(build)) {
			send(ex, 304, null, null);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> s = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, zip);
				zip.closeEntry();
			}
		}
		send(ex, 200, "application/zip", bytes.toByteArray());
	}

	/** Google geocoding's JSON shape, for "latlng" (or an "address" that is "lat,lng"). */
	static JsonObject geocode(Map<String, String> q) {
		JsonObject r = new JsonObject();
		// Google's geocoding service needs an API key and resolves free-text addresses to real
		// places. This stub ignores any key and reads only "lat,lng". Any other address gives
		// ZERO_RESULTS, and a latlng that does not parse, or a request with neither parameter,
		// gives INVALID_REQUEST.
		String p = q.containsKey("latlng") ? q.get("latlng") : q.get("address");
		JsonArray results = new JsonArray();
		r.add("results", results);
		String[] ll = p == null ? new String[0] : p.split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			r.addProperty("status", q.containsKey("latlng") || p == null ? "INVALID_REQUEST" : "ZERO_RESULTS");
			return r;
		}
		// The address comes from the coordinates alone, always as one APPROXIMATE result, unlike
		// Google's real places. For lat 55.75 and lng 37.5 it reads "51 Parallel 55.750, Square
		// 55:37, Zone 14, Northeast", since 3750 % 100 + 1 = 51 and (55.75 + 90) / 10 floors to
		// 14.
		String[][] parts = {
				{ "street_number", String.valueOf((int) Math.floor(Math.abs(lng * 100)) % 100 + 1) },
				{ "route", String.format(Locale.ROOT, "Parallel %.3f", lat) },
				{ "locality", String.format(Locale.ROOT, "Square %d:%d", (int) Math.floor(lat), (int) Math.floor(lng)) },
				{ "administrative_area_level_1", String.format(Locale.ROOT, "Zone %d", (int) Math.floor((lat + 90) / 10)) },
				{ "country", (lat >= 0 ? "North" : "South") + (lng >= 0 ? "east" : "west") } };
		JsonArray comps = new JsonArray();
		StringBuilder addr = new StringBuilder();
		for (String[] part : parts) {
			JsonObject c = new JsonObject();
			c.addProperty("long_name", part[1]);
			c.addProperty("short_name", part[1]);
			JsonArray types = new JsonArray();
			types.add(part[0]);
			c.add("types", types);
			comps.add(c);
			addr.append(addr.length() == 0 ? "" : part[0].equals("route") ? " " : ", ").append(part[1]);
		}
		JsonObject loc = new JsonObject();
		loc.addProperty("lat", lat);
		loc.addProperty("lng", lng);
		JsonObject geometry = new JsonObject();
		geometry.add("location", loc);
		geometry.addProperty("location_type", "APPROXIMATE");
		JsonObject res = new JsonObject();
		res.add("address_components", comps);
		res.addProperty("formatted_address", addr.toString());
		res.add("geometry", geometry);
		JsonArray types = new JsonArray();
		types.add("street_address");
		res.add("types", types);
		results.add(res);
		r.addProperty("status", "OK");
		return r;
	}

	// ---- helpers ----

	static String str(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** A JSON answer; the body always carries srvMessageCode (and srvTime), as the client reads them. */
	static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
		JsonObject r = body != null ? body : new JsonObject();
		r.addProperty("srvMessageCode", code);
		r.addProperty("srvTime", System.currentTimeMillis() / 1000);
		send(ex, code, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}
}
