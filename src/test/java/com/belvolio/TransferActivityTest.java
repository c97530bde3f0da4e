package com.belvolio;

import static com.belvolio.Device.firstRow;
import static com.belvolio.Device.launch;
import static com.belvolio.Device.logIn;
import static com.belvolio.Device.send;
import static com.belvolio.Device.tab;
import static com.belvolio.Device.text;
import static com.belvolio.Device.type;
import static com.belvolio.Device.waitFor;
import static com.belvolio.Device.waitForDialog;
import static com.belvolio.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

	@Rule
	public final ExternalResource serving = Device.serving();

	/** Alice's transfer screen, once the price has loaded. */
	private static TransferActivity openTransfer() throws Exception {
		TransferActivity transfer = tab(logIn(launch(), "alice1001", "alicepass"), 0);
		waitFor(() -> !text(transfer, R.id.ratio_cal_input).isEmpty());
		return transfer;
	}

	@Test
	public void thePriceFillsTheRatioAndTheCalculatorRoundsDown() throws Exception {
		TransferActivity transfer = openTransfer();
		assertEquals("4.0", text(transfer, R.id.ratio_cal_input));
		type(transfer, R.id.ratio_cal_input, "3");
		type(transfer, R.id.mp_cal_input, "100");
		assertEquals("33.33", text(transfer, R.id.total_sum));
		assertEquals("33.33", text(transfer, R.id.transfer_total_coin));
		type(transfer, R.id.mp_cal_input, "0.02");
		assertEquals("0", text(transfer, R.id.transfer_total_coin));
		type(transfer, R.id.mp_cal_input, "");
		assertEquals("0", text(transfer, R.id.total_sum));

		transfer.progress.show();
		transfer.priceJson(null, new JSONObject().put("status", 500).put("body", "No price now"), null);
		assertFalse(transfer.progress.isShowing());
		assertEquals("3", text(transfer, R.id.ratio_cal_input));
	}

	@Test
	public void incompleteFormsShakeAndSendNothing() throws Exception {
		TransferActivity transfer = openTransfer();
		send(transfer, "", "10", "1234");
		assertEquals(transfer.getString(R.string.member_id_can_not_leave_blank), waitForToast());
		assertTrue(transfer.findViewById(R.id.transfer_member_id_layout).getAnimation() != null);
		send(transfer, "bob2002", ".", "1234");
		assertEquals(transfer.getString(R.string.coin_cannot_less), waitForToast());
		send(transfer, "bob2002", "10", "");
		assertEquals(transfer.getString(R.string.epin_can_not_leave_blank), waitForToast());
		send(transfer, "bob2002", "0.001", "1234");
		assertEquals(transfer.getString(R.string.coin_cannot_less), waitForToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aTransferShowsInTheWallet() throws Exception {
		TransferActivity transfer = openTransfer();
		type(transfer, R.id.transfer_remark, "for lunch");
		send(transfer, "bob2002", "10", "1234");
		waitForDialog(transfer.getString(R.string.transfer_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(transfer::isFinishing);

		WalletActivity wallet = tab(Device.next(MenuActivity.class), 1);
		waitFor(() -> text(wallet, R.id.total_coin).equals("490 MCoin"));
		assertEquals("Transfer to bob2002 for lunch", text(firstRow(), R.id.history_remark));
	}

	@Test
	public void refusedTransfersShowWhyAndMoveNothing() throws Exception {
		TransferActivity transfer = openTransfer();
		send(transfer, "bob2002", "1000", "1234");
		assertEquals(transfer.getString(R.string.mcoin_not_enough), waitForToast());
		send(transfer, "nobody", "10", "1234");
		assertEquals(transfer.getString(R.string.error_205), waitForToast());
		send(transfer, "bob2002", "10", "9999");
		assertEquals(transfer.getString(R.string.error_202), waitForToast());
		send(transfer, "alice1001", "10", "1234");
		assertEquals("You cannot transfer to yourself.",
				shadowOf(waitForDialog(transfer.getString(R.string.transfer_fail))).getMessage().toString());

		Device.server.stop();
		send(transfer, "bob2002", "10", "1234");
		assertEquals(transfer.getString(R.string.timeout), waitForToast());
		Device.serve();
		assertEquals("500 MCoin", text(tab(logIn(launch(), "alice1001", "alicepass"), 1), R.id.total_coin));
	}

	@Test
	public void backClosesTheTransferScreen() throws Exception {
		TransferActivity transfer = openTransfer();
		transfer.findViewById(R.id.back_btn).performClick();
		assertTrue(transfer.isFinishing());
	}
}
