/*
 * Shared helpers for calling the server API. getUrl builds a request URL from the domain, username
 * and MD5-hashed password held in Shared_pref, plus a module, an operation and extra parameters.
 * register, unregister and error_log build such URLs and call JSONfunctions.getJSONfromURL on the
 * caller's thread. get_Adapter and get_dept_adapter instead run the call in the inner AsyncTask
 * and block on get() before filling spinner adapters. The remaining methods are UI and format
 * helpers: top toasts, a loading dialog, an alert that kills the process, a connectivity check,
 * email validation and timestamp formatting.
 */
package com.pelvirio.vhd_android_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Operation {

	private static Pattern emailNamePtrn = Pattern
			.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	Document item_doc;
	NodeList item_nl;
	String item_xml;
	JSONArray jsonArray;
	/**
	 * These are column keys that get_Adapter compares against to decide which placeholder to add
	 * and which field to read.
	 */
	final String ROW;
	final String SUBCATEGORY_NAME;
	final String SUBCATEGORY_ID;
	final String LOCATION_NAME;

	public Operation() {
		ROW = "row";
		SUBCATEGORY_NAME = "title";
		SUBCATEGORY_ID = "subcategory_id";
		LOCATION_NAME = "name";
	}

	public static boolean validateEmailAddress(String email) {
		Matcher mtch = emailNamePtrn.matcher(email);
		if (mtch.matches())
			return true;
		else
			return false;
	}

	/**
	 * parameters must already begin with '&' because it is appended directly after the operation
	 * value. The result is domain + "/api/index.php?vis_module=…&vis_operation=…" + parameters +
	 * username, the MD5 of the password, vis_mobile=1 and the language code.
	 */
	public String getUrl(Context ctx, String module, String operation,
			String parameters) {
		Shared_pref sharedpref = new Shared_pref(ctx);
		String txtusername = sharedpref.getUsername();
		String txtuserpass = sharedpref.getPassword();
		String md5_userpass = Operation.MD5(txtuserpass);
		String txtdomain = sharedpref.getUrl();

		String url = txtdomain.concat("/api/index.php?vis_module=")
				.concat(module).concat("&vis_operation=").concat(operation)
				.concat(parameters).concat("&vis_txtusername=")
				.concat(txtusername).concat("&vis_txtuserpass=")
				.concat(md5_userpass).concat("&vis_mobile=1")
				.concat("&vis_lang_code=" + ctx.getString(R.string.lang_code));

		return url;
	}

	public String getTablePrefix(Context ctx) {
		Shared_pref sharedpref = new Shared_pref(ctx);
		String tblprefix = sharedpref.getTablePrefix();

		return tblprefix;
	}

	/**
	 * Returns a 32-character lowercase hex digest of the text's bytes in the platform default
	 * charset. Adding 0x100 before formatting and dropping the first character keeps leading
	 * zeros; for example, byte 0x0a gives "10a" and then "0a".
	 */
	public static String MD5(String text) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(text.getBytes());
		byte[] bytes = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		return sb.toString();
	}

	/**
	 * The dialog cannot be cancelled, and pressing OK kills the app's process, so this alert ends
	 * the app.
	 */
	public static void showAlert(final Activity activity, int msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						android.os.Process.killProcess(android.os.Process
								.myPid());
						activity.finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * All three overloads use the same top, full-width placement; the Activity overload is chosen
	 * when the argument's static type is Activity.
	 */
	public static void showToast(Context activity, int text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	public static void showToast(Activity activity, int text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	public static void showToast(Context activity, String text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * The prgDialog argument is replaced by a new translucent dialog; callers must keep the
	 * returned dialog in order to dismiss it.
	 */
	public static Dialog showLoading(final Context activity,
			Dialog prgDialog) {
		prgDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		prgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prgDialog.setContentView(R.layout.progressbar);
		prgDialog.show();
		return prgDialog;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the connectivity
	 * service or its network list is absent.
	 */
	public static boolean isNetworkAvailable(final Context controller) {
		boolean connected = false;
		final ConnectivityManager cm = (ConnectivityManager) controller
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return connected;

		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					connected = true;
					return connected;
				}
			}
		}
		return false;
	}

	/**
	 * created_date is Unix seconds as text; a non-numeric value throws NumberFormatException. For
	 * example, a stamp at 14:30 on Mar-05 gives "Mar-05 , 02:30 PM", or only "02:30 PM" when
	 * today's month-day in the default zone is also Mar-05.
	 */
	public String getDate(String created_date) {
		String user_time = null;
		long unix_seconds = Long.parseLong(created_date);
		long unix_milliseconds = unix_seconds * 1000;

		SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd , hh:mm a");
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a");

		sdf.setTimeZone(TimeZone.getDefault());
		sdf1.setTimeZone(TimeZone.getDefault());
		sdf2.setTimeZone(TimeZone.getDefault());

		user_time = sdf.format(new Date(unix_milliseconds));

		// dates from today show only the time
		if (user_time
				.contains(sdf1.format(new java.util.Date()))) {
			user_time = sdf2.format(new Date(unix_milliseconds));
		}
		return user_time;
	}

	/**
	 * Blocks on get() until the background fetch finishes. It then reads the operation name from
	 * the second parameter after the last '?'; for example,
	 * "…?vis_module=x&vis_operation=get_levels&…" gives "get_levels".
	 */
	public ArrayAdapter<String> get_Adapter(String url, final String column,
			Activity activity) {
		List<String> list = new ArrayList<String>();
		JSONArray jsonArray;
		try {
			jsonArray = new adapter(url + "&vis_encode=json", activity).execute().get();
			String[] params = url.split("\\?");
			int len = params.length;
			String[] data = params[len - 1].split("\\&");
			String[] str = data[1].split("\\=");
			String OPERATION = str[1];
			String item_title = "";
			String sub_item_ID = "";
			String location_name = "";
			// Name columns get a leading "--Select--" entry unless the operation is
			// get_ticket_urgency_impact, and id columns get a leading "0" entry.
			if (column == SUBCATEGORY_NAME || column == LOCATION_NAME) {
				if (!"get_ticket_urgency_impact".equals(OPERATION)) {
					list.add("--Select--");
				}
			}
			if (column == SUBCATEGORY_ID || column == "category_id"
					|| column == "level_id" || column == "location_id") {
				list.add("0");
			}
			// A null array leaves only the placeholder; a row that lacks the key is skipped after
			// its stack trace is printed.
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				try {
					if (column == SUBCATEGORY_NAME) {
						item_title = jsonArray.getJSONObject(i).getString(
								SUBCATEGORY_NAME);
						list.add(item_title);
					} else if (column == SUBCATEGORY_ID) {
						sub_item_ID = jsonArray.getJSONObject(i).getString(
								SUBCATEGORY_ID);
						list.add(sub_item_ID);
					} else if (column == LOCATION_NAME) {
						location_name = jsonArray.getJSONObject(i).getString(
								LOCATION_NAME);
						list.add(location_name);
					} else {
						list.add(jsonArray.getJSONObject(i).getString(column));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, list);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return dataAdapter;
	}

	/**
	 * Keeps only rows whose domain_id equals the given domain_id and adds no placeholder; a row
	 * that lacks domain_id or the column is skipped.
	 */
	public ArrayAdapter<String> get_dept_adapter(String url,
			final String column, Activity activity, String domain_id) {
		url = url + "&vis_encode=json";

		List<String> list = new ArrayList<String>();
		JSONArray jsonArray;
		try {
			jsonArray = new adapter(url, activity).execute().get();

			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
				try {
					String column_val = "";
					JSONObject jobject1 = jsonArray.getJSONObject(i);

					String dept_domain_id = jobject1.getString("domain_id");

					if (domain_id.equals(dept_domain_id)) {
						column_val = jobject1.getString(column);
						list.add(column_val);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, list);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return dataAdapter;
	}

	// class adapter to pass all the parameters to AsyncTask
	private class adapter extends AsyncTask<JSONArray, Void, JSONArray> {

		/**
		 * The URL is fetched in doInBackground, and any params passed to execute() are unused.
		 */
		String URL;
		Activity activity;

		public adapter(String url, Activity activity) {
			this.URL = url;
			this.activity = activity;
		}

		/**
		 * Runs on a background thread, but the callers in this class block on get(), so the
		 * calling thread still waits for the network.
		 */
		@Override
		protected JSONArray doInBackground(JSONArray... params) {
			return JSONfunctions.getJSONfromURL(this.URL + "&vis_encode=json", activity);
		}
	}

	// Add device key
	public void register(Context ctx, String name, String email, String regId,
			String userId) {
		// Deletes the key first and then adds it; both requests run in sequence on the calling
		// thread.
		unregister(ctx, regId);

		String model = android.os.Build.MODEL.replace(" ", "");
		// ctx must be an Activity, or this cast throws ClassCastException. The model has its
		// spaces removed before the cast, so "Pixel 7" is sent as "Pixel7".
		Activity activity = (Activity) ctx;

		// Trigger Add Device Web service
		String url_staff = "&vis_regid=" + regId + "&vis_staff_id=" + userId
				+ "&vis_title=" + model + "&vis_type=0";

		// get Operation class object
		Operation obj_operation = new Operation();
		// function to get the staff url
		String STAFF_URL = obj_operation.getUrl(ctx, "staff",
				"add_device_key", url_staff);
		Log.d("Add Device Url", "STAFF_URL 1 : "
				+ STAFF_URL.replaceAll("vis_txtuserpass=[^&]*", "vis_txtuserpass=***"));
		// get Jsonfunctions class object
		JSONfunctions obj_jsonfunction = new JSONfunctions();
		// Call getJSONfromURL function
		obj_jsonfunction.getJSONfromURL(STAFF_URL + "&vis_encode=json",
				activity);
	}

	// Delete Device key
	public void unregister(Context ctx, String regId) {

		// Only the registration id is sent; the staff member is identified by the credentials that
		// getUrl adds.
		String url_staff = "&vis_regid=" + regId;

		// get Operation class object
		Operation obj_operation = new Operation();
		// function to get the staff url
		String STAFF_URL = obj_operation.getUrl(ctx, "staff",
				"delete_device_key", url_staff);
		Log.d("Delete Device ====> ", "STAFF_URL 2: "
				+ STAFF_URL.replaceAll("vis_txtuserpass=[^&]*", "vis_txtuserpass=***"));
		// get Jsonfunctions class object
		Activity activity = (Activity) ctx;
		JSONfunctions obj_jsonfunction = new JSONfunctions();
		// Call getJSONfromURL function
		obj_jsonfunction.getJSONfromURL(STAFF_URL + "&vis_encode=json",
				activity);
	}

	// Error Log
	public void error_log(Context ctx, String error, String userId) {

		// An empty userId leaves out vis_staff_id. The error text joined with the context's
		// toString is URI-encoded so that it can sit inside the query string.
		String model = android.os.Build.MODEL.replace(" ", "");
		String st_id = "";
		if (!"".equals(userId)) {
			st_id = "&vis_staff_id=" + userId;
		}

		Activity activity = (Activity) ctx;

		// Trigger Error Log Web service
		String LOG_URL = "&vis_mobile=1&device_type=0&vis_model=" + model
				+ "&error=" + Uri.encode(error + ctx) + st_id;

		// get Operation class object
		Operation obj_operation = new Operation();
		// function to get the staff url
		String STAFF_URL = obj_operation.getUrl(ctx, "setting",
				"write_mobile_errorlog", LOG_URL);
		Log.d("LOG_URL Url", "LOG_URL 1 : "
				+ STAFF_URL.replaceAll("vis_txtuserpass=[^&]*", "vis_txtuserpass=***"));
		// get Jsonfunctions class object
		JSONfunctions obj_jsonfunction = new JSONfunctions();
		// Call getJSONfromURL function
		obj_jsonfunction.getJSONfromURL(STAFF_URL + "&vis_encode=json",
				activity);
	}
}
