package com.belvolio;

import static com.belvolio.Device.launch;
import static com.belvolio.Device.logIn;
import static com.belvolio.Device.rows;
import static com.belvolio.Device.tab;
import static com.belvolio.Device.text;
import static com.belvolio.Device.type;
import static com.belvolio.Device.waitFor;
import static com.belvolio.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public final ExternalResource serving = Device.serving();

	@Test
	public void logInOpensTheWalletWithThatMembersBalanceAndHistory() throws Exception {
		LoginActivity login = launch();
		MenuActivity menu = logIn(login, "alice1001", "alicepass");
		assertEquals(1, menu.getTabHost().getCurrentTab());
		WalletActivity wallet = tab(menu, 1);
		assertEquals("500 MCoin", text(wallet, R.id.total_coin));
		assertEquals(3, rows());

		// Back from the menu, then another member logs in on the same screen
		wallet = tab(logIn(login, "bob2002", "bobpass"), 1);
		assertEquals("45.5 MCoin", text(wallet, R.id.total_coin));
		assertEquals(2, rows());
	}

	private static String tryLogIn(LoginActivity login, String member, String password) throws Exception {
		type(login, R.id.et_id, member);
		type(login, R.id.et_pw, password);
		login.findViewById(R.id.btn_login).performClick();
		return waitForToast();
	}

	@Test
	public void refusedLogInsShowWhyAndOpenNothing() throws Exception {
		LoginActivity login = launch();
		assertEquals(login.getString(R.string.Username_can_not_leave_blank) + "\n"
				+ login.getString(R.string.Password_can_not_leave_blank), tryLogIn(login, "", ""));
		assertEquals(login.getString(R.string.Password_Error_4_Charater), tryLogIn(login, "alice1001", "pas"));
		assertEquals("Wrong password", tryLogIn(login, "alice1001", "wrongpass"));
		assertEquals(login.getString(R.string.invalid_username_or_password), tryLogIn(login, "nobody", "nopass"));

		login.historyJsonCallback(null, new JSONObject().put("status", 205), null);
		assertEquals(login.getString(R.string.user_not_found), waitForToast());
		login.progress.show();
		login.historyJsonCallback(null, new JSONObject().put("status", 200), null);
		assertEquals(login.getString(R.string.timeout), waitForToast());
		assertFalse(login.progress.isShowing());

		Device.server.stop();
		try {
			assertEquals(login.getString(R.string.timeout), tryLogIn(login, "alice1001", "alicepass"));
		} finally {
			Device.serve();
		}
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(login.getString(R.string.timeout), tryLogIn(login, "alice1001", "alicepass"));
		assertFalse(login.progress.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void choosingALanguageRestartsTheLoginScreenInIt() {
		LoginActivity login = launch();
		login.findViewById(R.id.lang_spinnner).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn2_Row).performClick();
		assertTrue(login.isFinishing());

		LoginActivity malay = Device.next(LoginActivity.class);
		assertEquals("Bahasa Melayu", text(malay, R.id.lang_spinnner));
		assertEquals("Log Masuk", text(malay, R.id.btn_login));
		assertEquals("ms", malay.getSharedPreferences("language", 0).getString("languageToLoad", null));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		LoginActivity login = launch();
		login.onBackPressed();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !cancelled.isShowing());
		assertFalse(shadowOf(login).isTaskMovedToBack());

		login.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.exit), shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(login).isTaskMovedToBack());
	}
}
