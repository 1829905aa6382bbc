/*
 * Looks up an asset record by barcode and can also send this phone's hardware and OS details to a
 * server. onCreate binds the views and reads the staff_id, domain and barcode extras, and a
 * non-empty barcode starts send_barcode, which fetches the asset through Operation.getUrl with
 * "cmdb" and "get_asset_from_barcode" and fills the text views from the reply. The send button
 * collects Build values, the first line of /proc/meminfo, the Wi-Fi MAC and IP and the IMEI into
 * DEVICE_FILTER and FILTER, and send_info then sends them to "scan_mobile". The scan button checks
 * camera permission and starts ScanActivity. Both tasks read shared fields in the background, so
 * onCreate and onClick must set those fields before they call execute.
 */
package com.pelvirio.vhd_android_app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles all three buttons and branches on the id of the view that was clicked.
 */
public class ScanSoftware extends Activity implements
        android.view.View.OnClickListener {

    /**
     * scanbutton and scan are both looked up from R.id.btn_scan, so they are the same view.
     * scanbutton is assigned only when a staff_id extra arrives.
     */
    Button settings, scanbutton, scan, send;
    TextView tvresult, tvdescription, tvimpact, tvvendor, tvassignon,
            tvinstallationdate, tvexpirydate, tvassetsstate, tvassettag,
            tvlicencekey, tvlastauditdate, tvusedbytype, tvmanagedby,
            tvosinstallationdate, tvlocation, tvos, tvipaddress, tvmacaddress,
            tvvirtual_memory, tvtotal_memory, tvconfigname, tvproduct,
            tvdepreciation, tvassetname, tvbarcode, tvservicetag, tvdomain, text_bar;

    /**
     * BARCODE starts as "" so that onCreate can set tvresult and test for emptiness when no
     * barcode extra is given. The other strings stay null until onClick or onCreate sets them.
     */
    String BARCODE = "", DOMAIN, staff_id, DEVICE_FILTER, OS, IP, MODEL, RAM,
            FINGERPRINT, HOST, USER, DESC, FILTER, IMEI, MANUFACTURER, BOARD,
            DISPLAY, SDKINT, DEVICE, HARDWARE, TYPE, SERIAL, OS_ID, BRAND, MAC,
            URL, INCREMENTAL, BASE, SDK, VERSIONCODE, REGKEY, PASS, USERNAME, SCANBARCODE_URL;

    JSONArray product_details_array, basicinfo_array, device_details_array;

    /**
     * Asset values that send_barcode.onPostExecute fills from the server reply before it copies
     * them into the text views.
     */
    String assets_state,assetname, asset_tag, barcode, domain, domain_name, description,
            depreciation_type, expiry_date, installation_date, ip_addr,
            last_audit_date, licence_key, location, managed_by, mac_addr,
            manufacturer, os, os_installation_date, service_tag, sp,
            subnet_mask, total_memory, virtual_memory, impact, vendor,
            product_name, configname, vis_model_id, usedby, assigned_on, OS_name, device_data, device_data_resp,
            filter;

    JSONObject product_obj, basicinfo_obj, asset_details_obj;
    JSONObject device_object, device_details, device_count_obj, product_data_obj;

    LinearLayout linear;
    EditText edresult;
    /**
     * Both tasks call op.getUrl with "cmdb", an action name and a filter string to build their
     * request URL.
     */
    Operation op = new Operation();

    /**
     * REQUEST and REQUEST_GET_ACCOUNT share the value 112. onRequestPermissionsResult acts only on
     * PERMISSION_REQUEST_CODE, so results for 112 fall through its switch.
     */
    private static final int REQUEST = 112;
    private static final int PERMISSION_REQUEST_CODE = 200;
    private static final int REQUEST_GET_ACCOUNT = 112;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because findViewById returns null without it.
        setContentView(R.layout.scan_software);

        // init must run before the steps below, which use linear, tvresult and the buttons.
        init();

        // From Lollipop on, the camera is opened and released at once, and CAMERA is requested
        // when it is not granted and no rationale is due. Older versions only log. The request is
        // asynchronous, so onCreate continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseCamera(getCameraInstance());
            if (ContextCompat.checkSelfPermission(ScanSoftware.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(ScanSoftware.this, Manifest.permission.CAMERA)) {
                    releaseCamera(getCameraInstance());
                } else {
                    releaseCamera(getCameraInstance());
                    ActivityCompat.requestPermissions(ScanSoftware.this, new String[]{Manifest.permission.CAMERA}, REQUEST);
                }
            }
        } else {
            Log.d("Camera 1", "Camera 1 api ");
        }

        Intent intent = getIntent();
        // The scan button is made visible only when the staff_id extra is present and not empty.
        if (intent.hasExtra("staff_id")) {
            staff_id = intent.getStringExtra("staff_id");
            scanbutton = (Button) findViewById(R.id.btn_scan);
            if (!staff_id.equals("")) {
                scanbutton.setVisibility(View.VISIBLE);
            }
        }

        if (intent.hasExtra("domain")) {
            DOMAIN = intent.getStringExtra("domain");
        }

        // The barcode is trimmed, so spaces or a newline around the scanned value do not reach the
        // lookup. The tab2 layout is shown only when a barcode arrives.
        if (intent.hasExtra("barcode")) {
            BARCODE = intent.getStringExtra("barcode");
            BARCODE = BARCODE.trim();
            linear.setVisibility(View.VISIBLE);
        }

        // The value is passed through tvresult, so the text on screen is the same text that is
        // tested. With no barcode extra it is "", and no lookup runs.
        tvresult.setText(BARCODE);
        String scan_barcode = tvresult.getText().toString();
        if (!scan_barcode.equals("")) {
            Log.i("barcode ", scan_barcode);
            // send_barcode reads the BARCODE field, not scan_barcode, on its background thread.
            new send_barcode().execute();
        }

        // The listeners are attached after the lookup may already have started, so taps are
        // possible while it runs.
        send.setOnClickListener(this);
        scan.setOnClickListener(this);
        settings.setOnClickListener(this);

    }

    /**
     * Binds each view to its field. Any new view must be added here before onCreate or a task
     * touches it.
     */
    private void init() {
        send = (Button) findViewById(R.id.btn_send);
        scan = (Button) findViewById(R.id.btn_scan);
        settings = (Button) findViewById(R.id.btn_settings);
        tvresult = (TextView) findViewById(R.id.tvresult);
        tvdescription = (TextView) findViewById(R.id.td_tv_description);
        tvimpact = (TextView) findViewById(R.id.td_tv_impact);
        tvvendor = (TextView) findViewById(R.id.td_tv_vendor);
        tvassignon = (TextView) findViewById(R.id.td_tv_assignon);
        tvinstallationdate = (TextView) findViewById(R.id.td_tv_installation_date);
        tvexpirydate = (TextView) findViewById(R.id.td_tv_expiry_date);
        tvassetsstate = (TextView) findViewById(R.id.td_tv_assets_state);
        tvassettag = (TextView) findViewById(R.id.td_tv_assettag);
        tvlicencekey = (TextView) findViewById(R.id.td_tv_licence_key);
        tvlastauditdate = (TextView) findViewById(R.id.td_tv_last_audit_date);
        tvusedbytype = (TextView) findViewById(R.id.td_tv_used_by_type);
        tvmanagedby = (TextView) findViewById(R.id.td_tv_managed_by);
        tvosinstallationdate = (TextView) findViewById(R.id.td_tv_os_installation_date);
        tvlocation = (TextView) findViewById(R.id.td_tv_location);
        tvos = (TextView) findViewById(R.id.td_tv_os);
        tvipaddress = (TextView) findViewById(R.id.td_tv_ip_address);
        tvmacaddress = (TextView) findViewById(R.id.td_tv_mac_address);
        tvvirtual_memory = (TextView) findViewById(R.id.td_tv_virtual_memory);
        tvtotal_memory = (TextView) findViewById(R.id.td_tv_total_memory);
        tvconfigname = (TextView) findViewById(R.id.td_tv_configname);
        tvproduct = (TextView) findViewById(R.id.td_tv_product);
        tvdepreciation = (TextView) findViewById(R.id.td_tv_depreciation_type);
        tvassetname = (TextView) findViewById(R.id.td_tv_assetname);
        tvbarcode = (TextView) findViewById(R.id.td_tv_barcode);
        tvservicetag = (TextView) findViewById(R.id.td_tv_servicetag);
        tvdomain = (TextView) findViewById(R.id.td_tv_domain);
        linear = (LinearLayout) findViewById(R.id.tab2);
    }
    /**
     * Send gathers device details and starts send_info, scan opens ScanActivity, and settings
     * opens Settings.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.btn_send) {

            // Of the three saved values, only REGKEY is used later, as vis_reg_key in send_info's
            // filter.
            Shared_pref data = new Shared_pref(ScanSoftware.this);

            REGKEY = data.getRegkey();
            PASS = data.getPassword();
            USERNAME = data.getUsername();

            // OS is the name of the version code that equals the SDK level this device runs.
            Field[] fields = Build.VERSION_CODES.class.getFields();       //////////////////////////////////////////////////////////////////////// OS name
            // Every public field of VERSION_CODES is compared with SDK_INT. Fields that are not
            // int throw from getInt and are skipped by the catch. If several match, the last one
            // wins, and if none match, OS keeps its earlier value. For example, SDK_INT 28 matches
            // P, so OS becomes "P".
            for (Field field : fields) {
                try {
                    if (field.getInt(null) == Build.VERSION.SDK_INT) {
                        OS = field.getName();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the first line of /proc/meminfo is read, and all whitespace is removed, so
            // "MemTotal:   3897612 kB" becomes "MemTotal:3897612kB". On an IOException, RAM keeps
            // its earlier value.
            RandomAccessFile reader = null;//////////////////////////////////////////////////////////////////////////////////////////////RAM
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                RAM = reader.readLine();

                RAM = RAM.replaceAll("\\s+", "");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The IMEI is read only on Oreo and later. On earlier versions, or when a
            // SecurityException is thrown, IMEI keeps its earlier value.
            try {               ///////////////////////////////////////////////////////////////////////////////////////////////////////Imei no
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    IMEI = telephonyManager.getDeviceId();
                }
            } catch (SecurityException sec) {
                sec.printStackTrace();
                Log.d(" Imei no exception ", sec.getMessage());
            }
            //////////////////////////////////////////////////////////////////////////////////////////////////////////////////MAC Address
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            MAC = wm.getConnectionInfo().getMacAddress();
            IP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

            // Each tap copies these values from Build again, which resets the fields that the
            // block below encodes in place.
            MANUFACTURER = android.os.Build.MANUFACTURER;
            BOARD = android.os.Build.BOARD;
            DISPLAY = android.os.Build.DISPLAY;
            SDKINT = String.valueOf(Build.VERSION.SDK_INT);
            DEVICE = String.valueOf(android.os.Build.DEVICE);
            HARDWARE = String.valueOf(android.os.Build.HARDWARE);
            MODEL = String.valueOf(android.os.Build.MODEL);
            TYPE = String.valueOf(android.os.Build.TYPE);
            SERIAL = android.os.Build.SERIAL;
            OS_ID = android.os.Build.ID;
            BRAND = android.os.Build.BRAND;
            USER = android.os.Build.USER;
            INCREMENTAL = Build.VERSION.INCREMENTAL;
            SDK = Build.VERSION.SDK;
            HOST = Build.HOST;
            FINGERPRINT = Build.FINGERPRINT;
            VERSIONCODE = Build.VERSION.RELEASE;

            // The device's text values are URL-encoded here. OS and VERSIONCODE are joined
            // with no separator, so "P" and "9" give "os=P9". VERSIONCODE itself is encoded
            // afterwards, for FILTER.
            DEVICE_FILTER = "&mac_addr=" + Uri.encode(MAC) + "&vis_imei_no=" + Uri.encode(IMEI) + "&os="
                    + Uri.encode(OS + VERSIONCODE)
                    + "&vis_brand=" + Uri.encode(BRAND)
                    + "&vis_board=" + Uri.encode(BOARD)
                    + "&vis_sdk=" + SDK
                    + "&vis_incremental=" + Uri.encode(INCREMENTAL)
                    + "&vis_base_user=" + Uri.encode(BASE)
                    + "&vis_user=" + Uri.encode(USER)
                    + "&vis_os_id=" + Uri.encode(OS_ID)
                    + "&serial_key=" + Uri.encode(SERIAL)
                    + "&vis_type=" + Uri.encode(TYPE)
                    + "&vis_hardware=" + Uri.encode(HARDWARE)
                    + "&vis_device=" + Uri.encode(DEVICE)
                    + "&vis_sdkint=" + SDKINT
                    + "&manufacturer=" + Uri.encode(MANUFACTURER)
                    + "&vis_os=" + OS;
            // These values use URLEncoder, which writes a space as "+", while DEVICE_FILTER uses
            // Uri.encode, which writes "%20". Because FINGERPRINT, HOST, MODEL, IP and VERSIONCODE
            // are reset from Build above, repeated taps do not encode them twice.
            try {
                FINGERPRINT = URLEncoder.encode(FINGERPRINT, "UTF-8");
                HOST = URLEncoder.encode(HOST, "UTF-8");
                MODEL = URLEncoder.encode(MODEL, "UTF-8");
                IP = URLEncoder.encode(IP, "UTF-8");
                RAM = URLEncoder.encode(RAM, "UTF-8");
                VERSIONCODE = URLEncoder.encode(VERSIONCODE, "UTF-8");

                // HOST and FINGERPRINT are already encoded here, and DES is encoded again as a
                // whole. A "/" inside FINGERPRINT becomes "%2F" and then "%252F", while the
                // joining slashes become "%2F" once.
                String DES = IMEI + "/" + HOST + "/" + FINGERPRINT + "/" + BRAND
                        + "/" + BOARD;
                DESC = URLEncoder.encode(DES, "UTF-8");

                // MODEL is sent twice, as vis_name and as model. If anything in this try throws,
                // FILTER keeps its earlier value and the exception is only logged.
                FILTER = "&vis_fingerprint=" + FINGERPRINT + "&vis_host=" + HOST
                        + "&vis_name=" + MODEL + "&model=" + MODEL + "&ip_addr="
                        + IP + "&vis_ram=" + RAM
                        + "&vis_version_code=" + VERSIONCODE + "&vis_description="
                        + DESC;
            } catch (Exception ab) {
                Log.d("Exception :", ab.getMessage());
            }

            // send_info reads DOMAIN, staff_id, REGKEY, DEVICE_FILTER and FILTER on its background
            // thread, so all of them must be assigned before this call.
            new send_info().execute();

        } else if (v.getId() == R.id.btn_scan) {
            // From Nougat on, this block may request CAMERA, and the Lollipop block below may
            // request it again. Neither waits for the user's answer.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                releaseCamera(getCameraInstance());
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(ScanSoftware.this, Manifest.permission.CAMERA)) {

                        ActivityCompat.requestPermissions(ScanSoftware.this, new String[]{Manifest.permission.CAMERA}, REQUEST);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                releaseCamera(getCameraInstance());
                if (ContextCompat.checkSelfPermission(ScanSoftware.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ScanSoftware.this, Manifest.permission.CAMERA)) {
                        releaseCamera(getCameraInstance());
                    } else {
                        releaseCamera(getCameraInstance());
                        ActivityCompat.requestPermissions(ScanSoftware.this, new String[]{Manifest.permission.CAMERA}, REQUEST);
                    }
                }
            } else {
                Log.d("Camera 1", "Camera 1 api ");
            }

            // ScanActivity starts right after any permission request, whether or not the user has
            // granted it yet, and it receives the staff_id and DOMAIN values this activity was
            // given.
            Intent scan = new Intent(ScanSoftware.this, ScanActivity.class);
            scan.putExtra("staff_id", staff_id);
            scan.putExtra("domain", DOMAIN);
            startActivity(scan);

        } else if (v.getId() == R.id.btn_settings) {
            Intent setting = new Intent(ScanSoftware.this, Settings.class);
            startActivity(setting);
        }

    }

    /**
     * Sends the gathered device details to cmdb/scan_mobile and shows one toast per responcecode.
     * No reply, an exception, or a "res" other than "failed" or "success" shows "Error in operation".
     */
    private class send_info extends AsyncTask<Void, Void, JSONArray> {
        /**
         * Created in onPreExecute on the UI thread and dismissed on every path of onPostExecute.
         */
        Dialog dialog;

        public void onPreExecute() {
            // A translucent dialog without a title that shows the progressbar layout while the
            // request runs.
            dialog = new Dialog(ScanSoftware.this,
                    android.R.style.Theme_Translucent_NoTitleBar);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progressbar);
            dialog.show();
        }

        @Override
        protected JSONArray doInBackground(Void... arg0) {
            try {
                // DOMAIN, staff_id and REGKEY are joined in without encoding, ahead of the two
                // prepared filters. If getUrl throws, URL keeps its earlier value and the request
                // below still runs.
                filter = "&vis_domain=" + DOMAIN + "&vis_staff_id=" + staff_id + "&vis_reg_key=" + REGKEY + DEVICE_FILTER + FILTER;
                URL = op.getUrl(getApplicationContext(), "cmdb", "scan_mobile", filter);
            } catch (Exception ex) {
                Log.d("error_str error_str ", ex.toString());
            }
            // "&vis_encode=json" is appended to the URL. The reply array is also kept in
            // device_details_array.
            device_details_array = JSONfunctions.getJSONfromURL(
                    URL + "&vis_encode=json", ScanSoftware.this);
            return device_details_array;
        }

        public void onPostExecute(JSONArray in) {
            super.onPostExecute(in);

            try {
                // A null reply makes this line throw, and the catch below reports "Error in
                // operation". "res" is cast to String, so a non-string value also ends up in the
                // catch.
                device_details = in.getJSONObject(0);
                device_data = (String) device_details.get("res");
                // responcecode is read only for "failed". A missing key throws a JSONException,
                // which is caught below.
                if (device_data.equals("failed")) {
                    device_data_resp = (String) device_details.get("responcecode");
                }
                if (device_data.equals("failed")) {
                    // For example, {"res":"failed","responcecode":"0003"} shows "Asset license
                    // count error", and any other failure code shows "Error in operation".
                    if (device_data_resp.equals("0003")) {
                        Operation.showToast(getApplicationContext(), "Asset license count error");
                        dialog.dismiss();
                    } else {
                        Operation.showToast(getApplicationContext(), "Error in operation");
                        dialog.dismiss();
                    }
                } else if (device_data.equals("success")) {
                    // Success codes: "0001" shows updated, "0002" shows added, "0003" shows the
                    // licence count error, and any other code shows the generic success message.
                    device_data_resp = (String) device_details.get("responcecode");
                    Log.d("MyTag7", "assetresponcecode7 : " + device_data_resp);
                    if (device_data_resp.equals("0001")) {
                        Operation.showToast(getApplicationContext(), "Send device info updated");
                        dialog.dismiss();
                    } else if (device_data_resp.equals("0002")) {
                        Operation.showToast(getApplicationContext(), "Send device info added");
                        dialog.dismiss();
                    } else if (device_data_resp.equals("0003")) {
                        Operation.showToast(getApplicationContext(), "Asset license count error");
                        dialog.dismiss();
                    } else {
                        Operation.showToast(getApplicationContext(), "operation completed successfully");
                        dialog.dismiss();
                    }
                } else {
                    Operation.showToast(getApplicationContext(), "Error in operation");
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Operation.showToast(getApplicationContext(), "Error in operation");
                dialog.dismiss();
            }

        }

    }

    /**
     * Fetches the asset for BARCODE and fills the detail views. onCreate starts it when a barcode
     * extra is present.
     */
    private class send_barcode extends AsyncTask<Void, Void, JSONArray> {
        /**
         * Created in onPreExecute and dismissed on each path of onPostExecute that returns
         * normally.
         */
        Dialog dialog;

        public void onPreExecute() {
            dialog = new Dialog(ScanSoftware.this,
                    android.R.style.Theme_Translucent_NoTitleBar);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progressbar);
            dialog.show();
        }

        @Override
        protected JSONArray doInBackground(Void... arg0) {
            // regkey and domain come from Shared_pref and are trimmed, not taken from the DOMAIN
            // extra. staff_id comes from the activity field.
            Shared_pref data = new Shared_pref(getApplicationContext());
            String regkey = data.getRegkey().trim();
            String domain = data.getDomain().trim();

            // If encoding throws, the raw BARCODE is sent. For example, "AB 12" is sent as
            // "AB+12".
            String barcodeParam = BARCODE;
            try {
                barcodeParam = URLEncoder.encode(BARCODE, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // main_os is always "Android". regkey, domain and staff_id are joined in without
            // encoding.
            String filter = "&vis_reg_key=" + regkey + "&main_os=Android&vis_domain=" + domain + "&vis_barcode=" + barcodeParam + "&vis_staff_id=" + staff_id;
            SCANBARCODE_URL = op.getUrl(getApplicationContext(), "cmdb",
                    "get_asset_from_barcode", filter);
            Log.d(" API TEST ", SCANBARCODE_URL);
            product_details_array = JSONfunctions.getJSONfromURL(
                    SCANBARCODE_URL + "&vis_encode=json", ScanSoftware.this);
            return product_details_array;
        }

        public void onPostExecute(JSONArray in) {

            super.onPostExecute(in);
            // No reply leaves the activity open with an error toast.
            if (in == null) {
                Operation.showToast(getApplicationContext(), "Error in operation");
                dialog.dismiss();
                return;
            }
            Log.d(" product ", in.toString());
            // Compares the whole array's JSON text. Only a reply of exactly ["Datanotfound"]
            // closes the activity with the Data_not_found message.
            if (in.toString().equals("[\"Datanotfound\"]")) {
                Operation.showToast(getApplicationContext(), R.string.Data_not_found);
                dialog.dismiss();
                finish();
            } else {
                try {
                    product_data_obj = in.getJSONObject(0);

                    String product_data_res = "";

                    // "res" is trimmed, stripped of spaces and lowercased, so "Invalid barcode or
                    // domain or staff_id" and "No Data Found" match the tests below. When "res" is
                    // an object, getString returns its JSON text, which matches neither test, so
                    // the last branch runs. When "res" is absent, the value stays "" and
                    // getJSONObject("res") throws into the catch.
                    if (product_data_obj.has("res")) {
                        product_data_res = product_data_obj.getString("res").trim().replaceAll(" ", "")
                                .toLowerCase();
                    }
                    // The activity finishes, but the code still runs on to the lines after the
                    // branches, which dismiss the dialog.
                    if (product_data_res.equals("invalidbarcodeordomainorstaff_id")) {
                        Operation.showToast(getApplicationContext(), "Invalid barcode or domain or staff_id");
                        finish();
                    } else if (product_data_res.equals("nodatafound")) {
                        Operation.showToast(getApplicationContext(), "No data found");
                        Intent scan = new Intent(ScanSoftware.this, ScanSoftware.class);
                        scan.putExtra("staff_id", staff_id);
                        scan.putExtra("domain", DOMAIN);
                        startActivity(scan);
                    } else {
                        // The asset record is the "res" object. Only the first entry of its
                        // basicinfo array is read.
                        asset_details_obj = product_data_obj.getJSONObject("res");

                        basicinfo_array = asset_details_obj
                                .getJSONArray("basicinfo");
                        basicinfo_obj = basicinfo_array.getJSONObject(0);

                        // getString throws on any missing key, so one absent field stops the whole
                        // fill and the catch below reports the error. Empty values are shown as "--",
                        // except barcode, sp, subnet_mask, domain_name and description.
                        barcode = basicinfo_obj.getString("barcode");
                        ip_addr = basicinfo_obj.getString("ip_addr");
                        if (ip_addr.equals("")) {
                            ip_addr = "--";
                        }
                        service_tag = basicinfo_obj.getString("service_tag");
                        if (service_tag.equals("")) {
                            service_tag = "--";
                        }
                        sp = basicinfo_obj.getString("sp");
                        total_memory = basicinfo_obj.getString("total_memory");
                        if (total_memory.equals("")) {
                            total_memory = "--";
                        }
                        virtual_memory = basicinfo_obj
                                .getString("virtual_memory");
                        if (virtual_memory.equals("")) {
                            virtual_memory = "--";
                        }
                        subnet_mask = basicinfo_obj.getString("subnet_mask");

                        // This os from basicinfo is overwritten by the asset object's os further
                        // down, and only that later value reaches tvos.
                        os = basicinfo_obj.getString("os");
                        if (os.equals("")) {
                            os = "--";
                        }
                        mac_addr = basicinfo_obj.getString("mac_addr");
                        if (mac_addr.equals("")) {
                            mac_addr = "--";
                        }
                        vis_model_id = basicinfo_obj.getString("vis_model_id");
                        if (vis_model_id.equals("")) {
                            vis_model_id = "--";
                        }
                        manufacturer = asset_details_obj
                                .getString("manufacturer");
                        if (manufacturer.equals("")) {
                            manufacturer = "--";
                        }
                        assetname = asset_details_obj.getString("name");
                        if (assetname.equals("")) {
                            assetname = "--";
                        }
                        usedby = asset_details_obj.getString("usedby");
                        if (usedby.equals("")) {
                            usedby = "--";
                        }
                        assigned_on = asset_details_obj.getString("assigned_on");
                        if (assigned_on.equals("")) {
                            assigned_on = "--";
                        }
                        installation_date = asset_details_obj
                                .getString("installation_date");
                        if (installation_date.equals("")) {
                            installation_date = "--";
                        }
                        expiry_date = asset_details_obj
                                .getString("expiry_date");
                        if (expiry_date.equals("")) {
                            expiry_date = "--";
                        }
                        last_audit_date = asset_details_obj
                                .getString("last_audit_date");
                        if (last_audit_date.equals("")) {
                            last_audit_date = "--";
                        }
                        os_installation_date = asset_details_obj
                                .getString("os_installation_date");
                        if (os_installation_date.equals("")) {
                            os_installation_date = "--";
                        }
                        assets_state = asset_details_obj.getString("assets_state");
                        if (assets_state.equals("")) {
                            assets_state = "--";
                        }
                        asset_tag = asset_details_obj.getString("asset_tag");
                        if (asset_tag.equals("")) {
                            asset_tag = "--";
                        }
                        licence_key = asset_details_obj.getString("licence_key");
                        // "unknown" is also shown as "--" for the licence key.
                        if (licence_key.equals("") || licence_key.equals("unknown")) {
                            licence_key = "--";
                        }
                        domain_name = asset_details_obj.getString("domain_name");
                        description = asset_details_obj.getString("description");
                        // Decoding turns "+" into a space and %XX escapes into characters, so
                        // "Main+server%21" becomes "Main server!". A malformed escape throws, and
                        // the raw text is kept.
                        try {
                            description = URLDecoder.decode(description, "UTF-8");
                        } catch (Exception description_excp) {
                            Log.d("Exception :: ", description_excp.getMessage());
                        }

                        os = asset_details_obj.getString("os");
                        if (os.equals("")) {
                            os = "--";
                        }
                        managed_by = asset_details_obj.getString("managed_by");
                        // A single space also counts as empty for managed_by.
                        if (managed_by.equals("") || managed_by.equals(" ")) {
                            managed_by = "--";
                        }
                        location = asset_details_obj.getString("location");
                        if (location.equals("")) {
                            location = "--";
                        }
                        configname = asset_details_obj
                                .getString("vis_config_name");
                        if (configname.equals("")) {
                            configname = "--";
                        }
                        impact = asset_details_obj.getString("impact_name");
                        if (impact.equals("")) {
                            impact = "--";
                        }
                        vendor = asset_details_obj.getString("vendor_name");
                        if (vendor.equals("")) {
                            vendor = "--";
                        }
                        product_name = asset_details_obj
                                .getString("product_name");
                        if (product_name.equals("")) {
                            product_name = "--";
                        }
                        depreciation_type = asset_details_obj
                                .getString("depreciation_type_name");
                        if (depreciation_type.equals("")) {
                            depreciation_type = "--";
                        }
                        if (description != "") {
                            // Html.fromHtml renders markup in the description, so tags format the
                            // text instead of showing as written.
                            tvdescription.setText(Html.fromHtml(description));
                        } else {
                            tvdescription.setText(description);
                        }
                        tvimpact.setText(impact);
                        tvvendor.setText(vendor);
                        tvassignon.setText(assigned_on);
                        tvinstallationdate.setText(installation_date);
                        tvexpirydate.setText(expiry_date);
                        tvassetsstate.setText(assets_state);
                        tvassettag.setText(asset_tag);
                        tvlicencekey.setText(licence_key);
                        tvlastauditdate.setText(last_audit_date);
                        tvusedbytype.setText(usedby);
                        tvmanagedby.setText(managed_by);
                        tvlocation.setText(location);
                        tvos.setText(os);
                        tvipaddress.setText(ip_addr);
                        tvmacaddress.setText(mac_addr);
                        tvvirtual_memory.setText(virtual_memory);
                        tvtotal_memory.setText(total_memory);
                        tvconfigname.setText(configname);
                        tvproduct.setText(product_name);
                        tvdepreciation.setText(depreciation_type);
                        tvassetname.setText(assetname);
                        tvbarcode.setText(barcode);
                        tvservicetag.setText(service_tag);
                        tvdomain.setText(domain_name);
                    }
                    // This runs for every branch, including the invalid and no-data replies, where
                    // os_installation_date still holds a value from an earlier reply or null.
                    tvosinstallationdate.setText(os_installation_date);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Operation.showToast(getApplicationContext(), "Error in operation");
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Tries camera id 0 and returns null when opening throws, for example when the camera is in
     * use or access is denied. A non-null result holds the camera until it is released.
     */
    public static Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open(0);
        } catch (Exception e) {
            Log.d("Camera Exception ", e.getMessage());
        }
        return camera;
    }

    /**
     * Releases a camera that was opened only to check it, so that ScanActivity can open it.
     */
    private static void releaseCamera(Camera camera) {
        // The null check covers a failed open in getCameraInstance.
        if (camera != null) {
            camera.release();
        }
    }

    /**
     * Returns true only when both checks return PERMISSION_GRANTED.
     */
    private boolean checkPermission() {
        int result_contact = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.GET_ACCOUNTS);
        int result_camera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission_group.CAMERA);
        return result_contact == PackageManager.PERMISSION_GRANTED && result_camera == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Two requests are sent back to back. Only PERMISSION_REQUEST_CODE is handled in
     * onRequestPermissionsResult.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CAMERA}, REQUEST_GET_ACCOUNT);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

    }

    /**
     * Only PERMISSION_REQUEST_CODE is acted on, and its results are expected in the order
     * requested: write first, then read. Every other code falls through.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults is empty when the request is cancelled before the user answers, and
                // then nothing is shown.
                if (grantResults.length > 0) {
                    boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (write && read) {
                        Toast.makeText(getApplicationContext(), "Permission Granted, Now you can access location data and camera", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access location data and camera",Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A rationale is due after a plain denial, so the dialog offers to ask
                            // again. After "don't ask again", no dialog appears.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // OK asks again with the same code, so the answer
                                                    // returns to this same case.
                                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                                                            }
                                                        }
                                                    });
                                            // Returns right after the dialog is shown, because the
                                            // new request happens only when OK is tapped.
                                            return;
                                        }
                                    }
                                }
                        }
                }

    }

    /**
     * OK runs okListener, and Cancel passes a null listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ScanSoftware.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
