/*
 * Settings screen where the user enters the server URL, registration key, username, password and
 * table prefix, prefilled from Shared_pref. On save, onClick checks the input and the network,
 * then runs verifyKey, which asks the server whether the key is valid. A valid key yields a
 * domain; the key, domain, prefix and URL are stored, and saveSettings then looks up the staff
 * record by username and hashed password. The instance fields are shared between onClick and both
 * tasks, so they must be filled in that order.
 */
package com.pelvirio.vhd_android_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	EditText edt_URL, edt_regkey, edt_User, edt_Pass, edt_Tbl_pref;
	CheckBox notification;
	String CHECKED;
	Spinner language;
	/**
	 * Copies of the field texts taken in onClick; both background tasks read them later, so they
	 * must be set before either task runs.
	 */
	String url, reg_key, username, password, table_pref;
	Button save;
	/**
	 * dom is the "res" value from the key check, stored and passed to ScanSoftware as "domain";
	 * URL is the key-check address built in onClick.
	 */
	String dom, URL;
	JSONObject details;
	Operation op = new Operation();
	Context context;
	JSONArray main_array, basicinfo_array;
	public static String email;
	public static String name, first_name;
	String staff_fname, staff_lname, staff_username;

	static final String PROPERTY_REG_ID = "registration_id";
	static final String PROPERTY_APP_VERSION = "appVersion";
	static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	AtomicInteger msgId = new AtomicInteger();
	static final String EXTRA_MESSAGE = "message";
	String pwd, regid;
	static String SERVER_URL;
	static final String STAFF_ID = "staff_id";
	static final String LAST_NAME = "last_name";
	static final String TAG = "MyTag";
	static final String USERNAME = "user_name";
	static final String EMAIL = "email";
	static final String FIRST_NAME = "first_name";
	/**
	 * staff_id is static and reset to "" each time saveSettings gets a result.
	 */
	public static String regId, staff_id;

	/**
	 * Sender ID of the messaging project.
	 */
	static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.pelvirio.DISPLAY_MESSAGE";

	TextView mDisplay;
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		init();
		save.setOnClickListener(this);
		// Paired with the unregister in onDestroy; a DISPLAY_MESSAGE_ACTION broadcast briefly
		// wakes the screen through WakeLocker.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));

		// The path is only logged; nothing here checks whether it exists.
		File ff = new File("/data/data/com.pelvirio/shared_prefs/settings.xml");

		Log.d("Settings exist ", ff.toString());
		
		// Each getter returns "" when nothing is stored, so on first launch every field is empty.
		Shared_pref pref = new Shared_pref(Settings.this);

		edt_URL.setText(pref.getUrl());
		edt_regkey.setText(pref.getRegkey());
		edt_User.setText(pref.getUsername());
		edt_Pass.setText(pref.getPassword());
		edt_Tbl_pref.setText(pref.getTablePrefix());
	}

	/**
	 * Must run before onCreate sets the save listener, or save would still be null there.
	 */
	private void init() {

		edt_URL = (EditText) findViewById(R.id.edt_url);
		edt_regkey = (EditText) findViewById(R.id.edt_regkey);
		edt_User = (EditText) findViewById(R.id.edt_uname);
		edt_Pass = (EditText) findViewById(R.id.edt_pwd);
		edt_Tbl_pref = (EditText) findViewById(R.id.edt_tbl_prefix);
		notification = (CheckBox) findViewById(R.id.notification);
		save = (Button) findViewById(R.id.btn_save);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {

		url = edt_URL.getText().toString();
		reg_key = edt_regkey.getText().toString();
		username = edt_User.getText().toString();
		password = edt_Pass.getText().toString();
		table_pref = edt_Tbl_pref.getText().toString();

		// Any blank field stops here, before the network check; for example, an empty table prefix
		// shows the toast and nothing is sent or saved.
		if (url.equals("") || reg_key.equals("") || username.equals("") || password.equals("") || table_pref.equals("")) {
			
			Operation.showToast(getApplicationContext(), "Required field not found");
			return;
		}

		if (Operation.isNetworkAvailable(Settings.this)) {
			
			// reg key and url must not be blank
			if (url.equals("") || reg_key.equals("")) {
				
				Operation.showToast(getApplicationContext(), R.string.required);
				// Without a network a new Settings instance is started on top of this one after
				// the toast.
				startActivity(new Intent(this, Settings.class));

			} else {

				// check url formatting
				if (!URLUtil.isValidUrl(url)) {
					
					Operation.showToast(getApplicationContext(), R.string.invalid_url);
					return;
				}

				// The MD5 hash is what saveSettings sends to the server; the typed password is
				// what gets stored on success.
				pwd = Operation.MD5(password);
				URL = url.concat("/api/index.php?vis_module=cmdb&vis_operation=verify_key&vis_reg_key=" + reg_key);

				new verifyKey().execute();

			}

		} else {

			Operation.showToast(getApplicationContext(), R.string.no_network);
			startActivity(new Intent(this, Settings.class));

		}

	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Does not call super, so this activity is not finished; the home screen is brought to the
	 * front instead.
	 */
	@Override
	public void onBackPressed() {
		// go to the home screen
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(i);

	}

	// CHECK Registration key API
	private class verifyKey extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			// verify the registration key
			main_array = JSONfunctions.getJSONfromURL(URL + "&vis_encode=json", Settings.this);
			return main_array;
		}

		@Override
		public void onPostExecute(JSONArray main_array) {
			super.onPostExecute(main_array);

			try {

				// An empty array leaves dom holding its earlier value; a null array throws here
				// and ends in the catch, which shows the error toast.
				if (main_array.length() > 0) {
					details = main_array.getJSONObject(0);
					// The cast expects "res" to be a string; any other type throws
					// ClassCastException and reaches the catch.
					dom = (String) details.get("res");
					Log.d("dom ====> ", "***> " + dom);
				}

				// Show message on toast
				if (dom.equals("InvalidKey") || dom.equals("")) {
					Operation.showToast(Settings.this, "Invalid registration key");
				} else {

					// These values are written before the staff lookup, so they stay stored even
					// if the login later fails.
					Shared_pref pref = new Shared_pref(getApplicationContext());
					pref.setRegkey(reg_key);
					pref.setDomain(dom);
					pref.setTablePrefix(table_pref);
					pref.setUrl(url);

					// The task runs asynchronously, so SERVER_URL is set before its request
					// finishes.
					new saveSettings().execute();
					SERVER_URL=url;
				}

			}

			catch (Exception e) {
				e.printStackTrace();
				Operation.showToast(Settings.this, R.string.error);
			}

		}

	}

	// Fetch the staff details and store the login
	private class saveSettings extends AsyncTask<Void, Void, JSONArray> {
		Dialog myDialog;

		@Override
		public void onPreExecute() {

			// A translucent full-screen dialog with the progress layout covers the screen until
			// onPostExecute dismisses it.
			myDialog = new Dialog(Settings.this, android.R.style.Theme_Translucent_NoTitleBar);
			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myDialog.setContentView(R.layout.progressbar);
			myDialog.show();

		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {

			if (password.equals(""))
				pwd = "";
			String encoding = "&vis_encode=json";
			String operation = "&vis_operation=get_staff_details";
			String vis_module = "&vis_module=staff";
			String args = operation + "&vis_reg_key=" + reg_key + "&vis_txtusername=" + username + "&vis_txtuserpass=" + pwd;
			String main_URL = url + "/api/index.php?" + vis_module + args + encoding;

			return JSONfunctions.getJSONfromURL(main_URL, Settings.this);
		};

		@Override
		public void onPostExecute(JSONArray staff_array) {
			super.onPostExecute(staff_array);
			
			myDialog.dismiss();
			// A null result shows the error toast; stored credentials are left untouched in that
			// case.
			if (staff_array == null) {
				Operation.showToast(Settings.this, R.string.error);
				return;
			}
			String staff_result = staff_array.toString();
			Log.d("staff_result .....", staff_result);
			// Stored staff id, username and password are cleared first, so they stay empty unless
			// a matching record is found below.
			staff_id = "";
			Shared_pref pref = new Shared_pref(getApplicationContext());
			pref.setStaffid(staff_id);
			pref.setPassword("");
			pref.setUsername("");

			// The outcomes are told apart by the text of the whole array.
			if (staff_result.trim().contains("Invalidlogindetails")) {
				try {
					Operation.showToast(Settings.this, "Invalid operation");

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (staff_result.trim().equals("Invalidoperation")) {
				Operation.showToast(Settings.this, "Invalid operation");

				// This and the next branch still open ScanSoftware, with an empty staff id and the
				// verified domain.
				Intent i_staff = new Intent(Settings.this, ScanSoftware.class);
				i_staff.putExtra(STAFF_ID, staff_id);
				i_staff.putExtra("domain", dom);
				startActivity(i_staff);

			} else if (staff_result.trim().equals("[\"Nodatafound\"]")) {
				Operation.showToast(Settings.this, "Username password mismatch");

				Intent i_staff = new Intent(Settings.this, ScanSoftware.class);
				i_staff.putExtra(STAFF_ID, staff_id);
				i_staff.putExtra("domain", dom);
				startActivity(i_staff);

			} else {

				// Every record whose user_name equals the typed username stores email, staff id
				// and credentials and opens ScanSoftware; a record missing a key throws
				// JSONException, which is logged and skipped.
				for (int i = 0; i < staff_array.length(); i++) {

					try {
						JSONObject staff_details = staff_array.getJSONObject(i);
						staff_username = staff_details.getString(USERNAME);

						if (username.equals(staff_username)) {

							name=username;
							email = staff_details.getString(EMAIL);
							staff_id = staff_details.getString(STAFF_ID);
							pref.setStaffid(staff_id);
							pref.setPassword(password);
							pref.setUsername(username);

							Operation.showToast(Settings.this, "operation completed successfully");

							Intent i_staff = new Intent(Settings.this, ScanSoftware.class);

							i_staff.putExtra(STAFF_ID, staff_id);
							i_staff.putExtra("domain", dom);
							startActivity(i_staff);
							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

		}

	}

	/**
	 * Acquiring and at once releasing the lock turns the screen on; ON_AFTER_RELEASE lets it stay
	 * lit briefly afterwards.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();

		}
	};

}
