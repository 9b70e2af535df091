/*
 * Drives the account screens under Robolectric, from Welcome through SignUp or SigningIn to the
 * screen that follows. Each test first registers users with Accounts, then walks the screens with
 * the AppFlow helpers. Because the service answers asynchronously, each wait goes through await,
 * which polls a condition instead of asserting at once. Afterwards the tests check the started
 * intents, QikPreferences, the AccountManager and the service-side records. All of this is reached
 * through static calls, so state outlives a test unless setUp resets it.
 */
package com.obnetra.android;

import static com.obnetra.android.AppFlow.await;
import static com.obnetra.android.AppFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.contacts.account.AuthenticatorService;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.Accounts;
import com.obnetra.stub.ContactLists;
import com.obnetra.stub.ServiceStub;
import com.obnetra.stub.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up, sign-in and sign-off from Welcome, against the service stand-in over real sockets. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		// Runs before every test so each one starts from what TestSupport.reset leaves; the tests
		// then register only the users they need.
		TestSupport.reset();
	}

	@Test
	public void signUpChecksTheFormCreatesTheUserAndOffersPremium() {
		Welcome welcome = AppFlow.welcome();
		welcome.findViewById(R.id.create).performClick();
		SignUp signUp = AppFlow.next(welcome);
		View submit = signUp.findViewById(R.id.sign_up_button);
		type(signUp, R.id.email, "ann@mail.com");
		type(signUp, R.id.username, "ann");
		// A password of letters only keeps the button disabled. The next entry shows that a
		// 6-character password with a digit is also refused, while the 8-character one after it
		// passes.
		type(signUp, R.id.password, "annpassword");
		assertFalse("letters only", submit.isEnabled());
		type(signUp, R.id.password, "annie7");
		assertFalse("too short", submit.isEnabled());
		type(signUp, R.id.password, "annpass7");
		// Removing the dot from the domain disables the button again, and restoring it enables it.
		// The button is therefore rechecked on every field change, not just on password edits.
		type(signUp, R.id.email, "ann@mail");
		assertFalse("no domain in the email", submit.isEnabled());
		type(signUp, R.id.email, "ann@mail.com");
		assertTrue(submit.isEnabled());
		submit.performClick();

		// The activity SignUp started on the click is built here, because Robolectric does not
		// launch started activities by itself.
		SigningIn signingIn = AppFlow.next(signUp);
		// Sign-up completes asynchronously, so the test polls until SigningIn finishes rather than
		// checking at once.
		await("sign-up", signingIn::isFinishing);
		Intent home = AppFlow.started(signingIn);
		assertEquals(HomeM2M.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("successful_signup", false));
		// The service's record holds the password and email as typed.
		User ann = Accounts.get("ann");
		assertEquals("annpass7", ann.password);
		assertEquals("ann@mail.com", ann.email);
		// assertSame checks that the device id maps to the very same User object the name lookup
		// returns, not merely an equal one.
		assertSame(ann, Accounts.ofDevice(QikUtil.getDeviceId()));

		// the unpaid capabilities the sign-up asks for bring the premium offer
		Intent caps;
		// Skips every queued service start until the one carrying reset=true; earlier starts are
		// discarded.
		do {
			caps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!caps.getBooleanExtra("reset", false));
		// Started services are not run by Robolectric, so NetworkService is built with that intent
		// and its command is delivered by hand.
		ServiceController<NetworkService> network = Robolectric.buildService(NetworkService.class, caps).create();
		network.startCommand(0, 1);
		// Each poll takes one started activity off the queue, and the wait ends only on a
		// PremiumScreen whose entry_point is "signup".
		await("the premium offer", () -> {
			Intent offer = shadowOf(signingIn).getNextStartedActivity();
			return offer != null && offer.getComponent().getClassName().equals(PremiumScreen.class.getName())
					&& "signup".equals(offer.getStringExtra("entry_point"));
		});
		// After the command the client counts as limited, and composing video mail is refused.
		assertTrue(QikUtil.isLimited());
		assertFalse(QikUtil.isComposingVideoMailAllowed());
		// Destroys the service so it cannot keep working into the next test.
		network.destroy();
	}

	@Test
	public void signInStoresTheUserAndGoesHome() {
		// The user exists on the service side before the form is filled, as a real sign-in
		// requires.
		Accounts.add("bob", "bobpass7", "bob@mail.example", "Bob Stone");
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), "bob", "bobpass7");
		await("sign-in", signingIn::isFinishing);
		Intent home = AppFlow.started(signingIn);
		assertEquals(HomeM2M.class.getName(), home.getComponent().getClassName());
		// The login flag is set and the signup flag is absent, which tells this path apart from
		// the sign-up test's.
		assertTrue(home.getBooleanExtra("successful_login", false));
		assertFalse(home.getBooleanExtra("successful_signup", false));
		assertSame(Accounts.get("bob"), Accounts.ofDevice(QikUtil.getDeviceId()));
		assertEquals("bob", QikPreferences.getUsername());
		assertEquals("Bob Stone", QikPreferences.getFullName());
		// Element 0 of the app's account type carries the signed-in name, so the system account is
		// created during sign-in.
		assertEquals("bob", AccountManager.get(signingIn).getAccountsByType(QikUtil.getAccountType())[0].name);
		// The stored profile URL ends in the user name.
		assertEquals("http://vidshare.example/m/u/bob", QikPreferences.getProfileUrl());
		// Only the token's presence is checked, not its value.
		assertNotNull(QikPreferences.getToken());
	}

	@Test
	public void wrongPasswordShowsTheFailureAndStaysSignedOff() {
		// A user may be registered with a null email.
		Accounts.add("cid", "cidpass7", null, "Cid");
		Welcome welcome = AppFlow.welcome();
		// The password differs from the registered one only in its last character.
		SigningIn signingIn = AppFlow.signIn(welcome, "cid", "cidpass8");
		// The failure arrives asynchronously, so the test waits for any dialog to appear and then
		// checks which one it is.
		await("the failure dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(Dialogs.AUTHENTICATION_FAILED.id, (int) shadowOf(signingIn).getLastShownDialogId());
		// The message shown is the invalid-username string even though the name exists, so the
		// dialog does not distinguish a wrong password from a wrong name.
		assertEquals(signingIn.getString(R.string.srv_invalid_username),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertFalse(QikUtil.isSignedIn());
		// Dismissing the dialog is what finishes SigningIn. It then returns result code 3 to the
		// form that started it.
		ShadowDialog.getLatestDialog().dismiss();
		await("back to the form", signingIn::isFinishing);
		assertEquals(3, shadowOf(signingIn).getResultCode());
	}

	@Test
	public void signOffClearsTheDeviceAndReturnsToWelcome() {
		Accounts.add("dee", "deepass7", null, "Dee").phoneVerified = true;
		SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), "dee", "deepass7");
		await("sign-in", signingIn::isFinishing);
		HomeM2M home = AppFlow.next(signingIn);
		assertNull("no verification prompt for a verified phone", shadowOf(home).getNextStartedActivity());
		// Seeds a contact list and a call-log row so the sign-off can be seen to clear both.
		ContactLists.create("dee", "1", new JSONArray());
		CallLogProvider.getInstance().registerOutCall("c1", "t1", "Eve", "eve", null);
		assertTrue(QikUtil.isSignedIn());

		// home's menu: Sign off, No keeps the user; Sign off, Yes signs off
		assertTrue(shadowOf(home).clickMenuItem(Menu.FIRST));
		// The negative button leaves the user signed in and the home screen open.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(QikUtil.isSignedIn());
		assertFalse(home.isFinishing());
		assertTrue(shadowOf(home).clickMenuItem(Menu.FIRST));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// Sign-off starts Welcome. It then stops QikEngineService before NetworkService; the
		// stopped-service queue is read in that order.
		assertEquals(Welcome.class.getName(), AppFlow.started(home).getComponent().getClassName());
		assertEquals(QikEngineService.class.getName(),
				shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertEquals(NetworkService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertFalse(QikUtil.isSignedIn());
		assertNull(QikPreferences.getUsername());
		// The username is cleared, but the last user is kept.
		assertEquals("dee", QikPreferences.getLastUser());
		// The system account for the app's type is removed.
		assertEquals(0, AccountManager.get(home).getAccountsByType(QikUtil.getAccountType()).length);
		// The service's contact lists for the user are emptied.
		assertTrue(ContactLists.of("dee").isEmpty());
		// The local call log is emptied too; try-with-resources closes the cursor.
		try (Cursor calls = CallLogProvider.getInstance().query(CallLogProvider.CALLLOG_CONTENT_URI,
				null, null, null, null)) {
			assertEquals(0, calls.getCount());
		}
		assertTrue(home.isFinishing());
		// Welcome can be shown again after the sign-off.
		AppFlow.welcome(); // the launcher shows Welcome again
	}

	@Test
	public void addAccountFromTheSystemSignsInAndAnswersTheAccountManager() throws Exception {
		Accounts.add("fay", "faypass7", null, "Fay");
		// The intent AccountManager uses to find authenticators, limited to this package so only
		// the app's own service can match.
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo authenticator = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0);
		// The manifest must resolve that intent to AuthenticatorService.
		assertEquals(AuthenticatorService.class.getName(), authenticator.serviceInfo.name);
		// The authenticator's calls into AccountManager need this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		List<Bundle> answers = new ArrayList<>();
		// Collects every result bundle in arrival order, and turns any onError into a test
		// failure.
		IAccountAuthenticatorResponse accountManager = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) {
				answers.add(result);
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
				throw new AssertionError(message);
			}
		};
		// the account manager binds the authenticator the manifest names and asks it to add an account
		IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class, bind).create().get()
				.onBind(bind)).addAccount(accountManager, QikUtil.getAccountType(), null, null, new Bundle());
		// The first answer carries the intent that opens the app's sign-in screen for the system.
		Intent addAccount = answers.get(0).getParcelable(AccountManager.KEY_INTENT);

		PhoneContactsProvider.install();
		// the phone is turned on the screen the request opened: the request stays open
		Welcome welcome = Robolectric.buildActivity(Welcome.class, addAccount).setup().recreate().get();
		assertEquals(1, answers.size());
		SigningIn signingIn = AppFlow.signIn(welcome, "fay", "faypass7");
		await("the account", signingIn::isFinishing);
		// In this flow SigningIn ends with result code 2 and starts no activity, unlike a normal
		// sign-in, which goes to HomeM2M.
		assertEquals(2, shadowOf(signingIn).getResultCode());
		assertNull(shadowOf(signingIn).getNextStartedActivity());
		assertEquals("fay", AccountManager.get(welcome).getAccountsByType(QikUtil.getAccountType())[0].name);
		// Completing the sign-in sends the second answer, which names the new account and its
		// type.
		assertEquals(2, answers.size());
		assertEquals("fay", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(QikUtil.getAccountType(), answers.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	@Test
	public void aRequiredUpdateOpensTheStore() {
		Accounts.add("gus", "guspass7", null, "Gus");
		// Makes the service demand version 99.0, so the sign-in meets a required update.
		ServiceStub.requireVersion("99.0");
		try {
			SigningIn signingIn = AppFlow.signIn(AppFlow.welcome(), "gus", "guspass7");
			Intent update = AppFlow.started(signingIn);
			assertEquals(UpdateAvailable.class.getName(), update.getComponent().getClassName());
			// The link opens the store page for the app's package.
			assertEquals("market://details?id=com.obnetra.android", update.getStringExtra("link"));
			assertFalse(QikUtil.isSignedIn());
		} finally {
			// Cleared in finally, so a failed assertion cannot leave the version requirement set
			// for later tests.
			ServiceStub.requireVersion(null);
		}
	}
}
