/*
 * Drives the sign-in screen, the web-form activity and the auth manager against a NotesServer on a
 * free local port. The app's server address is pointed at that server before each test and put
 * back after it. The helpers act out what the app can't run here: post() makes a form page's
 * submission, open() builds the form activity and reads the URL its WebView loaded, close() fakes
 * the page's "close" state and result, and signIn() types credentials and polls the main looper.
 * Most tests first register a user straight through the server's sign-up endpoint, then check what
 * the app stored, showed or opened.
 */
package ru.selrotor.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.selrotor.AccountTestActivity;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.webform.SPWebForm;
import ru.selrotor.webform.engine.SPWebFormEngine;
import ruslan.research.access.SPAccessInfoSaveHelper;
import ruslan.research.access.SPAccessManager;
import stubs.server.NotesServer;

/** Sign-in, sign-up, log-out and the account forms against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Each test gets a fresh folder as the server's storage root, so accounts made in one test
	 * never reach the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	NotesServer server;
	/**
	 * addr is this test's server base URL; before keeps the address read from getAuthAddr so
	 * stop() can restore it.
	 */
	String addr, before;

	@Before public void start() throws Exception {
		server = new NotesServer(tmp.getRoot());
		before = SPInfoUtils.getAuthAddr();
		// Port 0 lets the server pick a free port, and start returns that port, which becomes part
		// of the base URL.
		addr = "http://localhost:" + server.start(0);
		// Set before any screen is built, so every login and form request in the test goes to this
		// server.
		SPInfoUtils.setServerAddr(addr);
	}

	@After public void stop() {
		server.stop();
		// Restores the saved address so later test classes don't point at a server that no longer
		// runs.
		SPInfoUtils.setServerAddr(before);
	}

	/** What a form page posts to its own URL; returns the result it hands the app. */
	static JsonObject post(String formUrl, String fields) throws Exception {
		// setDoOutput(true) followed by getOutputStream makes HttpURLConnection send a POST with
		// the fields as its body.
		HttpURLConnection c = (HttpURLConnection) new URL(formUrl).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(fields.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test here, before the body is parsed.
		assertEquals(200, c.getResponseCode());
		// The reply is a JSON object whose "result" member is what the page would hand back to the
		// app.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("result");
	}

	static JsonObject signUp(String formUrl, String email, String password) throws Exception {
		// The values are pasted into the JSON text unescaped, so email and password must hold no
		// quotes or backslashes.
		return post(formUrl, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"save\":1}");
	}

	/** Opens the form the intent asks for; returns the URL its page loads. */
	static String open(Intent form, SPWebForm[] web) {
		// setup() runs create, start and resume, so the form has already told its WebView what to
		// load.
		web[0] = Robolectric.buildActivity(SPWebForm.class, form).setup().get();
		// Robolectric's WebView shadow only records the URL it was asked to load; it never fetches
		// it.
		return shadowOf((WebView) web[0].findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** The page reports "close" and answers getResult with the result the server gave it. */
	static void close(SPWebForm web, JsonObject result) {
		// The form's engine is a private field, read by reflection to play the page's side.
		SPWebFormEngine engine = ReflectionHelpers.getField(web, "engine");
		engine.reportState("close");
		// Runs whatever reportState posted to the main thread before the result is handed over.
		shadowOf(Looper.getMainLooper()).idle();
		engine.returnResult(result.toString());
		// A form given its result must be finishing; otherwise the test fails here.
		assertTrue(web.isFinishing());
	}

	static SPLaunch launch() {
		SPLaunch launch = Robolectric.buildActivity(SPLaunch.class).setup().get();
		// Flushes work the launch screen posted during startup, such as opening the sign-up form.
		shadowOf(Looper.getMainLooper()).idle();
		return launch;
	}

	/** Types the credentials, presses the login button and waits for the answer; returns the screen opened or null. */
	static Intent signIn(SPLaunch launch, String email, String password) throws Exception {
		((EditText) launch.findViewById(R.id.auth_edt_user)).setText(email);
		((EditText) launch.findViewById(R.id.auth_edt_passw)).setText(password);
		TextView error = launch.findViewById(R.id.auth_txt_ErrMsg);
		// Cleared so the loop below can tell a fresh error message apart from one left by an
		// earlier call.
		error.setText("");
		launch.findViewById(R.id.auth_imgBtn_login).performClick();
		Intent next = null;
		// Up to 500 rounds of 10 ms, about 5 s; stops at the first started screen or any error
		// text, and returns null on an error or a timeout.
		for (int i = 0; i < 500 && next == null && error.getText().length() == 0; i++) {
			Thread.sleep(10);
			// Lets the login's answer, delivered on the main looper, be handled before the check.
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launch).getNextStartedActivity();
		}
		return next;
	}

	static String error(SPLaunch launch) {
		return ((TextView) launch.findViewById(R.id.auth_txt_ErrMsg)).getText().toString();
	}

	@Test
	public void rightCredentialsOpenPhoneAndStoreTheUserLogOutReturnsToLaunch() throws Exception {
		// id is the user ID the server assigned at sign-up.
		String id = signUp(addr + "/auth/v2/signUp/", "ann@example.org", "pw").get("ID").getAsString();
		SPLaunch launch = launch();
		// Drains that intent so signIn sees only the screen the login opens.
		shadowOf(launch).getNextStartedActivity(); // the sign-up form opened on first start

		// The leading space and capitals check that the login still finds the user stored under
		// the lower-case email.
		Intent next = signIn(launch, " Ann@Example.org", "pw");
		assertEquals(SPPhone.class.getName(), next.getComponent().getClassName());
		SPAuthManager mgr = SPApplication.getApp(launch).getAuthManager();
		assertEquals(id, mgr.mUserID);
		assertEquals(id, SPAuthUtils.loadByEmail(launch, "ann@example.org").get("ID").getAsString());

		SPPhone phone = Robolectric.buildActivity(SPPhone.class, next).setup().get();
		shadowOf(phone).clickMenuItem(R.id.phone_logout);
		assertEquals(SPLaunch.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
		assertFalse(mgr.isAuth());
		// After log-out, the settings provider answers a query with null.
		assertNull(launch.getContentResolver().query(SettingSharedPreferences.CONTENT_URI, null, null, null, null));
	}

	@Test
	public void wrongPasswordUnknownEmailAndNoConnectionShowTheirMessages() throws Exception {
		signUp(addr + "/auth/v2/signUp/", "ann@example.org", "pw");
		SPLaunch launch = launch();
		shadowOf(launch).getNextStartedActivity();

		assertNull(signIn(launch, "ann@example.org", "wrong"));
		assertEquals(launch.getString(R.string.wrong_login_and_pass), error(launch));
		assertNull(signIn(launch, "bob@example.org", "pw"));
		assertEquals(launch.getString(R.string.user_not_registered), error(launch));
		server.stop();
		// setServerAddr is not called for the new server, so the app keeps the stopped server's
		// address and the next login gets the connection error.
		server = new NotesServer(tmp.newFolder()); // stopped again in stop()
		server.start(0);
		assertNull(signIn(launch, "ann@example.org", "pw"));
		assertEquals(launch.getString(R.string.connection_error), error(launch));

		launch.findViewById(R.id.auth_btn_forgotpass).performClick();
		// The forgot-password button opens the web form with CMD "forgotPasswrd".
		assertEquals("forgotPasswrd", shadowOf(launch).getNextStartedActivity().getStringExtra(SPWebForm.CMD));
	}

	@Test
	public void finishedSignUpFormSignsTheNewUserIn() throws Exception {
		SPLaunch launch = launch();
		// With no stored user, the launch screen opens the sign-up form on its own; the test takes
		// that intent.
		Intent form = shadowOf(launch).getNextStartedActivity();
		SPWebForm[] web = new SPWebForm[1];
		String url = open(form, web);
		assertTrue(url, url.startsWith(addr + "/auth/v2/signUp/?"));
		JsonObject result = signUp(url, "new@example.org", "pw");
		close(web[0], result);

		// Robolectric does not deliver the form's result to the launch screen itself; this hands
		// over RESULT_OK for the original intent.
		shadowOf(launch).receiveResult(form, Activity.RESULT_OK, null);
		assertEquals(SPPhone.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		assertEquals(result.get("ID").getAsString(), SPApplication.getApp(launch).getAuthManager().mUserID);
		assertNotNull(SPAuthUtils.loadByEmail(launch, "new@example.org"));
	}

	@Test
	public void accountFormsChangeThePasswordAndDeleteTheAccount() throws Exception {
		String id = signUp(addr + "/auth/v2/signUp/", "ann@example.org", "pw").get("ID").getAsString();
		SPApplication app = (SPApplication) RuntimeEnvironment.getApplication();
		SPAuthManager mgr = app.getAuthManager();
		// Credentials in the form auth() reads: the password goes as the hash NotesServer.md5
		// gives.
		JsonObject credentials = JsonParser.parseString("{\"auth_email\":\"ann@example.org\",\"auth_passwrdHash\":\"" + NotesServer.md5("pw") + "\",\"auth_savePasswrd\":1}").getAsJsonObject();
		assertEquals(SPAuthStatus.SUCCESS, mgr.auth(app, credentials, SPAuthMode.COMBINATE));
		AccountTestActivity account = Robolectric.buildActivity(AccountTestActivity.class).setup().get();
		SPWebForm[] web = new SPWebForm[1];

		account.findViewById(R.id.btnChangePasswrd).performClick();
		String url = open(shadowOf(account).getNextStartedActivity(), web);
		// The change-password URL must name the signed-in user with "u=" and its ID.
		assertTrue(url, url.startsWith(addr + "/auth/v2/changePasswrd/?") && url.contains("u=" + id));
		close(web[0], post(url, "{\"password\":\"pw\",\"newPassword\":\"pw2\",\"userID\":\"" + id + "\"}"));
		// After the change, the locally stored hash is that of the new password.
		assertEquals(NotesServer.md5("pw2"), SPAuthUtils.loadByID(app, id).get("auth_passwrdHash").getAsString());

		account.findViewById(R.id.btnDeleteAccount).performClick();
		url = open(shadowOf(account).getNextStartedActivity(), web);
		close(web[0], post(url, "{\"password\":\"pw2\",\"userID\":\"" + id + "\"}"));
		assertFalse(mgr.isAuth());
		assertNull(SPAuthUtils.loadByID(app, id));
		// The launch screen is started from the application context, so the intent is read from
		// the application's shadow.
		assertEquals(SPLaunch.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reauthWithoutConnectionKeepsTheStoredUserForOfflineSignIn() throws Exception {
		signUp(addr + "/auth/v2/signUp/", "ann@example.org", "pw");
		SPApplication app = (SPApplication) RuntimeEnvironment.getApplication();
		SPAuthManager mgr = app.getAuthManager();
		JsonObject credentials = JsonParser.parseString("{\"auth_email\":\"ann@example.org\",\"auth_passwrdHash\":\"" + NotesServer.md5("pw") + "\",\"auth_savePasswrd\":1}").getAsJsonObject();
		assertEquals(SPAuthStatus.SUCCESS, mgr.auth(app, credentials, SPAuthMode.COMBINATE));
		server.stop();
		server = new NotesServer(tmp.newFolder()); // stopped again in stop()
		server.start(0);
		// Same swap as in the error test: reauth can't reach a server and reports ERROR.
		assertEquals(SPAuthStatus.ERROR, mgr.reauth());
		assertNotNull(SPAuthUtils.loadByEmail(app, "ann@example.org"));
		// LOCAL mode signs in from what is stored on the device alone.
		assertEquals(SPAuthStatus.SUCCESS, mgr.auth(app, credentials, SPAuthMode.LOCAL));
	}

	@Test
	public void registrationIsKeptForALaterOfflineSignIn() throws Exception {
		JsonObject reg = signUp(addr + "/auth/v2/signUp/", "reg@example.org", "pw");
		SPAccessInfoSaveHelper users = new SPAccessInfoSaveHelper(new SPRunInfo(RuntimeEnvironment.getApplication(), "r1"));
		// Two separate managers share one user store, so the local sign-in can succeed only from
		// what authFromReg saved.
		assertTrue(new SPAccessManager(null, users).authFromReg(reg));
		assertTrue(new SPAccessManager(null, users).localAuth("reg@example.org", NotesServer.md5("pw")));
	}
}
