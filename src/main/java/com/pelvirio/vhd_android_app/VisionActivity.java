/*
 * Entry screen: when a network is available and the settings file exists, it starts ScanSoftware;
 * without a network it shows a toast. Tapping the settings text always opens Settings.
 */
package com.pelvirio.vhd_android_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class VisionActivity extends Activity{
	static final String FULL_NAME = "full_name";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vision);	
		TextView setting = (TextView)findViewById(R.id.app_setting);
		
		if(Operation.isNetworkAvailable(VisionActivity.this)){

			// check config account exists or not
			File ff = new File(getApplicationInfo().dataDir, "shared_prefs/settings.xml");
			Log.d("Settings  exist or not ", ff.toString());
			
			if (ff.exists()) {
			
				Intent i_staff =new Intent(VisionActivity.this,ScanSoftware.class);
				// This activity is not finished, so it stays under ScanSoftware in the back stack.
				startActivity(i_staff);
				}
			}else {
				Operation.showToast(getApplicationContext(),R.string.no_network);
			}
		
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent stg = new Intent(VisionActivity.this, Settings.class);
				startActivity(stg);
				
			}
		});
	
	}
	

}
