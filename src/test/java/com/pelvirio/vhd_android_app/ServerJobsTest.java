package com.pelvirio.vhd_android_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.AssetServer;

/** The jobs that talk to the server, run against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private AssetServer server;
	private String url;
	private final List<Thread> tasks = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new AssetServer(Path.of("stubs/data.txt"));
		url = "http://127.0.0.1:" + server.start(0);
		// AsyncTasks run on real background threads that the test can wait for
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			tasks.add(t);
			t.start();
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void finishTasks() throws InterruptedException {
		int seen;
		do {
			seen = tasks.size();
			for (Thread t : tasks) t.join(10000);
			ShadowLooper.idleMainLooper();
		} while (tasks.size() != seen);
	}

	private Settings save(String address, String key, String user, String password) throws InterruptedException {
		Settings settings = Robolectric.setupActivity(Settings.class);
		String[] values = {address, key, user, password, "vis_"};
		int[] fields = {R.id.edt_url, R.id.edt_regkey, R.id.edt_uname, R.id.edt_pwd, R.id.edt_tbl_prefix};
		for (int i = 0; i < fields.length; i++) ((TextView) settings.findViewById(fields[i])).setText(values[i]);
		ShadowToast.reset();
		settings.findViewById(R.id.btn_save).performClick();
		finishTasks();
		return settings;
	}

	/** Saves good settings and returns the intent that Settings opens ScanSoftware with. */
	private Intent login(String key, String user) throws InterruptedException {
		return shadowOf(save(url, key, user, "secret")).getNextStartedActivity();
	}

	private ScanSoftware open(Intent intent) throws InterruptedException {
		ScanSoftware screen = Robolectric.buildActivity(ScanSoftware.class, intent).setup().get();
		finishTasks();
		return screen;
	}

	private static void goOffline(Context context) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsRejectsBadInput() throws InterruptedException {
		save(url, "DEMO-KEY", "jdoe", "");
		assertEquals("Required field not found", ShadowToast.getTextOfLatestToast());
		save("not a url", "DEMO-KEY", "jdoe", "secret");
		assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
		save(url, "NO-SUCH-KEY", "jdoe", "secret");
		assertEquals("Invalid registration key", ShadowToast.getTextOfLatestToast());
		Settings settings = save(url, "DEMO-KEY", "jdoe", "wrong");
		assertEquals("Invalid operation", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals("", new Shared_pref(settings).getStaffid());
	}

	@Test
	public void settingsSavesAndLogsIn() throws InterruptedException {
		Intent scan = login("DEMO-KEY", "jdoe");
		assertEquals("operation completed successfully", ShadowToast.getTextOfLatestToast());
		assertFalse("the progress dialog is gone", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ScanSoftware.class.getName(), scan.getComponent().getClassName());
		assertEquals("7", scan.getStringExtra("staff_id"));
		assertEquals("demo", scan.getStringExtra("domain"));

		Settings reopened = Robolectric.setupActivity(Settings.class);
		assertEquals(url, text(reopened, R.id.edt_url));
		assertEquals("DEMO-KEY", text(reopened, R.id.edt_regkey));
		assertEquals("jdoe", text(reopened, R.id.edt_uname));
		assertEquals("secret", text(reopened, R.id.edt_pwd));
		assertEquals("vis_", text(reopened, R.id.edt_tbl_prefix));
	}

	@Test
	public void sendDeviceInfo() throws InterruptedException {
		ScanSoftware screen = open(login("DEMO-KEY", "jdoe"));
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Acme & Sons");
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
		screen.findViewById(R.id.btn_send).performClick();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		finishTasks();
		assertEquals("Send device info added", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = server.assets.get(server.assets.size() - 1);
		assertEquals("7", sent.get("staff_id"));
		assertEquals("demo", sent.get("domain"));
		assertEquals("Acme & Sons", sent.get("manufacturer"));
		assertEquals("UPSIDE_DOWN_CAKE" + Build.VERSION.RELEASE, sent.get("os"));

		screen.findViewById(R.id.btn_send).performClick();
		finishTasks();
		assertEquals("Send device info updated", ShadowToast.getTextOfLatestToast());

		ScanSoftware full = open(login("FULL-KEY", "bfull"));
		full.findViewById(R.id.btn_send).performClick();
		finishTasks();
		assertEquals("Asset license count error", ShadowToast.getTextOfLatestToast());

		server.stop();
		full.findViewById(R.id.btn_send).performClick();
		finishTasks();
		assertEquals("Error in operation", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void assetDetailsByBarcode() throws InterruptedException {
		Intent scan = login("DEMO-KEY", "jdoe");
		ScanSoftware screen = open(new Intent(scan).putExtra("barcode", " BC1001 "));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tab2).getVisibility());
		assertEquals("Office laptop", text(screen, R.id.td_tv_assetname));
		assertEquals("BC1001", text(screen, R.id.td_tv_barcode));
		assertEquals("Laptop for the sales team", text(screen, R.id.td_tv_description));
		assertEquals("--", text(screen, R.id.td_tv_last_audit_date));
		assertEquals("--", text(screen, R.id.td_tv_licence_key));
		assertEquals("--", text(screen, R.id.td_tv_managed_by));
		assertEquals("2026-01-06", text(screen, R.id.td_tv_os_installation_date));

		ScanSoftware unknown = open(new Intent(scan).putExtra("barcode", "BC9999"));
		assertEquals("No data found", ShadowToast.getTextOfLatestToast());
		Intent reopened = shadowOf(unknown).getNextStartedActivity();
		assertEquals(ScanSoftware.class.getName(), reopened.getComponent().getClassName());
		assertTrue(!reopened.hasExtra("barcode") && "7".equals(reopened.getStringExtra("staff_id")));

		ScanSoftware invalid = open(new Intent(scan).putExtra("barcode", "BC#1"));
		assertEquals("Invalid barcode or domain or staff_id", ShadowToast.getTextOfLatestToast());
		assertTrue(invalid.isFinishing());

		goOffline(screen);
		open(new Intent(scan).putExtra("barcode", "BC1001"));
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.no_network)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deviceKeyAndErrorLog() throws InterruptedException {
		Settings settings = save(url, "DEMO-KEY", "jdoe", "secret");
		Operation op = new Operation();
		op.register(settings, "John", "jdoe@example.com", "REG-1", "7");
		assertEquals("7", server.deviceKeys.get("REG-1").get("vis_staff_id"));
		op.unregister(settings, "REG-1");
		assertTrue(server.deviceKeys.isEmpty());
		op.error_log(settings, "Crash", "7");
		assertTrue(server.errorLogs.get(0).get("error").startsWith("Crash"));
		assertEquals("7", server.errorLogs.get(0).get("vis_staff_id"));
	}

	@Test
	public void dropdownAdapters() throws InterruptedException {
		Settings settings = save(url, "DEMO-KEY", "jdoe", "secret");
		Operation op = new Operation();
		String staffUrl = op.getUrl(settings, "staff", "get_staff_details", "&vis_reg_key=DEMO-KEY");
		ArrayAdapter<String> emails = op.get_Adapter(staffUrl, "email", settings);
		assertEquals(2, emails.getCount());
		assertEquals("asmith@example.com", emails.getItem(1));
		ArrayAdapter<String> dept = op.get_dept_adapter(staffUrl, "user_name", settings, "2");
		assertEquals(1, dept.getCount());
		assertEquals("asmith", dept.getItem(0));

		goOffline(settings);
		assertEquals(0, op.get_Adapter(staffUrl, "email", settings).getCount());
		assertEquals(0, op.get_dept_adapter(staffUrl, "user_name", settings, "2").getCount());
	}
}
