package com.belvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvolio.stub.WalletServer;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Plays the device for the tests: waits for the server's answers and starts what the app asks for. */
class Device {

	static WalletServer server;

	static void serve() throws Exception {
		server = WalletServer.start();
	}

	/** Runs the wallet server stand-in around each test. */
	static ExternalResource serving() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				serve();
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
	}

	static String waitForToast() throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the menu's tab and returns the activity that it shows. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MenuActivity menu, int index) {
		menu.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (T) menu.getLocalActivityManager().getCurrentActivity();
	}

	/** The view of the wallet's newest history row. */
	static View firstRow() {
		return WalletActivity.customAdapter.getView(0, null, WalletActivity.actualListView);
	}

	/** Fills the transfer form and presses Transfer. */
	static void send(TransferActivity transfer, String member, String coins, String epin) {
		type(transfer, R.id.transfer_member_id, member);
		type(transfer, R.id.transfer_total_coin, coins);
		type(transfer, R.id.transfer_password, epin);
		transfer.findViewById(R.id.transfer_btn).performClick();
	}

	static AlertDialog waitForDialog(String title) throws InterruptedException {
		waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The wallet's history rows. */
	static int rows() {
		ListView list = WalletActivity.actualListView;
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The launcher's screen, as the manifest names it. */
	static LoginActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belvolio");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/** Logs in from the login screen and returns the menu that opens. */
	static MenuActivity logIn(LoginActivity login, String member, String password) throws InterruptedException {
		type(login, R.id.et_id, member);
		type(login, R.id.et_pw, password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(MenuActivity.class);
	}
}
