package com.belvolio;

import static com.belvolio.Device.type;
import static com.belvolio.Device.waitFor;
import static com.belvolio.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.belvolio.stub.WalletServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static WalletServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = WalletServer.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void logInOpensTheWalletWithThatMembersBalanceAndHistory() throws Exception {
		MenuActivity menu = Device.logIn("alice1001", "alicepass");
		assertEquals(1, menu.getTabHost().getCurrentTab());
		WalletActivity wallet = (WalletActivity) menu.getLocalActivityManager().getCurrentActivity();
		assertEquals("500 MCoin", ((TextView) wallet.findViewById(R.id.total_coin)).getText().toString());
		ListView list = WalletActivity.actualListView;
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}
