package ru.selrotor.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bossnote.R;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.note.EditorTest;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.webbrowser.WebBrowser;

/** The support page, from the main screen's menu and from the login screen, loads from the app's server. */
@RunWith(RobolectricTestRunner.class)
public class SupportPageTest {

	/** The screen the activity started, shown; checks its page comes from the server's support address. */
	private static Activity shown(Activity from, Class<? extends Activity> type, int page) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Builds the started screen from the very intent, so it loads the page it was given.
		Activity shown = Robolectric.buildActivity(type, next).setup().get();
		String url = shadowOf((WebView) shown.findViewById(page)).getLastLoadedUrl();
		// The URL is the failure message, so a wrong address shows in the report.
		assertTrue(url, url.startsWith(SPInfoUtils.getAuthAddr() + "/onlineSupport/?"));
		return shown;
	}

	@Test
	public void menuSupportOpensTheServersSupportPage() {
		Context ct = RuntimeEnvironment.getApplication();
		// The provider has to be open before the sign-in that reads and writes through it.
		SPProvider.open(ct, "u1");
		EditorTest.signIn(ct);
		SPPhone phone = Robolectric.buildActivity(SPPhone.class).setup().get();
		shadowOf(phone).clickMenuItem(R.id.phone_support);
		shown(phone, SPSupportActivity.class, R.id.webView);
		SPProvider.close(ct);
	}

	@Test
	public void loginSupportLinkOpensTheServersSupportPageInTheBrowser() {
		SPLaunch launch = Robolectric.buildActivity(SPLaunch.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(launch).getNextStartedActivity(); // the sign-up form shown first
		launch.findViewById(R.id.auth_support).performClick();
		Activity browser = shown(launch, WebBrowser.class, R.id.browser_page);
		// the support page has no "open in the default browser" button
		assertEquals(View.GONE, browser.findViewById(R.id.btn_open_default).getVisibility());
		// "more" hides the navigation bar and brings it back, staying on screen itself
		View more = browser.findViewById(R.id.more), bar = browser.findViewById(R.id.navigation_bar);
		// The first click hides the bar; the second brings it back.
		more.performClick();
		assertFalse(bar.isShown());
		assertTrue(more.isShown());
		more.performClick();
		assertTrue(bar.isShown());
	}
}
