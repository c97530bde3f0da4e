/*
 * Runs the sign-in screen. It checks the typed member ID and password, then chains network calls
 * whose results land in public static fields that any class can read. The login button runs
 * signInValidated, isOnline and asyncJson. AQuery then calls signInJsonCallback, which stores the
 * token and requests the profile; the profile callback requests the purchase history, and the
 * history callback fills balance and PurchaseHistory and opens MenuActivity. One progress dialog
 * spans the whole chain, and each failure branch dismisses it and shows a toast. A language dialog
 * restarts the activity under a new default Locale, and the back key shows an exit dialog.
 */
package com.belvolio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener{

	/**
	 * Session data filled by the callback chain. onCreate resets all of these except mfcId and
	 * token to empty strings, so values from an earlier sign-in do not carry into a new one.
	 */
	public static String name, phone, email, mfcId, balance, token;
	/**
	 * Read from the input fields by signInValidated and URL-encoded by asyncJson, so validation
	 * must run before the request is built.
	 */
	String username, password;

	/**
	 * Preference keys for the stored push ID and the app version code it was saved under.
	 * getRegistrationId compares that version code with the current one.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    
    /**
     * Empty string when getRegistrationId finds no usable ID, in which case pushNotificationId is
     * sent with an empty value.
     */
    String regid;
    
    Context context;
    
    /**
     * Shared list that is rebuilt on each successful history response. It is cleared in onCreate
     * and again just before it is refilled, so entries never pile up across sign-ins.
     */
    public static ArrayList<PurchaseHistory> PurchaseHistory = new ArrayList<PurchaseHistory>();
	public static JSONArray history;
	
	public static double exchange_rate = 0.25;
	
	AlertDialog.Builder exit_popout;
	
	ProgressDialog progress;  
	
	/**
	 * AQuery bound to this activity. Every request below goes through it and reports back by
	 * callback method name.
	 */
	private AQuery aq = new AQuery(this);

	private TextView spinner;
	/**
	 * Language code sent with the history request. initLoginView sets it from the default Locale
	 * on every start.
	 */
	public static String lang;
	/**
	 * Counts onItemSelected(AdapterView...) calls so that the first call, which comes from initial
	 * selection rather than the user, changes nothing.
	 */
	private int avoid_language_change_at_start = 0;

	/**
	 * Field initializers run in declaration order, so settingClass must stay above server_ip, and
	 * server_ip above login_url, or the URL would be built from null.
	 */
	Setting settingClass = new Setting();
	String server_ip = settingClass.serverip;
	/**
	 * Always uses the en_us path, whatever language is selected.
	 */
	String login_url = "https://"+server_ip+"/api/auth/login/en_us";
	int historyLimit = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built first because onBackPressed shows this dialog and can fire as soon as the activity
		// is visible.
		initExitWindow(); // initializing exit window
		
		progress = new ProgressDialog(this);  

		initLoginView(); // initializing layout
		context = getApplicationContext();

		// Needs the application context set on the line above.
		regid = getRegistrationId(context);
	    PurchaseHistory.clear();
	    name = "";
	    phone = "";
	    email = "";
	    balance = "";		
	    
	    popupMenu2();
	    
	    // finish() only marks the activity to close, so the rest of onCreate still runs.
	    if (this.getIntent().getBooleanExtra("EXIT", false)) { 
	        finish(); 
	    }
	    
		Button btn_login = (Button)findViewById(R.id.btn_login);		
		btn_login.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				
				// Each failed check shows its own toast and shake, so nothing more is needed here
				// on failure.
				boolean validated = signInValidated();
				
				if(validated)
				{
					progress.setMessage(getString(R.string.Loading)); 
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
					progress.setIndeterminate(true); 
					progress.show(); 
					// Not cancelable, so only the dismiss calls in the callbacks or in the offline
					// branch below can close it.
					progress.setCancelable(false);
					
					Boolean isOnline = isOnline();
			
					if(isOnline)
					{
						
						try
						{
							// The response arrives later on a callback; the progress dialog stays
							// up until one of them dismisses it.
							asyncJson();
						}
						catch(UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						
					}else{
						
						progress.dismiss();
						Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
						
					}
					
				}
				
			}
		});
		
	}
	
	public void initLoginView()
	{
		// Must come before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		// Language selector
		String[] lang_array = {getString(R.string.english), getString(R.string.malay), getString(R.string.chinese)};
		spinner = (TextView) findViewById(R.id.lang_spinnner);
		registerForContextMenu(spinner);
		
		
		// get current spinner language
		final String language = Locale.getDefault().getLanguage();
		final String en = "en";
		final String ms = "ms";
		final String zh = "zh";
		// After changeLanguage restarts the activity, Locale.getDefault() already holds the chosen
		// code. That is how lang follows a choice made through the dialog's onItemSelected(int),
		// which never sets lang itself.
		lang = language;
		
		// commit() writes synchronously, so the stored language is in place before the screen
		// continues.
		SharedPreferences languagepref = getSharedPreferences("language", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = languagepref.edit();
		editor.putString("languageToLoad", lang);
		editor.commit();
		
		// set spinner string
		if(language.equals(en)){spinner.setText(getString(R.string.english));}
		if(language.equals(ms)){spinner.setText(getString(R.string.malay));}
		if(language.equals(zh)){spinner.setText(getString(R.string.chinese));}
		
		//make password stay as ****** style
		EditText password = (EditText) findViewById(R.id.et_pw);
		password.setTransformationMethod(new PasswordTransformationMethod());
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int pos,
			long id)
	{

        // Example: the first call, with pos 1, only raises the counter to 1. A later call with pos
        // 1 switches to Malay and restarts the activity.
        if(avoid_language_change_at_start > 0)
        {
	    
	        switch(pos)
	        {
		        case 0: changeLanguage("en"); lang = "en"; break;
		        case 1: changeLanguage("ms"); lang = "ms"; break;
		        case 2: changeLanguage("zh"); lang = "zh"; break;	
		        default: changeLanguage("en"); lang = "en"; break;
	        }
		    
        }
        
        avoid_language_change_at_start ++;
		
	}
	
	/**
	 * Changing the default Locale and the resource configuration alone would not redraw existing
	 * views. Restarting with the same Intent re-inflates the layout and reloads strings in the new
	 * language.
	 */
	public void changeLanguage(final String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);
        finish();
        startActivity(getIntent());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent){}
	
	/**
	 * Returns true only when both fields hold at least four characters. The checks run in order,
	 * so blank errors win over length errors. For example, username "ab" with an empty password
	 * reports only the blank password. The whole sign-in box shakes when both fields fail;
	 * otherwise only the failing field shakes.
	 */
	public boolean signInValidated()
	{
		
		// check if user name or password left blank or invalid
		boolean signInValidated = true;
		
		EditText username_field = (EditText) findViewById(R.id.et_id);
		username = username_field.getText().toString();
		// Set even when validation fails. The history request later sends this value as mfcid.
		mfcId = username;
		int len_username = username.length();
		
		EditText password_field = (EditText) findViewById(R.id.et_pw);
		password = password_field.getText().toString();	
		int len_password = password.length();
		
		// error both cannot be Blank
		if(len_username < 1 && len_password < 1){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.sign_in_holder).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Username_can_not_leave_blank) + "\n" + getString(R.string.Password_can_not_leave_blank), Toast.LENGTH_SHORT).show();
			
		}
		// error user name cannot be Blank
		else if(len_username < 1){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.et_id).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Username_can_not_leave_blank), Toast.LENGTH_SHORT).show();
			
		}
		// error password cannot be Blank
		else if(len_password < 1){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.et_pw).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Password_can_not_leave_blank), Toast.LENGTH_SHORT).show();
			
		}// error both cannot be less than 4 character
		else if(len_username < 4 && len_password < 4){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.sign_in_holder).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Username_Error_4_Charater) + "\n" + getString(R.string.Password_Error_4_Charater), Toast.LENGTH_SHORT).show();
			
		}
		// error user name cannot be less than 4 character
		else if(len_username < 4){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.et_id).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Username_Error_4_Charater), Toast.LENGTH_SHORT).show();
			
		}else if(len_password < 4){
			
			signInValidated = false;
			Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
			findViewById(R.id.et_pw).startAnimation(shake);
			Toast.makeText(LoginActivity.this, getString(R.string.Password_Error_4_Charater), Toast.LENGTH_SHORT).show();
			
		}
		
		return signInValidated;
	
	}
	
	/**
	 * Builds the login GET URL from the encoded username, password and push ID, then fires two
	 * requests to it. The JSON one drives the sign-in chain, and the String one only logs.
	 */
	public void asyncJson() throws UnsupportedEncodingException
	{
		
		String username_str = URLEncoder.encode(username, "utf-8");
		String password_str = URLEncoder.encode(password, "utf-8");
		String regid_str = URLEncoder.encode(regid, "utf-8");		
		String login_url_str_par = "?userName="+username_str+"&password="+password_str+"&pushNotificationId="+regid_str;
		
		String login_url_str = login_url + login_url_str_par;
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		AjaxCallback<String> cb2 = new AjaxCallback<String>();

		// Sets AQuery's shared limit on concurrent network threads to one, so queued requests,
		// including later ones in the chain, are fetched one at a time.
		AjaxCallback.setNetworkLimit(1);
		
		// weakHandler makes AQuery call the named public method on this activity by reflection,
		// with (url, result, status). Renaming a callback method or changing its parameters
		// silently breaks the chain. The reference is weak, so a finished activity is not kept
		// alive for the callback.
		cb.url(login_url_str).type(JSONObject.class).timeout(30000).weakHandler(this, "signInJsonCallback");
		cb.header("User-Agent", settingClass.clientKey);
		
		cb2.url(login_url_str).type(String.class).timeout(30000).weakHandler(this, "signInJsonCallback2");
		
		aq.ajax(cb);
		aq.ajax(cb2);		
		
	}
	
	/**
	 * Receives the raw body of the second login request and only logs the address without its
	 * query string.
	 */
	public void signInJsonCallback2(String url, String json, AjaxStatus status) throws JSONException
	{
		// the query string carries the credentials, so it is not logged
		Log.e("test",String.valueOf(url).replaceAll("\\?.*", ""));
		
	}
	
	/**
	 * json is null when the request fails, times out or the body is not JSON, which is reported as
	 * a timeout. Otherwise "status" decides between continuing to the profile request and showing
	 * the server's message.
	 */
	public void signInJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
	{
		// the query string carries the credentials, so it is not logged
		Log.e("test",String.valueOf(url).replaceAll("\\?.*", ""));
		
		if(json != null)
		{
			
			Boolean login_valid = json.getBoolean("status");
			
			if(login_valid)
			{
				
				// Clear Username and Password after login
				EditText password_field = (EditText) findViewById(R.id.et_pw);
				// Clears the credentials from the screen once the server accepts them.
				password_field.setText("");	
				EditText username_field = (EditText) findViewById(R.id.et_id);
				username_field.setText("");					
				
				token = json.getJSONObject("data").getString("token");

				String user_info_url = "https://"+server_ip+"/api/member/profile/en-us/";
				AjaxCallback<JSONObject> cb2 = new AjaxCallback<JSONObject>();
				cb2.url(user_info_url).type(JSONObject.class).weakHandler(this, "profileJsonCallback").timeout(30000);
				// The token is sent wrapped in square brackets; the balance request below uses the
				// same format.
				cb2.header("token", "["+token+"]");
				aq.ajax(cb2);		
			
			}else{
			
				progress.dismiss();
				
				Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
				findViewById(R.id.sign_in_holder).startAnimation(shake);
				String errorMessage = null;
				try {
					// Any failure to read the message leaves errorMessage null, and the generic
					// text is used instead.
					errorMessage = json.getString("systemMessage");
				} catch (Exception e) {
				}
				
				// org.json's getString returns the text "null" for a JSON null, so that case also
				// falls back to the generic message.
				if (errorMessage == null || errorMessage.equalsIgnoreCase("null"))
					errorMessage = getString(R.string.invalid_username_or_password);
						
				Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();					
			
			}
		
		}else{
			
			progress.dismiss();			
			Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
			
		}
			
	}
	
	/**
	 * Runs even when the profile status is false: the profile fields then stay empty and the
	 * history request is still sent. Only a null response ends the chain here.
	 */
	public void profileJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
	{
		
		if(json != null)
		{
			
			Boolean profile_valid = json.getBoolean("status");
			
			if(profile_valid)
			{
				
				JSONObject data = json.getJSONObject("data");
				
				phone = data.getString("phone");
				name = data.getString("name");
				email = data.getString("email");
			
			}
			
			String history_url = Setting.base_url+Setting.History;
			
			// The history request uses the typed member ID, an empty date, the limit of 30 and the
			// current language code.
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("mfcid", mfcId);
			params.put("date", "");
			params.put("limit", String.valueOf(historyLimit));
			params.put("lang", lang);
			
			AjaxCallback<JSONObject> cb3 = new AjaxCallback<JSONObject>();
			cb3.url(history_url).type(JSONObject.class).weakHandler(this, "historyJsonCallback").timeout(30000).params(params);
			aq.ajax(cb3);	
		
		}else{
			
			progress.dismiss();
			
			Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
			
		}
		
		
	}
	
	/**
	 * Maps the history "status" to an outcome: 200 fills balance and PurchaseHistory and opens
	 * MenuActivity, 205 reports an unknown user, and anything else, including a missing or
	 * non-integer status, reports a timeout.
	 */
	public void historyJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
	{

		if(json != null)
		{
			
			// Default used when "status" cannot be read as an int; it sends the response to the
			// timeout branch.
			int valid = 400;
			
			try {
				valid = json.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(valid == 200)
			{
				
				try {
					double total_balance = json.getDouble("balance");					
					// Whole numbers print without a decimal part. For example, 50.0 becomes "50",
					// while 12.5 fails the test and becomes "12.5".
					if(total_balance == (int)total_balance){
						balance = String.format("%d",(int)total_balance);
					}else{						
						balance = String.format("%s",total_balance);						
					}
					
					history = json.getJSONArray("history");
					PurchaseHistory.clear();
					
					for (int i = 0; i <  history.length(); i++) {

						// A bad entry is skipped alone, so one malformed item does not drop the
						// rest of the list.
						try {
							JSONObject history_item = history.getJSONObject(i);
							String remark = history_item.getString("remark");
							String t_coin = history_item.getString("total");
							// Keeps only the text before the first space. For example, "X Y"
							// becomes "X"; text with no space is kept whole.
							String[] separated = history_item.getString("timestamp").split(" "); // to remove times
							PurchaseHistory.add(new PurchaseHistory(remark, t_coin, separated[0]));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MenuActivity.class);
					
					// Asks MenuActivity to open on tab index 1.
					intent.putExtra("currentTab", 1);
					startActivity(intent);
					
					// Dismissed only after the next screen is started, so the spinner covers the
					// hand-off.
					progress.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					progress.dismiss();
					Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				}
				
			}else if(valid == 205){
				
				progress.dismiss();
				
				Toast.makeText(LoginActivity.this, getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
			
			}else{
				
				progress.dismiss();			
				Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
				
			}
			
		}
		else
		{
			
			progress.dismiss();
			
			Toast.makeText(LoginActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
		
		}

		
	}
	
	/**
	 * Fills the session fields from a fixed JSON string instead of the network, then opens
	 * MenuActivity and finishes. Its history entries are three-element arrays of remark, total and
	 * date, read by position, and are appended without clearing PurchaseHistory first.
	 */
	public void testcase() throws JSONException
	{

		String json_test = "{\"history\":[[\"31231231231232ssfdsdgert534 312312fsdgry453 3143qrqqr\",\"20\",\"1431684000\"],[\"31231231231232ssfdsdgert53431231231231232ssfdsdgert534\",\"20\",\"1431597600\"],[\"31231231231232ssfdsdgert534 31231231231232ssfdsdgert534 31231231231232ssfdsdgert534\",\"20\",\"1431511200\"],[\"31231231231232ssfdsdgert534 31231231231232ssfdsdgert534 000\",\"20\",\"1431424800\"],[\"505\",\"20\",\"1431338400\"],[\"506\",\"20\",\"1431252000\"],[\"507\",\"20\",\"1431165600\"],[\"508\",\"20\",\"1431079200\"]],\"name\":\"test user\",\"phone\":\"012-1234567\",\"email\":\"testuser@mail.example\",\"balance\":\"50\"}";
		
		JSONObject jObject = new JSONObject(json_test);
		
		name = jObject.getString("name");
		phone = jObject.getString("phone");
		email = jObject.getString("email");
		balance = jObject.getString("balance");
		
		history = jObject.getJSONArray("history");
		
		for (int i = 0; i <  history.length(); i++) {

			try {
				JSONArray history_array = history.getJSONArray(i);
				String code = history_array.getString(0);
				String t_coin = history_array.getString(1);
				String date = history_array.getString(2);
				PurchaseHistory.add(new PurchaseHistory(code, t_coin, date));
			} catch (JSONException e) {
				e.printStackTrace();
		}
			
		}
		
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MenuActivity.class);
		startActivity(intent);
		
		finish();

	}
	
	/**
	 * Updates balance when the response says status true, formatted as in historyJsonCallback. It
	 * then always requests history from a fixed path with the token header, so a failed balance
	 * call still leads to historyJsonCallback.
	 */
	public void balanceJsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException
	{
	
		if(json != null)
		{
			
			Boolean valid = json.getBoolean("status");
			
			if(valid)
			{
				
				double total_balance = json.getJSONObject("data").getDouble("balance");				
				
				if(total_balance == (int)total_balance){
					balance = String.format("%d",(int)total_balance);
				}
				else{
					balance = String.format("%s",total_balance);
				}
			
			}
		
		}
		
		String history_url = "https://"+server_ip+"/api/mcoin/history/en-us/20";
		AjaxCallback<JSONObject> cb3 = new AjaxCallback<JSONObject>();
		cb3.url(history_url).type(JSONObject.class).weakHandler(this, "historyJsonCallback").timeout(30000);
		cb3.header("token", "["+token+"]");
		aq.ajax(cb3);		
		
	}
	
	public void setbalance(String value){
		balance = value;
	}
	
	public String getbalance(){
		return balance;
	}
	
	/**
	 * Language picker built on a PopupWindow anchored to the bottom of the screen. Each row routes
	 * to onItemSelected(int). Whichever of this method and popupMenu2 runs last owns the label's
	 * click listener; onCreate uses popupMenu2.
	 */
	public void popupMenu(){
		
		// Language selector
		spinner = (TextView) findViewById(R.id.lang_spinnner);		
		spinner.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View arg0)
			{
		        // custom dialog
				
				final LayoutInflater inflater = getLayoutInflater();
				View popUpView = inflater.inflate(R.layout.popup, null);
				
				mpopup = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
				
				mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
				mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
				// Setting a background drawable gives the popup a translucent grey backdrop.
				ColorDrawable dw = new ColorDrawable(0x7DC0C0C0);
				mpopup.setBackgroundDrawable(dw);
				mpopup.setClippingEnabled(true);		
				
				RelativeLayout language_1 = (RelativeLayout) popUpView.findViewById(R.id.btn1_Row);
				language_1.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						onItemSelected(0);
						mpopup.dismiss();
					}
					
				});
				
				RelativeLayout language_2 = (RelativeLayout) popUpView.findViewById(R.id.btn2_Row);
				language_2.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						
						onItemSelected(1);
						mpopup.dismiss();
						
					}
					
				});
				
				RelativeLayout language_3 = (RelativeLayout) popUpView.findViewById(R.id.btn3_Row);
				language_3.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						
						onItemSelected(2);
						mpopup.dismiss();
						
					}
					
				});
				
			}
		
		});
		
	}
	
	/**
	 * Row index from the language dialog: 0, 1 and 2 select en, ms and zh, and any other value
	 * falls back to en. It does not set lang; the restarted activity reads it again from the
	 * default Locale.
	 */
	public void onItemSelected(int position)
	{    
		
        switch(position)
        {
			case 0: changeLanguage("en"); break;
			case 1: changeLanguage("ms"); break;
			case 2: changeLanguage("zh"); break;	
			default: changeLanguage("en"); break;
        }
	    
	}
	
	private PopupWindow mpopup;

	/**
	 * Language picker shown as a Dialog on the label's click. It is rebuilt on every click, so
	 * listeners always bind to the dialog currently shown.
	 */
	public void popupMenu2(){
		
		// Language selector
		spinner = (TextView) findViewById(R.id.lang_spinnner);		
		spinner.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View arg0)
			{
				
		        // custom dialog
		        final Dialog myDialog = new Dialog(LoginActivity.this, R.style.CustomTheme);        
		        myDialog.setContentView(R.layout.popup);
		        myDialog.setCanceledOnTouchOutside(true);
		       
		        RelativeLayout language_1 = (RelativeLayout) myDialog.findViewById(R.id.btn1_Row);
		        language_1.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						
						// Dismissed before changeLanguage finishes the activity, so the dialog's
						// window is gone when the activity closes.
						myDialog.dismiss();
						onItemSelected(0);
						
					}
					
				});
				
		        RelativeLayout language_2 = (RelativeLayout) myDialog.findViewById(R.id.btn2_Row);
		        language_2.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						
						myDialog.dismiss();
						onItemSelected(1);
						
					}
					
				});
				
		        RelativeLayout language_3 = (RelativeLayout) myDialog.findViewById(R.id.btn3_Row);
		        language_3.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						
						myDialog.dismiss();
						onItemSelected(2);
						
					}
					
				});
		        
		        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        // The width and gravity are applied after show(), when the dialog's window has
		        // been set up, so the dialog spans the screen width along the bottom.
		        lp.copyFrom(myDialog.getWindow().getAttributes());
		        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				
		        myDialog.show();
		        myDialog.getWindow().setAttributes(lp);
		        myDialog.getWindow().setGravity(Gravity.BOTTOM);
			
			}
		
		});
		
	}
	
	/**
     * Gets the stored push registration ID, if there is one.
     *
     * @return registration ID, or empty string if there is no stored
     *         registration ID or it was stored by another app version.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String regid = prefs.getString(PROPERTY_REG_ID, "");
        if (regid.isEmpty()) {
            return "";
        }
        // Discard the ID if it was stored by a different app version
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return regid;
    }
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) 
    {
        // Reads the file named after MainActivity's simple class name, so the registration ID must
        // be saved under that same name to be found here.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Looking up this app's own package; if that lookup fails, the error is rethrown as an
        // unchecked exception.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    @Override
    public void onBackPressed()
    {
    	
    	// The default back behaviour is replaced entirely; this screen closes only through the
    	// dialog's Exit button.
    	exit_popout.show();
    	
    }
    
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online, so the request may still time
        // out and reach a callback's null-response branch.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
        	return true;
        }
        return false;
    }
    
    /**
     * Builds the exit confirmation once. Exit moves the whole task to the background instead of
     * finishing the activity, and Cancel just closes the dialog. It cannot be dismissed by tapping
     * outside it.
     */
    public void initExitWindow()
    {
    	
    	exit_popout = new AlertDialog.Builder(this);
		exit_popout.setTitle(getString(R.string.exit)); 
		exit_popout.setCancelable(false);
		
        exit_popout.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				
				moveTaskToBack(true);
				
			}
        });         
        
        exit_popout.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				
			}
        });
        
    }

}
