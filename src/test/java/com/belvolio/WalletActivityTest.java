package com.belvolio;

import static com.belvolio.Device.firstRow;
import static com.belvolio.Device.launch;
import static com.belvolio.Device.logIn;
import static com.belvolio.Device.send;
import static com.belvolio.Device.rows;
import static com.belvolio.Device.tab;
import static com.belvolio.Device.text;
import static com.belvolio.Device.waitFor;
import static com.belvolio.Device.waitForDialog;
import static com.belvolio.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

	@Rule
	public final ExternalResource serving = Device.serving();

	@Test
	public void menuOpensOnTheNamedTabAndReachesBoth() throws Exception {
		MenuActivity menu = logIn(launch(), "alice1001", "alicepass");
		assertEquals(1, menu.getTabHost().getCurrentTab());
		assertTrue(tab(menu, 0) instanceof TransferActivity);
		assertTrue(tab(menu, 1) instanceof WalletActivity);
	}

	@Test
	public void walletShowsTheBalanceAndARowPerEntry() throws Exception {
		tab(logIn(launch(), "alice1001", "alicepass"), 1);
		View row = firstRow();
		assertEquals("Transfer to bob2002", text(row, R.id.history_remark));
		assertEquals("-20", text(row, R.id.history_total));
		assertEquals("2026-12-02", text(row, R.id.history_date));
	}

	@Test
	public void pullingReloadsTheHistoryAndBalance() throws Exception {
		MenuActivity menu = logIn(launch(), "alice1001", "alicepass");
		TransferActivity transfer = tab(menu, 0);
		waitFor(() -> !text(transfer, R.id.ratio_cal_input).isEmpty());
		send(transfer, "bob2002", "10", "1234");
		waitForDialog(transfer.getString(R.string.transfer_success));

		WalletActivity wallet = tab(menu, 1);
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] heights = {10, 60, 100, 400, 400};
		for (int i = 0; i < actions.length; i++) {
			WalletActivity.mPullRefreshListView.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 100, heights[i], 0));
		}
		waitFor(() -> text(wallet, R.id.total_coin).equals("490 MCoin"));
		assertEquals(4, rows());
		assertEquals("-10", text(firstRow(), R.id.history_total));
	}

	private static void pickDate(WalletActivity wallet, int year, int month, int day) {
		wallet.findViewById(R.id.pick_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aChosenDayShowsItsHistoryOrTheGetLatestRow() throws Exception {
		WalletActivity wallet = tab(logIn(launch(), "alice1001", "alicepass"), 1);
		pickDate(wallet, 2026, 11, 2);
		waitFor(() -> rows() == 2);
		assertEquals("2/12/2026 ", text(wallet, R.id.pick_date));

		pickDate(wallet, 2026, 11, 3);
		waitFor(() -> wallet.findViewById(R.id.tableRow5).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, wallet.findViewById(R.id.tableRow3).getVisibility());

		wallet.findViewById(R.id.get_latest).performClick();
		waitFor(() -> rows() == 3);
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.tableRow3).getVisibility());
		assertEquals(wallet.getString(R.string.select_date), text(wallet, R.id.pick_date));
	}

	@Test
	public void aRefusedAnswerKeepsTheListAndNoAnswerShowsTimeout() throws Exception {
		WalletActivity wallet = tab(logIn(launch(), "alice1001", "alicepass"), 1);
		wallet.historyJsonCallback(null, new JSONObject().put("status", 205), null);
		assertEquals(3, rows());
		assertNull(ShadowToast.getLatestToast());

		Device.server.stop();
		pickDate(wallet, 2026, 11, 2);
		assertEquals(wallet.getString(R.string.timeout), waitForToast());
		assertEquals(3, rows());
		Device.serve();
	}
}
