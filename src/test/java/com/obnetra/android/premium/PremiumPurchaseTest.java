/*
 * Drives the premium purchase end to end in Robolectric. setUp registers a new account with
 * ServiceStub and stores its sign-in in QikPreferences. openOffers follows the home banner until
 * the WebView has loaded that user's offers URL. The shadow WebView loads nothing, so pay fetches
 * the page over HTTP and feeds its payment link to the screen's WebViewClient. refreshCapabilities
 * then runs NetworkService by hand on the capabilities request the screen started, and the tests
 * check how the screen reacts to an upgraded account, a still limited one, or a forbidden page.
 */
package com.obnetra.android.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnetra.android.AppFlow;
import com.obnetra.android.HomeM2M;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.Waiting;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 1: the premium purchase from the home banner through the offers page, over the service
 * stand-in; the WebView is Robolectric's, so the test plays the page's navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

	/**
	 * Static, so it counts across every test in the JVM: each setUp gets a new name (buyer1,
	 * buyer2, ...) and never meets an account an earlier test left with ServiceStub.
	 */
	private static final AtomicInteger buyers = new AtomicInteger();
	private User user;

	@Before
	public void setUp() {
		TestSupport.reset();
		ServiceStub.start();
		String name = "buyer" + buyers.incrementAndGet();
		user = Accounts.add(name, "buyerpass7", null, name);
		QikPreferences.setUsername(name);
		QikPreferences.setPassword("buyerpass7");
		// The device id comes from the stub's sign-in; openOffers later checks that the token the
		// app fetched belongs to this same user.
		QikPreferences.setDeviceId(ServiceStub.signIn(name));
	}

	/** The premium page opened from the home screen's banner, once it shows the offers. */
	private PremiumScreen openOffers() {
		HomeM2M home = AppFlow.launch(new Intent(QikApp.context(), HomeM2M.class));
		home.findViewById(R.id.premium_banner).performClick();
		PremiumScreen premium = AppFlow.next(home);
		// The page loads asynchronously, so await repeats until the last loaded URL ends in the
		// user's path, for example /buyer1/offers/android.
		AppFlow.await("the offers page", () -> offers(premium).endsWith("/" + user.username + "/offers/android"));
		assertSame(user, Accounts.ofToken(QikPreferences.getToken()));
		return premium;
	}

	private static String offers(PremiumScreen premium) {
		String url = shadowOf((WebView) premium.findViewById(R.id.webview)).getLastLoadedUrl();
		// The shadow gives null before any load; mapping it to a non-null value lets the condition
		// in openOffers call endsWith without a null check.
		return url == null ? "" : url;
	}

	/** Plays the WebView: loads the offers page from the service and follows its link to the payment's end. */
	private static void pay(PremiumScreen premium, String result) throws Exception {
		URL page = new URL(offers(premium));
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The result is spliced into the pattern, so pay(premium, "true") matches a quoted href
		// ending in payment_success=true; group 1 is that href, which may be relative.
		Matcher link = Pattern.compile("href=\"([^\"]*payment_success=" + result + ")\"").matcher(html);
		// On failure the assertion message is the whole page, which shows the links it did have.
		assertTrue(html, link.find());
		WebView web = premium.findViewById(R.id.webview);
		// The href is resolved against the page URL and handed to the screen's client as if the
		// page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(page, link.group(1)).toString());
		// onPageStarted then gets the URL the shadow last recorded, and idling the main looper
		// runs whatever the client posted.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the network service with the capabilities request the screen sent. */
	private static void refreshCapabilities() {
		Intent caps;
		do {
			// Skips any other services the screen started before its capabilities request.
			caps = shadowOf(QikApp.context()).getNextStartedService();
		} while (!NetworkService.ACTION_CAPABILITIES.equals(caps.getAction()));
		// The screen must ask for a reset, not just a plain refresh.
		assertTrue(caps.getBooleanExtra("reset", false));
		ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, caps).create()
				.startCommand(0, 1);
		// The service works off the main thread; polling until premium status is stored, then
		// idling, delivers its result to the screen before the service is destroyed.
		Waiting.until("the capabilities", () -> QikPreferences.getPremium() != null);
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	@Test
	public void aPaymentWhoseCapabilitiesComeBackUpgradedShowsTheCongratulationsAndGoesHome() throws Exception {
		PremiumScreen premium = openOffers();
		// Upgrading the account at the stub before paying makes the next capabilities fetch report
		// premium.
		ServiceStub.upgrade(user.username);
		pay(premium, "true");
		refreshCapabilities();
		assertFalse(QikUtil.isLimited());

		// before the screen's own timeout for the capabilities (5 s of the main looper's clock)
		Intent result = shadowOf(premium).getNextStartedActivity();
		assertEquals(PaymentResult.class.getName(), result.getComponent().getClassName());
		PaymentResult congratulations = AppFlow.launch(result);
		// Any title other than the failure title counts as the congratulations.
		assertNotEquals(premium.getString(R.string.payment_result_title_failed),
				((TextView) congratulations.findViewById(R.id.congrats)).getText().toString());
		congratulations.findViewById(R.id.done).performClick();
		assertEquals(HomeM2M.class.getName(), AppFlow.started(congratulations).getComponent().getClassName());
	}

	@Test
	public void aPaymentWhoseCapabilitiesStayLimitedShowsNoCongratulations() throws Exception {
		PremiumScreen premium = openOffers();
		pay(premium, "true");
		refreshCapabilities();
		assertTrue(QikUtil.isLimited());
		// With the account still limited, the screen has started no activity at all.
		assertNull(shadowOf(premium).getNextStartedActivity());
	}

	@Test
	public void aForbiddenPageMakesTheScreenFetchANewToken() {
		PremiumScreen premium = openOffers();
		String expired = QikPreferences.getToken();
		WebView web = premium.findViewById(R.id.webview);
		// The chrome client sees only the page title; this alone must make the screen fetch a new
		// token.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "403 Forbidden");
		AppFlow.await("a new token", () -> !expired.equals(QikPreferences.getToken()));
		assertSame(user, Accounts.ofToken(QikPreferences.getToken()));
		// Before the cookie is set, getCookie can give null; String.valueOf turns that into the
		// text "null", so contains stays false until the token cookie appears.
		AppFlow.await("the new cookie", () -> String.valueOf(CookieManager.getInstance().getCookie("obnetra.com"))
				.contains("token=" + QikPreferences.getToken()));
	}
}
