/*
 * Shows the signed-in user's coin balance and purchase history in a pull-to-refresh list, starting
 * from the balance and list held by LoginActivity. onCreate applies the saved language before
 * inflating the layout, then wires up a date label that opens a date picker and a pull-to-refresh
 * listener. Both paths call a json overload, which posts mfcid, date, limit and lang to the
 * history URL. AQuery hands the reply to historyJsonCallback by name; it updates the balance text
 * and rebuilds the list adapter, or shows a retry link when the history is empty. One shared
 * ProgressDialog is shown before picked-date and retry requests and dismissed in the callback.
 */
package com.belvolio;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class WalletActivity extends ActionBarActivity {

	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Replaced by LoginActivity's list in onCreate and by a fresh list on every successful reply.
	 */
	ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	ProgressDialog progress;
	public  Setting settingClass = new Setting();
	private AQuery aq = new AQuery(this);
	LoginActivity loginClass = new LoginActivity();
	String token = LoginActivity.token;
	/**
	 * Sent as the limit parameter by both json overloads.
	 */
	int historyLimit = 30;
	int historyUnLimit = 0;
	/**
	 * Read once when the activity object is created and sent as mfcid on every request.
	 */
	public String name = LoginActivity.mfcId;
	public String lang = LoginActivity.lang;
	TextView pPickDate;
	private int pYear;
	private int pMonth;
	private int pDay;
	DatePickerDialog datePicker;
	String balance;
	ListView listView;
	/**
	 * These static fields hold the list views and adapter that historyJsonCallback and GetDataTask
	 * reach after onCreate sets them.
	 */
	public static PullToRefreshListView mPullRefreshListView;
	public static LinkedList<String> mListItems;
	public static ListAdapter customAdapter;
	public static ArrayAdapter<String> mAdapter;
	public static ListView actualListView;
	public static TextView total_coin_tab;

	public void onCreate(Bundle savedInstanceState) {

		// Created first because the callback and click handlers show and dismiss this same dialog.
		progress = new ProgressDialog(this);
		/* Start Check Language from locale */
		SharedPreferences languagePrefs = getSharedPreferences("language",
				MODE_PRIVATE);
		// Falls back to "en" when no language has been stored.
		String languageToLoad = languagePrefs.getString("languageToLoad", "en");

		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The locale must be applied before the layout is inflated, so that views and getString
		// calls resolve in the chosen language.
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		/* End Check Language from locale */

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// Must run before any findViewById below, since it sets the content view those lookups
		// depend on.
		initWalletView();

		pPickDate = (TextView) findViewById(R.id.pick_date);
		pPickDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// get the current date
		final Calendar cal = Calendar.getInstance();
		// Seeds the picker with today; pMonth is 0-based, as Calendar returns it.
		pYear = cal.get(Calendar.YEAR);
		pMonth = cal.get(Calendar.MONTH);
		pDay = cal.get(Calendar.DAY_OF_MONTH);

		PurchaseHistory = LoginActivity.PurchaseHistory;

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here. The undated request loads the latest history, so
				// the date label goes back to its prompt.
				new GetDataTask().execute();
				defaultDisplay();
			}
		});
		// Balance comes from a separately constructed LoginActivity object and is shown with an "
		// MCoin" suffix until a reply replaces it.
		this.balance = loginClass.getbalance();
		balance += " MCoin";
		total_coin_tab = (TextView) findViewById(R.id.total_coin);
		total_coin_tab.setText(balance);

		actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mListItems = new LinkedList<String>();

		// The first adapter shows LoginActivity's list; historyJsonCallback later swaps in a new
		// adapter over its own list.
		customAdapter = new ListAdapter(this, R.layout.purchase_history_listview, PurchaseHistory);
		actualListView.setAdapter(customAdapter);
	}

	/**
	 * doInBackground only queues the AQuery request through json() and then sleeps 4000 ms;
	 * onPostExecute runs on the UI thread and ends the refresh animation whether or not a reply
	 * has arrived.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Requests the history and waits before ending the refresh.
			try {
				json();
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	public void initWalletView() {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_wallet);
	}

	public void json() {

		// Picks up the default locale that onCreate set, so the server replies in the UI language.
		lang = Locale.getDefault().getLanguage();
		String history_url = settingClass.base_url + settingClass.History;

		Map<String, String> params = new HashMap<String, String>();
		params.put("mfcid", name);
		// An empty date asks for the latest history rather than one day's.
		params.put("date", "");
		params.put("limit", String.valueOf(historyLimit));
		params.put("lang", lang);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// The handler is looked up by method name, so renaming historyJsonCallback silently stops
		// replies. It is held weakly, so no callback arrives once the activity is gone. The
		// timeout is 30 seconds.
		cb.url(history_url).type(JSONObject.class)
				.weakHandler(this, "historyJsonCallback").timeout(30000)
				.params(params);

		aq.ajax(cb);
	}

	public void json(int year, int month, int date) {

		lang = Locale.getDefault().getLanguage();
		String history_url = settingClass.base_url + settingClass.History;

		Map<String, String> params = new HashMap<String, String>();
		params.put("mfcid", name);
		// Sent as year/month/day with no zero padding; callers pass the month already 1-based.
		params.put("date", year+"/"+month+"/"+date);
		params.put("limit", String.valueOf(historyLimit));
		params.put("lang", lang);

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(history_url).type(JSONObject.class)
				.weakHandler(this, "historyJsonCallback").timeout(30000)
				.params(params);

		aq.ajax(cb);
	}

	public void historyJsonCallback(String url, JSONObject json,
			AjaxStatus status) throws JSONException {
		// Dismissed on every reply, including replies to pull-to-refresh requests that never
		// showed the dialog.
		progress.dismiss();
		PurchaseHistory = new ArrayList<PurchaseHistory>();
		final RelativeLayout spinnerLayout = (RelativeLayout) this
				.findViewById(R.id.tableRow3);
		final RelativeLayout getLatestHistory = (RelativeLayout) this
				.findViewById(R.id.tableRow5);

		if (json != null) {

			// A missing status key throws JSONException out of the callback. A status other than
			// 200 changes nothing on screen.
			int valid = json.getInt("status");
			if (valid == 200) {
				// balance part
				double total_balance = json.getDouble("balance");
				// Whole balances drop the decimal: 150.0 shows as "150", while 12.5 stays "12.5".
				if (total_balance == (int) total_balance) // check if number is int or not
					balance = String.format("%d", (int) total_balance); // change to int
				else
					balance = String.format("%s", total_balance);
				total_coin_tab.setText(balance + " MCoin");
				JSONArray history = json.getJSONArray("history");

				if (history.length() != 0) { // got purchase history
					spinnerLayout.setVisibility(View.VISIBLE);
					getLatestHistory.setVisibility(View.INVISIBLE);
					for (int i = 0; i < history.length(); i++) {
						JSONObject history_item;
						try {
							history_item = history.getJSONObject(i);
							String remark = history_item.getString("remark");
							String t_coin = history_item.getString("total");
							String date_str = history_item.getString(
									"timestamp");
							// Only the text before the first space of the timestamp is kept as the
							// row's date.
							String[] separated = date_str.split(" ");

							PurchaseHistory.add(new PurchaseHistory(remark,
								t_coin,
								separated[0])); // date part of the timestamp
						} catch (JSONException e) {
							// A malformed item is logged and skipped; the items parsed before and
							// after it still appear.
							e.printStackTrace();
						}
					}

					// The old adapter is notified first, then a new adapter over the freshly built
					// list replaces it, because the old adapter was built over a different list
					// object.
					customAdapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
					customAdapter = new ListAdapter(this, R.layout.purchase_history_listview, PurchaseHistory);
					actualListView.setAdapter(customAdapter);

				} else { // Cannot get purchase history
					// With no history, the retry row is shown and the list row hidden. Tapping the
					// row shows the progress dialog, requests the latest history and resets the
					// date label.
					getLatestHistory.setVisibility(View.VISIBLE);

					TextView latestHistory = (TextView) this
							.findViewById(R.id.get_latest);
					latestHistory.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							progress.setMessage(getString(R.string.Loading));
							progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

							progress.setIndeterminate(true);
							progress.show();
							progress.setCancelable(false);
							// Do function load data
							json();
							defaultDisplay();
						}
					});
					spinnerLayout.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// A null reply means the request failed or timed out, so only a timeout toast is shown
			// and the list is left as it was.
			progress.dismiss();
			Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Date Picker Callback
	 */
	private DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			// Stores the chosen date, shows it on the label and blocks the UI with the
			// non-cancelable progress dialog until the callback dismisses it.
			pYear = year;
			pMonth = monthOfYear;
			pDay = dayOfMonth;
			updateDisplay();
			progress.setMessage(getString(R.string.Loading));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progress.setIndeterminate(true);
			progress.show();
			progress.setCancelable(false);
			// Load the history for the chosen date
			json(pYear, pMonth + 1, pDay);//+1 because month is 0-based
		}
	};

	/**
	 * Updates the date in the TextView
	 */
	private void updateDisplay() {
		// Shows day/month/year with a trailing space, adding 1 to the 0-based month.
		this.pPickDate.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(pDay).append("/").append(pMonth+1).append("/").append(pYear).append(
				" "));
	}

	private void defaultDisplay() {
		// Restores the prompt text after an undated request, so the label no longer shows a date
		// the list doesn't match.
		this.pPickDate.setText(getString(R.string.select_date));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only DATE_DIALOG_ID builds a dialog, a Holo light picker opened on the stored date; any
		// other id returns null.
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
					pDateSetListener, pYear, pMonth, pDay);

			break;
		}
		return dialog;
	}
}
