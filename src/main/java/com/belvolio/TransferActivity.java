/*
 * Lets a signed-in user send coins to another member ID, with a small calculator that turns an
 * amount typed in one unit into coins using a price fetched from the server. On start it builds
 * the layout and applies the saved language, then requests the current price, which fills the
 * ratio field. Edits to the amount or ratio fields recompute the coin total through matching text
 * watchers, and the transfer button validates the form before posting it. Each request shows the
 * shared progress dialog, and the response callbacks close it and then show a toast or a result
 * dialog.
 */
package com.belvolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server responses reach this activity through AQuery, which looks up priceJson and jsonCallback
 * by name, so those methods must stay public and keep their (String, JSONObject, AjaxStatus)
 * signature.
 */
public class TransferActivity extends Activity {
	MenuActivity menuClass = new MenuActivity();
	Setting settingClass = new Setting();
	String server_ip = Setting.serverip;
	String url = "https://" + server_ip + "/api/mcoin/transfer/zh";
	ProgressDialog progress;
	LoginActivity loginClass = new LoginActivity();
	WalletActivity WalletClass = new WalletActivity();
	/**
	 * These values are read once, when the activity object is constructed, and name is sent as the
	 * sender ID in each transfer.
	 */
	String token = loginClass.token;
	ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	LinkedList<String> mListItems = WalletActivity.mListItems;
	ListView actualListView;
	EditText transfer_coin_field;
	ListAdapter customAdapter;
	AlertDialog.Builder transfer_success_popout;
	AlertDialog.Builder transfer_fail_popout;
	EditText cal_mp;
	EditText cal_ratio;
	TextView total_sum;
	String member_id;
	double transfer_coin;
	String epin;
	String remark;
	/**
	 * Shared by the price request and the transfer request; both deliver their results to this
	 * activity on the UI thread.
	 */
	private AQuery aq = new AQuery(this);
	String name = loginClass.mfcId;
	String lang = loginClass.lang;

	/**
	 * The order matters here: the layout must be set before any findViewById, and progress and the
	 * four views must exist before loadCurrentPrice, because its callback writes to cal_ratio,
	 * total_sum and transfer_coin_field.
	 */
	public void onCreate(Bundle savedInstanceState) {
		initSuccessWindow();

		super.onCreate(savedInstanceState);
		initTransferView();

		// set language
		SharedPreferences prefs = getSharedPreferences("language",
				Context.MODE_PRIVATE);
		// The saved language becomes the default locale, so the DecimalFormat used by the
		// calculator later formats numbers in that locale.
		String languageToLoad = prefs.getString("languageToLoad", "en"); // en
																			// is
																			// the
																			// default
																			// value

		Locale locale = new Locale(languageToLoad);

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		progress = new ProgressDialog(this);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		cal_mp = (EditText) findViewById(R.id.mp_cal_input);
		cal_ratio = (EditText) findViewById(R.id.ratio_cal_input);
		transfer_coin_field = (EditText) findViewById(R.id.transfer_total_coin);
		total_sum = (TextView) findViewById(R.id.total_sum);

		// The request is asynchronous, so the zeros set below appear first and priceJson fills the
		// ratio once the server answers.
		loadCurrentPrice();

		//set initial transfer coin to 0
		total_sum.setText("0");
		transfer_coin_field.setText("0");

		// Both watchers hold the same rule: coins = amount / ratio, cut down (not rounded) to two
		// decimals. For example 100 / 3 = 33.333…, floor(3333.33) / 100 = 33.33, shown as "33.33".
		cal_mp.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String mp_str = s.toString();
				String mp_ratio_str = cal_ratio.getText().toString();

				double mp = 0;
				double mp_ratio = 0;
				// If the amount fails to parse, the ratio parse never runs, so both stay 0 and the
				// division gives NaN; the second zero branch below catches it.
				try {
					mp = Double.parseDouble(mp_str); // MP cal input
					mp_ratio = Double.parseDouble(mp_ratio_str); // MCOIN ratio
																	// cal input
				} catch (NumberFormatException e) {

				}

				DecimalFormat df = new DecimalFormat(); // limit 2 decimal place
				df.setMaximumFractionDigits(2);
				double mcoin = mp / mp_ratio;

				// round down to 2 dp
				mcoin = Math.floor(mcoin * Math.pow(10, 2))
						/ Math.pow(10, 2);

				// DecimalFormat adds grouping separators, so 1234.5 can show as "1,234.5";
				// transferValidated and asyncJson strip commas before using the value.
				String mcoin_str = df.format(mcoin);

				// NaN fails every "<" test, so 0 / 0 falls through to the next branch, where the
				// zero amount or ratio sends the display back to "0".
				if ((mcoin < 0.01) || (mp_str.length() < 1)
						|| (mp_ratio_str.length() < 1)) {
					total_sum.setText("0");
					transfer_coin_field.setText("0");
				}

				else if ((mp < 0.01) || (mp_ratio < 0.01)) {

					total_sum.setText("0");
					transfer_coin_field.setText("0");
				}

				else {
					total_sum.setText(mcoin_str);
					transfer_coin_field.setText(mcoin_str);
				}

			}
		});

		cal_ratio.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Same calculation as the amount watcher, but the new text is the ratio and the amount
			// is read from cal_mp. It also runs when priceJson fills in the price.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String mp_ratio_str = s.toString();
				String mp_str = cal_mp.getText().toString();

				double mp = 0;
				double mp_ratio = 0;
				try {
					mp = Double.parseDouble(mp_str); // MP cal input
					mp_ratio = Double.parseDouble(mp_ratio_str); // MCOIN ratio
																	// cal input
				} catch (NumberFormatException e) {

				}
				DecimalFormat df = new DecimalFormat(); // limit 2 decimal place
				df.setMaximumFractionDigits(2);
				double mcoin = mp / mp_ratio;

				// round down to 2 dp
				mcoin = Math.floor(mcoin * Math.pow(10, 2))
						/ Math.pow(10, 2);

				String mcoin_str = df.format(mcoin);

				if ((mcoin < 0.01) || (mp_str.length() < 1)
						|| (mp_ratio_str.length() < 1)) {
					total_sum.setText("0");
					transfer_coin_field.setText("0");
				}

				else if ((mp < 0.01) || (mp_ratio < 0.01)) {

					total_sum.setText("0");
					transfer_coin_field.setText("0");
				}

				else {
					total_sum.setText(mcoin_str);
					transfer_coin_field.setText(mcoin_str);
				}

			}
		});

		Button transfer_btn = (Button) findViewById(R.id.transfer_btn);
		transfer_btn.setOnClickListener(new View.OnClickListener() {
			// The spinner appears before validation; a failed check closes it at once, while a
			// passed one leaves it open until jsonCallback handles the reply.
			public void onClick(View v) {
				progress.setMessage(getString(R.string.Loading));
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				progress.show();
				progress.setCancelable(false);

				Boolean transferValidated = transferValidated();

				EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
				EditText transfer_act_total_coin_field = (EditText) findViewById(R.id.transfer_total_coin);
				EditText transfer_act_remark_field = (EditText) findViewById(R.id.transfer_remark);

				// Hides the keyboard for each of the three text fields, so toasts and dialogs that
				// follow are not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						transfer_act_member_id_field.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(
						transfer_act_total_coin_field.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(
						transfer_act_remark_field.getWindowToken(), 0);
				if (transferValidated) {
					try {
						asyncJson();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					progress.dismiss();
				}
			}
		});

		RelativeLayout back_btn = (RelativeLayout) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				TransferActivity.this.finish();
				overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
			}
		});
	}

	/**
	 * Android requires requestWindowFeature to be called before setContentView, so these two lines
	 * must keep this order.
	 */
	public void initTransferView() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_transfer);
	}

	/**
	 * A "." entry is flagged first but checking goes on, so a blank member ID can still be the
	 * field that shakes. Of the three blank checks only the first one found is reported, and the
	 * 0.01 minimum is tested only if every earlier check passed. On success it stores member_id,
	 * epin and transfer_coin as fields.
	 */
	public Boolean transferValidated() {
		Boolean transferValidated = true;
		EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
		member_id = transfer_act_member_id_field.getText().toString();
		String transfer_coin_str = transfer_coin_field.getText().toString();
		
		if(transfer_coin_str.equals(".")){
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			findViewById(R.id.transfer_total_coin_layout).startAnimation(shake);
			Toast.makeText(this, getString(R.string.coin_cannot_less),
					Toast.LENGTH_SHORT).show();
		}

		EditText epin_field = (EditText) findViewById(R.id.transfer_password);
		epin = epin_field.getText().toString();

		int len_member_id = member_id.length();
		int len_transfer_coin = transfer_coin_str.length();
		int len_epin = epin.length();

		if (len_member_id < 1) {
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			findViewById(R.id.transfer_member_id_layout).startAnimation(shake);
			Toast.makeText(this, getString(R.string.member_id_can_not_leave_blank),
					Toast.LENGTH_SHORT).show();

		} else if (len_transfer_coin < 1) {
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			findViewById(R.id.transfer_total_coin_layout).startAnimation(shake);
			Toast.makeText(this, getString(R.string.coin_cannot_less),
					Toast.LENGTH_SHORT).show();
		} else if (len_epin < 1) {
			transferValidated = false;
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			findViewById(R.id.transfer_password_layout).startAnimation(shake);
			Toast.makeText(this, getString(R.string.epin_can_not_leave_blank),
					Toast.LENGTH_SHORT).show();
		}
		if (transferValidated) {
			// Commas come from the calculator's grouping, so "1,234.5" becomes 1234.5 before the
			// minimum check.
			transfer_coin = Double.parseDouble(transfer_coin_str.replace(",",
					""));

			if (transfer_coin < 0.01) {
				transferValidated = false;
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				findViewById(R.id.transfer_total_coin_layout).startAnimation(
						shake);
				Toast.makeText(this, getString(R.string.coin_cannot_less),
						Toast.LENGTH_SHORT).show();
			}
		}

		return transferValidated;
	}

	/**
	 * Reads the form again rather than using values saved by transferValidated, so the request
	 * holds the text as it is when it is sent. The coin amount goes as text with commas removed.
	 */
	public void asyncJson() throws UnsupportedEncodingException {

		EditText transfer_act_member_id_field = (EditText) findViewById(R.id.transfer_member_id);
		member_id = transfer_act_member_id_field.getText().toString();
		EditText transfer_coin_field = (EditText) findViewById(R.id.transfer_total_coin);
		String transfer_coin_str = transfer_coin_field.getText().toString()
				.replace(",", "");
		EditText transfer_remark_field = (EditText) findViewById(R.id.transfer_remark);
		remark = transfer_remark_field.getText().toString();
		EditText epin_field = (EditText) findViewById(R.id.transfer_password);
		epin = epin_field.getText().toString();

		String transfer_url = Setting.base_url + Setting.McoinToMcoin;
		Map<String, String> params = new HashMap<String, String>();

		params.put("frommfcid", name);
		params.put("token", token);
		params.put("epin", epin);
		params.put("tomfcid", member_id);
		params.put("totalmcoin", transfer_coin_str);
		params.put("remark", remark);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// With parameters set, AQuery sends a POST. The weak handler calls jsonCallback by name,
		// without stopping the activity from being freed, and waits up to 50 seconds.
		cb.url(transfer_url).type(JSONObject.class)
				.weakHandler(this, "jsonCallback").timeout(50000)
				.params(params);

		aq.ajax(cb);

	}

	/**
	 * AQuery passes a null json when no usable reply arrives, which includes the timeout; that
	 * case shows the timeout toast. Otherwise the numeric "status" field chooses the message: 200
	 * opens the success dialog, 206, 205 and 202 each show their own toast, and any other code
	 * shows the server's "body" text in the failure dialog.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status)
			throws JSONException {

		if (json != null) {
			progress.dismiss();
			int transfer_valid = json.getInt("status");

			if (transfer_valid == 200) {
				progress.dismiss();
				transfer_success_popout.show();
			} else if (transfer_valid == 206) {
				progress.dismiss();
				Toast.makeText(this, getString(R.string.mcoin_not_enough),
						Toast.LENGTH_SHORT).show();
			} else if (transfer_valid == 205) {
				progress.dismiss();
				Toast.makeText(this, getString(R.string.error_205),
						Toast.LENGTH_SHORT).show();
			} else if (transfer_valid == 202) {
				Toast.makeText(this, getString(R.string.error_202),
						Toast.LENGTH_SHORT).show();
			} else {
				String error_msg = json.getString("body");
				// The failure builder is rebuilt on each call, so the dialog always shows the
				// latest error text.
				initFailWindow(error_msg);
				progress.dismiss();
				transfer_fail_popout.show();
				long timestamp = System.currentTimeMillis();
				String s = Long.toString(timestamp);
				Log.e("fail", s);
			}

		} else {
			progress.dismiss();
			Toast.makeText(this, getString(R.string.timeout),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Built during onCreate and reused for every success. The dialog cannot be cancelled, so OK is
	 * the only way out: it opens MenuActivity on tab 1 with a transferSuccess flag and finishes
	 * this screen.
	 */
	public void initSuccessWindow() {
		// transfer_success_popout builder
		transfer_success_popout = new AlertDialog.Builder(this);

		transfer_success_popout.setTitle(getString(R.string.transfer_success));
		transfer_success_popout.setCancelable(false);
		transfer_success_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(TransferActivity.this,
								MenuActivity.class);
						intent.putExtra("currentTab", 1);
						intent.putExtra("transferSuccess", true);
						startActivity(intent);
						TransferActivity.this.finish();

					}
				});
	}

	/**
	 * Called from jsonCallback for each unexpected status, with that reply's body text as the
	 * message. OK simply closes the dialog and leaves the form as it was, so the user can try
	 * again.
	 */
	public void initFailWindow(String error_msg) {
		// transfer_fail_popout builder
		transfer_fail_popout = new AlertDialog.Builder(this);
		transfer_fail_popout.setTitle(getString(R.string.transfer_fail));
		transfer_fail_popout.setMessage(error_msg);
		transfer_fail_popout.setCancelable(false);
		transfer_fail_popout.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});

	}
	
	public void loadCurrentPrice() {
		progress.setMessage(getString(R.string.Loading));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
		progress.setCancelable(false);
		
		String price_url = Setting.base_url + Setting.MPCurrentPrice;
		aq.ajax(price_url, JSONObject.class, this, "priceJson");

	}
	
	public void priceJson(String url, JSONObject json, AjaxStatus status)
			throws JSONException {

		// no response (e.g. network failure or timeout)
		if (json == null) {
			progress.dismiss();
			return;
		}

		// Only a 200 answer carries the price; getDouble throws if its "body" is missing or not a
		// number.
		int price_valid = json.getInt("status");
		
		if (price_valid != 200) {
			progress.dismiss();
			return;
		}

		double price = json.getDouble("body");
		
		// convert the double to string to set to textview
		cal_ratio.setText(String.valueOf(price));

		// Resets both totals to "0" after the watcher has run, so the fresh price always starts
		// with a zero transfer amount.
		total_sum.setText("0");
		transfer_coin_field.setText("0");
		progress.dismiss();
	}
}
