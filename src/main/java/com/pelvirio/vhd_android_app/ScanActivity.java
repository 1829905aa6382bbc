package com.pelvirio.vhd_android_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Barcode scanner screen started by ScanSoftware's scan button. A decoded barcode goes back to
 * ScanSoftware with the staff_id and domain this screen was given.
 */
public class ScanActivity extends Activity implements ZBarScannerView.ResultHandler {

	private ZBarScannerView mScannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScannerView = new ZBarScannerView(this);
		setContentView(mScannerView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result result) {
		Intent intent = new Intent(ScanActivity.this, ScanSoftware.class);
		intent.putExtra("barcode", result.getContents());
		intent.putExtra("staff_id", getIntent().getStringExtra("staff_id"));
		intent.putExtra("domain", getIntent().getStringExtra("domain"));
		startActivity(intent);
		finish();
	}
}
