/*
 * Picks one of four fixed form descriptions by command. A GET is served as an HTML page built from
 * that description, and any other method is read as a JSON post. Depending on the command, the
 * post leads to createUser, a console line for a password reset, a password-hash rewrite under the
 * server's lock, or deleteUser. Every answer goes through NotesServer.json, carrying an optional
 * message and result.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the app server's account web forms (GET /auth/v2/{signUp|forgotPasswrd|changePasswrd|
 * deleteAccount}/?...): plain HTML pages speaking the bridge of ru.selrotor.webform.engine (the page
 * defines window.sp.getData/setData/getResult/getURL/getFormPath and reports its states through
 * window.andr.reportState, or the URL fragment outside the app). A page posts its fields as JSON to
 * its own URL; the answer's "result" is what the app applies (sign-up: auth(result, 4), change
 * password: auth(result, 5), delete account: {"succeed":true}).
 */
class WebForms {
	private final NotesServer srv;

	WebForms(NotesServer srv) {
		this.srv = srv;
	}

	void handle(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
		String[] form = form(cmd);
		if (form == null)
			NotesServer.json(ex, 404, null);
		else if (ex.getRequestMethod().equalsIgnoreCase("GET"))
			NotesServer.send(ex, 200, "text/html; charset=utf-8", page(form).getBytes(StandardCharsets.UTF_8));
		else
			post(ex, cmd, JsonParser.parseString(NotesServer.body(ex)).getAsJsonObject());
	}

	/** title, button, fields (id:type:label;...) */
	private static String[] form(String cmd) {
		switch (cmd) {
			case "signUp": return new String[] { "Sign up", "Create account", "email:email:Email;password:password:Password;password2:password:Repeat password;save:checkbox:Remember password" };
			case "forgotPasswrd": return new String[] { "Forgot password", "Send", "email:email:Email" };
			case "changePasswrd": return new String[] { "Change password", "Change", "password:password:Current password;newPassword:password:New password;password2:password:Repeat new password" };
			case "deleteAccount": return new String[] { "Delete account", "Delete my account", "password:password:Password" };
			default: return null;
		}
	}

	private static String page(String[] form) {
		StringBuilder fields = new StringBuilder();
		for (String f : form[2].split(";")) {
			String[] p = f.split(":");
			fields.append(p[1].equals("checkbox")
					? "<label class=c><input type=checkbox id=" + p[0] + " checked> " + p[2] + "</label>"
					: "<label>" + p[2] + "<input type=" + p[1] + " id=" + p[0] + "></label>");
		}
		return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
				+ "<title>" + form[0] + "</title><style>body{font-family:sans-serif;margin:16px}label{display:block;margin:8px 0}"
				+ "input{display:block;width:100%;padding:8px;box-sizing:border-box}.c input{display:inline;width:auto}#msg{color:#b00020}</style></head>"
				+ "<body><h2>" + form[0] + "</h2><form onsubmit='return send()'>" + fields + "<button type=submit>" + form[1] + "</button></form>"
				+ "<p id=msg></p><p><a href='#' onclick='return finish({})'>Close</a> &nbsp; <a href='#' onclick='return help()'>Help</a></p>"
				+ "<script>\n"
				+ "var data = {}, result = null, url = null;\n"
				+ "function state(s) { if (window.andr) window.andr.reportState(s); else location.hash = s; }\n"
				+ "function el(n) { return document.getElementById(n); }\n"
				+ "function val(n) { var e = el(n); return !e ? null : e.type == 'checkbox' ? (e.checked ? 1 : 0) : e.value; }\n"
				+ "function param(n) { var m = new RegExp('[?&]' + n + '=([^&]*)').exec(location.search); return m ? decodeURIComponent(m[1]) : null; }\n"
				+ "function show(t) { el('msg').textContent = t; }\n"
				+ "function finish(r) { result = r; state('close'); return false; }\n"
				+ "function help() { url = location.protocol + '//' + location.host + '/'; state('go_url'); return false; }\n"
				+ "window.sp = {\n"
				+ " getData: function () { var d = {}, k; for (k in data) d[k] = data[k]; if (val('email')) d.auth_email = val('email'); return JSON.stringify(d); },\n"
				+ " setData: function (s) { try { data = JSON.parse(s) || {}; } catch (x) { data = {}; }\n"
				+ "  if (el('email') && !el('email').value) el('email').value = data.auth_email || data.fastreg_login || ''; state('work'); },\n"
				+ " getResult: function () { return JSON.stringify(result || {}); },\n"
				+ " getURL: function () { return url; },\n"
				+ " getFormPath: function () { return location.pathname + location.search; }\n"
				+ "};\n"
				+ "function send() {\n"
				+ " if (el('password2') && val('password2') != val(el('newPassword') ? 'newPassword' : 'password')) { show('The passwords differ'); return false; }\n"
				+ " var b = { email: val('email'), password: val('password'), newPassword: val('newPassword'), save: val('save'), userID: data.userID || param('u') };\n"
				+ " var x = new XMLHttpRequest(); x.open('POST', location.pathname + location.search); x.setRequestHeader('Content-Type', 'application/json');\n"
				+ " x.onload = function () { var r; try { r = JSON.parse(x.responseText); } catch (e) { r = {}; }\n"
				+ "  if (x.status != 200) show(r.message || ('Error ' + x.status));\n"
				+ "  else if (r.result) finish(r.result);\n"
				+ "  else { show(r.message); result = {}; state('done'); } };\n"
				+ " x.onerror = function () { state('error'); };\n"
				+ " x.send(JSON.stringify(b)); show(''); return false;\n"
				+ "}\n"
				+ "state('loaded');\n"
				+ "</script></body></html>";
	}

	private void post(HttpExchange ex, String cmd, JsonObject b) throws IOException {
		String email = NotesServer.str(b, "email"), pass = NotesServer.str(b, "password");
		email = email == null ? null : email.toLowerCase(Locale.ROOT).trim();
		JsonObject result = new JsonObject();
		if (cmd.equals("signUp")) {
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+") || pass == null || pass.isEmpty()) {
				answer(ex, 400, "Enter an email and a password", null);
				return;
			}
			String hash = NotesServer.md5(pass);
			JsonObject u = srv.createUser(email, hash);
			if (u == null) {
				answer(ex, 409, "This email is already registered", null);
				return;
			}
			result = srv.access(u, ex);
			result.addProperty("auth_email", email);
			result.addProperty("auth_passwrdHash", hash);
			result.addProperty("auth_savePasswrd", b.has("save") && !b.get("save").isJsonNull() ? b.get("save").getAsInt() : 0);
			answer(ex, 200, null, result);
		} else if (cmd.equals("forgotPasswrd")) {
			boolean known;
			synchronized (srv.lock) {
				known = email != null && srv.users.has(email);
			}
			if (known)
				System.out.println("Password reset asked for " + email);
			answer(ex, known ? 200 : 404, known ? "Instructions were sent to " + email : "This email is not registered", null);
		} else {
			String uid = NotesServer.str(b, "userID");
			JsonObject u = uid == null ? null : srv.userByID(uid);
			if (u == null)
				answer(ex, 404, "Unknown user", null);
			else if (pass == null || !NotesServer.md5(pass).equals(u.get("auth_passwrdHash").getAsString()))
				answer(ex, 403, "Wrong password", null);
			else if (cmd.equals("changePasswrd")) {
				String np = NotesServer.str(b, "newPassword");
				if (np == null || np.isEmpty()) {
					answer(ex, 400, "Enter a new password", null);
					return;
				}
				synchronized (srv.lock) {
					u.addProperty("auth_passwrdHash", NotesServer.md5(np));
					srv.save();
				}
				result.add("auth_passwrdHash", u.get("auth_passwrdHash"));
				answer(ex, 200, null, result);
			} else {
				srv.deleteUser(u);
				result.addProperty("succeed", true);
				answer(ex, 200, null, result);
			}
		}
	}

	private static void answer(HttpExchange ex, int code, String message, JsonObject result) throws IOException {
		JsonObject r = new JsonObject();
		if (message != null)
			r.addProperty("message", message);
		if (result != null)
			r.add("result", result);
		NotesServer.json(ex, code, r);
	}
}
