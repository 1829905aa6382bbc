/*
 * Fetches a URL and turns the response body into a JSONArray, or returns null. It checks
 * connectivity through Operation.isNetworkAvailable, installs ExceptionHandler as the default
 * crash handler, reads the whole body as UTF-8, and then normalises it by its prefix so callers
 * get an array. Replies starting with "Domain", a lost connection and a non-200 status send the
 * user to the Settings activity. The call blocks on the network; Operation's inner AsyncTask runs
 * it in doInBackground.
 */
package com.pelvirio.vhd_android_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONfunctions {

	public static JSONArray getJSONfromURL(String url, final Activity activity) {
		InputStream is = null;
		String result = "";
		JSONArray jArray = null;

		boolean networkAvailable = Operation.isNetworkAvailable(activity);
		if (networkAvailable) {
			try {

				// the password hash is masked before logging
				Log.d("MyTag", "url : "
						+ url.replaceAll("vis_txtuserpass=[^&]*", "vis_txtuserpass=***"));
				// Set on every call, so any later uncaught exception on any thread goes to
				// ExceptionHandler with this activity as its context.
				Thread
						.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
								activity));

				int http_status = 0;
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(
							url).openConnection();
					http_status = urlConnection.getResponseCode();
					Log.d("MyTag", "http_status : " + http_status);
					// A non-200 status shows the error toast and opens Settings, but execution
					// continues; for 4xx and 5xx codes getInputStream throws, and the catch below
					// returns null.
					if (http_status != HttpURLConnection.HTTP_OK) {
						// The toast is posted to the main looper because this method may run on a
						// background thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
							}
						});

						activity.startActivity(new Intent(activity, Settings.class));
					}

					urlConnection.setDefaultUseCaches(false);

					is = new BufferedInputStream(urlConnection.getInputStream());

				} catch (Exception e) {
					Log.d("Exception", e.toString());
					return null;
				}

				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.d("Exception", e.toString());
					return null;
				}

				Log.d("MyTagstf", "result1 : " + result);

				result = result.trim();

				if (result != null && result != "") {
					// Example: the body "Invalid login details" becomes "[{res :
					// Invalidlogindetails}]", an array with one object whose res key callers can
					// read.
					if (result.startsWith("Invalid")) {
						result = result.replaceAll(" ", "");
						result = "[{res : " + result + "}]";
						jArray = new JSONArray(result);
					} else if (result.startsWith("Invalid")
							&& !result.contains("department")) {
						Operation.showToast(activity, R.string.invalid_login);
						activity.startActivity(new Intent(activity, Settings.class));
					} else if (result.startsWith("Domain")) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Operation.showToast(activity,
										R.string.domain_not_found);
							}
						});
						activity.startActivity(new Intent(activity, Settings.class));
					} else {
						// "{...}" becomes "[{...}]", an existing array is parsed as is, and other
						// text has its spaces removed and is wrapped; for example, "ok done"
						// becomes "[okdone]".
						if (result.startsWith("{")) {
							result = "[" + result + "]";
							jArray = new JSONArray(result);
						} else if (result.startsWith("[")) {
							jArray = new JSONArray(result);
						} else if (result.startsWith("success")) {
							result = "[" + result + "]";
							jArray = new JSONArray(result);
						} else if (result.equals("")) {
							result = null;
							jArray = new JSONArray(result);
						} else {
							result = result.replaceAll(" ", "");
							result = "[" + result + "]";
							jArray = new JSONArray(result);
						}
					}

				} else {
					result = result.replaceAll(" ", "");
					result = "[{res : Invalidlogindetails}]";
					jArray = new JSONArray(result);
				}

			} catch (JSONException e) {
				// If the normalised body still fails to parse, the error is only logged; jArray
				// stays null and null is returned.
				Log.d("Exception", e.toString());
			}
		} else {
			// Without a connection no request is made: a no-network toast is posted, Settings is
			// opened, and null is returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Operation.showToast(activity, R.string.no_network);
				}
			});
			activity.startActivity(new Intent(activity, Settings.class));
		}
		return jArray;
	}
}
