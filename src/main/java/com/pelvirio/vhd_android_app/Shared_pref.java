/*
 * Wraps the private "settings" SharedPreferences file, with one string getter and setter per
 * stored key. Each getter returns "" when its key is absent, and each setter writes through a
 * single editor created in the constructor and commits at once. Because the file is named
 * "settings", its first commit creates the shared_prefs/settings.xml file whose existence
 * VisionActivity checks.
 */
package com.pelvirio.vhd_android_app;

import android.content.Context;
import android.content.SharedPreferences;

public class Shared_pref {

	private SharedPreferences appSharedPrefs;
	/**
	 * Reused for every setter; commit writes synchronously on the calling thread, and its boolean
	 * result is ignored.
	 */
	private SharedPreferences.Editor prefsEditor;
	private String MY_PREF = "settings";
	private String USERNAME = "username_prefs";
	private String PASSWORD = "password_prefs";
	private String TABLE_PREFIX = "tbl_prefix_prefs";
	private String URL = "url_prefs";
	private String REGKEY = "regkey_prefs";
	private String NOTIFICATION = "notification_prefs";
	private String TOKEN = "token_prefs";
	private String DOMAIN = "domain_prefs";
	private String STAFFID = "staff_prefs";

	public Shared_pref(Context context) {

		// MODE_PRIVATE limits the file to this app; the file is created only when a value is first
		// committed.
		this.appSharedPrefs = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	public String getUsername() {
		return appSharedPrefs.getString(USERNAME, "");
	}

	public void setUsername(String Username) {
		prefsEditor.putString(USERNAME, Username).commit();
	}

	public String getPassword() {
		return appSharedPrefs.getString(PASSWORD, "");
	}

	public void setPassword(String Password) {
		prefsEditor.putString(PASSWORD, Password).commit();
	}

	public String getRegkey() {
		return appSharedPrefs.getString(REGKEY, "");
	}

	public void setRegkey(String RegKey) {
		prefsEditor.putString(REGKEY, RegKey).commit();
	}

	public String getDomain() {
		return appSharedPrefs.getString(DOMAIN, "");
	}

	public void setDomain(String Domain) {
		prefsEditor.putString(DOMAIN, Domain).commit();
	}

	public String getStaffid() {
		return appSharedPrefs.getString(STAFFID, "");
	}

	public void setStaffid(String Staffid) {
		prefsEditor.putString(STAFFID, Staffid).commit();
	}

	public String getTablePrefix() {
		return appSharedPrefs.getString(TABLE_PREFIX, "");
	}

	public void setTablePrefix(String tablePrefix) {
		prefsEditor.putString(TABLE_PREFIX, tablePrefix).commit();
	}

	public String getUrl() {
		return appSharedPrefs.getString(URL, "");
	}

	public void setUrl(String url) {
		prefsEditor.putString(URL, url).commit();
	}

	public void setNotification(String notification){
		prefsEditor.putString(NOTIFICATION, notification).commit();
	}
	
	public String getNotification() {
		return appSharedPrefs.getString(NOTIFICATION, "");
	}

	public String getToken() {
		return appSharedPrefs.getString(TOKEN, "");
	}

	public void setToken(String token) {
		prefsEditor.putString(TOKEN, token).commit();
	}
}
