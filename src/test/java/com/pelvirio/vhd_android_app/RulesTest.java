package com.pelvirio.vhd_android_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The shared rules of Operation and JSONfunctions' reply normalisation. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void urlCarriesLoginWithMd5PasswordAndLanguage() {
		Activity activity = Robolectric.setupActivity(VisionActivity.class);
		Shared_pref pref = new Shared_pref(activity);
		pref.setUrl("http://host");
		pref.setUsername("jdoe");
		pref.setPassword("secret");
		assertEquals("http://host/api/index.php?vis_module=staff&vis_operation=get_staff_details&vis_reg_key=K"
				+ "&vis_txtusername=jdoe&vis_txtuserpass=5ebe2294ecd0e0f08eab7690d2a6ee69&vis_mobile=1&vis_lang_code=en",
				new Operation().getUrl(activity, "staff", "get_staff_details", "&vis_reg_key=K"));
	}

	@Test
	public void emailAndDateRules() {
		assertTrue(Operation.validateEmailAddress("john.doe@mail.example.com"));
		assertFalse(Operation.validateEmailAddress("john@example"));
		assertFalse(Operation.validateEmailAddress("john doe@example.com"));
		Operation op = new Operation();
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		assertTrue("today: time only", op.getDate(now).matches("\\d\\d:\\d\\d [AP]M"));
		assertTrue(op.getDate("1577880000").matches("Jan-01 , \\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void toastAlertAndLoading() {
		Activity activity = Robolectric.setupActivity(VisionActivity.class);
		Operation.showToast(activity, R.string.invalid_url);
		assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
		assertEquals(55, ShadowToast.getLatestToast().getGravity());

		Dialog loading = Operation.showLoading(activity, null);
		assertTrue(loading.isShowing());
		assertTrue(((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
		loading.dismiss();

		Operation.showAlert(activity, R.string.error);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error), shadowOf(alert).getMessage().toString());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void replyForms() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String[] q = ex.getRequestURI().getRawQuery().split("&body=");
			byte[] body = URLDecoder.decode(q[1], "UTF-8").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(Integer.parseInt(q[0].substring(5)), body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/?code=";
		Activity activity = Robolectric.setupActivity(VisionActivity.class);
		try {
			assertEquals("[{\"res\":\"Invalidloginfor\"}]", reply(activity, base, 200, "Invalid login for").toString());
			assertEquals("[{\"res\":\"demo\"}]", reply(activity, base, 200, "{\"res\":\"demo\"}").toString());
			assertEquals(2, reply(activity, base, 200, "[{\"a\":1},{\"a\":2}]").length());
			assertEquals("[\"success\"]", reply(activity, base, 200, "success").toString());
			assertNull("no next activity yet", shadowOf(activity).getNextStartedActivity());

			assertNull(reply(activity, base, 200, "Domain missing"));
			ShadowLooper.idleMainLooper();
			assertEquals(activity.getString(R.string.domain_not_found), ShadowToast.getTextOfLatestToast());
			assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			assertNull("an error status is no invalid login", reply(activity, base, 500, "oops"));
			ShadowLooper.idleMainLooper();
			assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
			assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
			assertNull(reply(activity, base, 200, "[]"));
			ShadowLooper.idleMainLooper();
			assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
			assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			http.stop(0);
		}
	}

	private static JSONArray reply(Activity activity, String base, int code, String body) throws Exception {
		return JSONfunctions.getJSONfromURL(base + code + "&body=" + URLEncoder.encode(body, "UTF-8"), activity);
	}
}
