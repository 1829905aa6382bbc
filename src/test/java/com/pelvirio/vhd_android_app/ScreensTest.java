package com.pelvirio.vhd_android_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The screens and the jobs that need no server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Counts the cameras that are open. */
	@Implements(Camera.class)
	public static class CountingCamera extends ShadowCamera {
		static int open;

		@Implementation
		protected static Camera open(int cameraId) {
			open++;
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected void release() {
			open--;
			super.release();
		}
	}

	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ScanSoftware scanSoftware(String staffId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanSoftware.class)
				.putExtra("staff_id", staffId).putExtra("domain", "demo");
		return Robolectric.buildActivity(ScanSoftware.class, intent).setup().get();
	}

	@Test
	public void launcherLinkOpensSettings() {
		VisionActivity launcher = Robolectric.setupActivity(VisionActivity.class);
		TextView link = launcher.findViewById(R.id.app_setting);
		assertNull("no saved settings: stays on the launcher", shadowOf(launcher).getNextStartedActivity());
		link.performClick();
		next(launcher, Settings.class);
	}

	@Test
	public void launcherOpensScanSoftwareOnceSettingsAreSaved() {
		new Shared_pref(RuntimeEnvironment.getApplication()).setUrl("http://127.0.0.1");
		next(Robolectric.setupActivity(VisionActivity.class), ScanSoftware.class);
	}

	@Test
	public void launcherWithoutNetworkToasts() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		new Shared_pref(app).setUrl("http://127.0.0.1");
		VisionActivity launcher = Robolectric.setupActivity(VisionActivity.class);
		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	@Config(shadows = CountingCamera.class)
	public void scanButtonOpensScannerWhoseResultOpensScanSoftware() throws InterruptedException {
		Button scan = scanSoftware("7").findViewById(R.id.btn_scan);
		assertEquals(View.VISIBLE, scan.getVisibility());
		scan.performClick();
		assertEquals("the camera is left free for the scanner", 0, CountingCamera.open);
		Intent toScanner = next((Activity) scan.getContext(), ScanActivity.class);
		assertEquals("7", toScanner.getStringExtra("staff_id"));
		assertEquals("demo", toScanner.getStringExtra("domain"));

		ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, toScanner).setup().get();
		ZBarScannerView camera = (ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 100 && camera.getChildCount() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("the camera preview shows", camera.getChildCount() > 0);
		Result result = new Result();
		result.setContents("BC1001");
		scanner.handleResult(result);
		Intent back = next(scanner, ScanSoftware.class);
		assertEquals("BC1001", back.getStringExtra("barcode"));
		assertEquals("7", back.getStringExtra("staff_id"));
		assertEquals("demo", back.getStringExtra("domain"));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void scanButtonHiddenWithoutStaffAndSettingsButtonOpensSettings() {
		ScanSoftware screen = scanSoftware("");
		assertEquals(View.GONE, screen.findViewById(R.id.btn_scan).getVisibility());
		screen.findViewById(R.id.btn_settings).performClick();
		next(screen, Settings.class);
	}

	@Test
	public void storagePermissionResults() {
		ScanSoftware screen = scanSoftware("7");
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

		screen.onRequestPermissionsResult(200, storage, new int[]{granted, granted});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Granted"));

		screen.onRequestPermissionsResult(200, storage, new int[]{granted, denied});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));
		assertNull("no rationale due: no dialog", ShadowDialog.getLatestDialog());

		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		screen.onRequestPermissionsResult(200, storage, new int[]{denied, denied});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(200, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void pushedMessageWakesTheScreen() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		settings.sendBroadcast(new Intent(Settings.DISPLAY_MESSAGE_ACTION));
		ShadowLooper.idleMainLooper();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());
	}

	@Test
	public void crashHandlerToastsKillsAndRestarts() {
		Activity activity = Robolectric.setupActivity(VisionActivity.class);
		new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		next(activity, VisionActivity.class);
	}
}
