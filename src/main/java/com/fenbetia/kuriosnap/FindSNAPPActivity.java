package com.fenbetia.kuriosnap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetia.data.MyExceptionHandel;
import com.fenbetia.kuriosnap.wifi.LinkWifi;
import com.fenbetia.kuriosnap.wifi.MyListView;
import com.fenbetia.kuriosnap.wifi.MyListViewAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FindSNAPPActivity extends Activity {

    private static final int REFRESH_CONN = 100;
    private static final int REQ_SET_WIFI = 200;
    private static String TAG = "FindSNAPPActivity";
    private List<ScanResult> list = new ArrayList<>();
    private String wifi_name = null;
    private ScanResult connect_ScanResult = null;
    private WifiManager wifiManager = null;
    private Context context = null;
    private LinkWifi linkWifi;


    private RadarView mRadarView;
    private RadarView_2 mRadarView_2;

    private RelativeLayout mRadar_layout;

    private LinearLayout mScan_layout, mWifi_layout;

    private MyListView listView;
    private MyListViewAdapter mAdapter;

    /**
     * The list adapter sends what == 0 with the tapped ScanResult in obj to start a connection.
     */
    private Handler scanresulthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                connect_ScanResult = (ScanResult) msg.obj;
                //connect to wifi
                configWifiRelay(connect_ScanResult);
            }

        }
    };
    private Boolean first_load = true;

    /**
     * Scan and network-state broadcasts are ignored unless the activity has resumed. resume_mode
     * is set in onResume and cleared in onStop.
     */
    private final BroadcastReceiver wifiResultChange = new BroadcastReceiver() {

        public void onReceive(Context contx, Intent intent) {


            if (!resume_mode) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                //refresh listview
                getscanResult();
            } else {
                // For NETWORK_STATE_CHANGED_ACTION the NetworkInfo extra is read. Only the final
                // DISCONNECTED and CONNECTED states trigger a refresh; intermediate states are
                // skipped.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();

                if (state.equals(NetworkInfo.State.DISCONNECTED) || state.equals(NetworkInfo.State.CONNECTED)) {
                    //refresh listview
                    getscanResult();
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView. The window feature cannot be changed once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        setContentView(R.layout.findsnappactivity_layout);


        init_view();
        linkWifi = new LinkWifi(context);
        MyExceptionHandel.getInstance().init(getApplicationContext());
        IntentFilter state_filter = new IntentFilter();
        // Answers an "activity_running_status" query with a "findsnappactivity_running" broadcast
        // so other components can tell this screen is alive.
        state_filter.addAction("activity_running_status");
        registerReceiver(mReceiver, state_filter);
        regWifiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //开始扫描
        mRun_Result.removeCallbacks(run_result);
        // The first scan runs 0.5 s after resume. run_result then reschedules itself every 10 s
        // until it is removed in onStop or onDestroy. Removing it first avoids a second loop.
        mRun_Result.postDelayed(run_result, 500);

        // The list is shown straight away only if earlier results exist and Wi-Fi is on.
        if (list.size() > 0 && linkWifi.checkWifiState()) {
            mScan_layout.setVisibility(View.GONE);
            mRadar_layout.setVisibility(View.GONE);
            mWifi_layout.setVisibility(View.VISIBLE);
            quitFullScreen();
        } else {
            mScan_layout.setVisibility(View.VISIBLE);
            mRadar_layout.setVisibility(View.GONE);
            mWifi_layout.setVisibility(View.GONE);
        }

        start_mode = false;
        resume_mode = true;
    }

    private void init_view() {

        mRadarView = FindSNAPPActivity.this
                .findViewById(R.id.radar_view);
        mRadarView_2 = FindSNAPPActivity.this
                .findViewById(R.id.radar_view_2);

        mScan_layout = this.findViewById(R.id.scan_layout);
        mWifi_layout = this.findViewById(R.id.wifi_layout);
        mRadar_layout = FindSNAPPActivity.this.findViewById(R.id.radar_layout);

        ///listview
        listView = this.findViewById(R.id.freelook_listview);
        mAdapter = new MyListViewAdapter(this, list, scanresulthandler);
        listView.setAdapter(mAdapter);


    }

    private void regWifiReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.setPriority(1000);
        context.registerReceiver(wifiResultChange, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent("findsnappactivity_running"));
        }
    };

    /**
     * Rebuilds the list from the latest scan: camera SSIDs only, strongest first, with the
     * currently connected saved network moved to the front. If Wi-Fi is off, the list is cleared
     * and nothing else runs.
     */
    private void getscanResult() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<ScanResult> cameraList = new ArrayList<ScanResult>();

        if (!linkWifi.checkWifiState()) {
            list.clear();
            mAdapter.setDatas(list);
            return;
        }

        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult si = scanResults.get(i);
                String name = si.SSID;
                // Keeps only SSIDs with the camera prefix and a level of at least -100 dBm. The
                // contains() check is implied by startsWith().
                if (name != null && name.startsWith("KURIO_SNAP_")
                        && name.contains("KURIO_SNAP_") && si.level >= -100) {
                    cameraList.add(si);

                }
            }
        }

        // Orders strongest signal first, since a higher level (less negative dBm) sorts earlier.
        // It never returns 0, so equal levels keep no defined order between them.
        Comparator<ScanResult> comp =
                new Comparator<ScanResult>() {
                    @Override
                    public int compare(
                            ScanResult lhs,
                            ScanResult rhs) {
                        if (lhs.level < rhs.level) {
                            return 1;
                        }

                        return -1;
                    }
                };

        Collections.sort(cameraList, comp);
        list.clear();
        // put the saved network that is currently connected first
        for (int i = 0; i < cameraList.size(); i++) {
            ScanResult si = cameraList.get(i);
            String name = si.SSID;
            if (linkWifi.IsExsits(name) != null) {

                // The saved configuration's networkId is compared with the active connection's id,
                // which puts the connected camera at the top of the list.
                if (linkWifi.IsExsits(name).networkId == wifiManager
                        .getConnectionInfo().getNetworkId()) {
                    list.add(cameraList.get(i));
                    cameraList.remove(i);
                    break;
                }
            }
        }
        // then add the remaining networks
        for (int u = 0; u < cameraList.size(); u++) {
            list.add(cameraList.get(u));
        }

        mAdapter.setDatas(list);

        // While the connecting dialog is up, a connection whose SSID matches the tapped camera
        // opens the camera screen 1 s after the latest broadcast. A mismatch cancels any pending
        // start.
        if (isWifiConnected(this)) {
            if (connect_ScanResult != null && dialog != null && dialog.isShowing()) {
                String name = connect_ScanResult.SSID;
                String connect_SSID = wifiManager.getConnectionInfo().getSSID();
                if (connect_SSID.contains(name)) {
                    wifi_name = name;
                    dealay_handler.removeCallbacks(start_activity);
                    dealay_handler.postDelayed(start_activity, 1000);
                } else {
                    dealay_handler.removeCallbacks(start_activity);
                }
            }

        }

        // When no cameras remain, the list view is swapped back to the scan prompt. This happens
        // only if the list view is what is currently visible.
        if (list.size() <= 0) {
            if (mWifi_layout.isShown()) {
                mScan_layout.setVisibility(View.VISIBLE);
                mRadar_layout.setVisibility(View.GONE);
                mWifi_layout.setVisibility(View.GONE);
                quitFullScreen();
            }
        }

    }

    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * contains() is what matches names returned by getSSID, because the leading quote makes
     * startsWith() fail. For example, "\"KURIO_SNAP_1\"".startsWith(...) is false.
     */
    private Boolean iscamera(String name) {
        if (name != null && (name.startsWith("KURIO_SNAP_") || name.contains
                ("KURIO_SNAP_"))) {
            return true;
        }
        return false;
    }

    /**
     * Scan button order: Wi-Fi must be on. If already connected to a camera, the camera screen
     * opens. On API 23 and up, location must be enabled. Only then does the radar start.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radar_scan:
                //scan wifi

                if (!linkWifi.checkWifiState()) {
                    View openwifi_view = LayoutInflater.from(this).inflate(R.layout.scan_no_result_layout, null);
                    TextView openwifi_title = openwifi_view.findViewById(R.id.text_view);
                    openwifi_title.setText(context.getResources().getString(R.string.open_wifi_title));
                    openwifi_view.findViewById(R.id.to_settings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });

                    dlg = new Dialog(this, R.style.dialog);
                    dlg.setContentView(openwifi_view);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();

                    return;
                }

                if (isWifiConnected(this)) {
                    String name = wifiManager.getConnectionInfo().getSSID();
                    if (iscamera(name)) {
                        wifi_name = name;
                        dealay_handler.postDelayed(start_activity, 1000);
                        return;
                    }

                }

                // From API 23, scan results need location services on, so a disabled location
                // shows a dialog linking to the settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!isOPen(this)) {

                        View open_location_view = LayoutInflater.from(this).inflate(R.layout.open_location_layout, null);

                        open_location_view.findViewById(R.id.to_location).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dlg != null) {
                                    dlg.dismiss();
                                }

                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);

                            }
                        });
                        open_location_view.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dlg != null) {
                                    dlg.dismiss();
                                }
                            }
                        });

                        dlg = new Dialog(this, R.style.dialog);
                        dlg.setContentView(open_location_view);
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();


                        return;
                    }
                }


                // On the first scan, or with an empty list, the radar is shown. show_wifi first
                // checks after 5 s and then up to 5 more times every 2 s. That gives at most 5 + 5
                // × 2 = 15 s before the no-result dialog appears.
                if (first_load || list.size() <= 0) {
                    mScan_layout.setVisibility(View.GONE);
                    mRadar_layout.setVisibility(View.VISIBLE);
                    mWifi_layout.setVisibility(View.GONE);
                    setFullScreen();
                    // This resets the retry budget consumed by show_wifi.
                    scan_time = 5;
                    wifi_handler.postDelayed(show_wifi, 5 * 1000);
                    first_load = false;
                    mRun_Result.removeCallbacks(run_result);
                    mRun_Result.postDelayed(run_result, 500);

                } else {
                    mScan_layout.setVisibility(View.GONE);
                    mRadar_layout.setVisibility(View.GONE);
                    mWifi_layout.setVisibility(View.VISIBLE);
                    quitFullScreen();
                }
                break;

            case R.id.radar_del:
                mScan_layout.setVisibility(View.VISIBLE);
                mRadar_layout.setVisibility(View.GONE);
                mWifi_layout.setVisibility(View.GONE);
                quitFullScreen();
                wifi_handler.removeCallbacks(show_wifi);
                break;
        }
    }

    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears the fullscreen flag through the attributes and also drops FLAG_LAYOUT_NO_LIMITS, so
     * the layout returns under the status bar.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private Handler mRun_Result = new Handler();

    private Runnable run_result = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            getscanResult();
            mRun_Result.postDelayed(run_result, 1000 * 10);
        }
    };

    /**
     * Back key handling. Back from the radar or the list returns to the scan prompt; only Back
     * on the scan prompt leaves.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mRadar_layout.isShown()) {
                mScan_layout.setVisibility(View.VISIBLE);
                mWifi_layout.setVisibility(View.GONE);
                mRadar_layout.setVisibility(View.GONE);
                quitFullScreen();
                wifi_handler.removeCallbacks(show_wifi);
            } else if (mWifi_layout.isShown()) {
                mScan_layout.setVisibility(View.VISIBLE);
                mWifi_layout.setVisibility(View.GONE);
                mRadar_layout.setVisibility(View.GONE);
            } else {
                // Location permission is requested here when it is missing. It is needed to read
                // scan results and the SSID.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE},
                            4);
                }

                if (isWifiConnected(this)) {
                    String name = wifiManager.getConnectionInfo().getSSID();
                    // When still on a camera network, a confirmation dialog is shown before
                    // leaving. Any other case finishes at once.
                    if (iscamera(name)) {

                        // The dialog is dismissed automatically after 5 s. onPause cancels this
                        // timer.
                        mRun_Result.removeCallbacks(clear_dlg);
                        mRun_Result.postDelayed(clear_dlg, 5 * 1000);

                        View view = LayoutInflater.from(this).inflate(R.layout.quit_layout, null);
                        TextView textView = view.findViewById(R.id.wifi_name);

                        textView.setText(name);

                        ImageView quit = view.findViewById(R.id.quit_ok);
                        ImageView cancel = view.findViewById(R.id.quit_no);

                        quit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dlg != null) {
                                    dlg.dismiss();
                                }
                                WifiInfo winfo = wifiManager.getConnectionInfo();
                                String name = winfo.getSSID();
                                if (iscamera(name)) {
                                    // Quitting disables the camera network and disconnects, so the
                                    // phone does not stay on it after the screen closes.
                                    wifiManager.disableNetwork(winfo.getNetworkId());
                                    wifiManager.disconnect();
                                }
                                finish();
                            }
                        });

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dlg != null) {
                                    dlg.dismiss();
                                }

                                FindSNAPPActivity.this.finish();
                            }
                        });

                        dlg = new Dialog(this, R.style.dialog);
                        dlg.setContentView(view);
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();

                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }

        }


        return false;
    }

    /**
     * Joins the camera network chosen in the list. It shows the progress dialog (15 s timeout),
     * then pushes the next periodic scan 10 s out so a refresh does not run mid-connect. If the
     * phone is already on that SSID, it only schedules the camera screen.
     */
    private void configWifiRelay(ScanResult bean) {
        waitToSkip();
        mRun_Result.removeCallbacks(run_result);
        mRun_Result.postDelayed(run_result, 1000 * 10);

        if (isWifiConnected(context)) {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // getSSID usually returns the name wrapped in quotes, so a containment test is used
            // rather than equality. For example, "\"KURIO_SNAP_A\"" contains "KURIO_SNAP_A".
            if (ssid.contains(bean.SSID)) {
                wifi_name = ssid;
                dealay_handler.postDelayed(start_activity, 1000);
                return;
            }
        }

        WifiConfiguration exsits = null;
        // Placeholder id. Every branch below overwrites it before it is used.
        int netID = -10000;
        if (linkWifi.IsExsits(bean.SSID) != null) {
            exsits = linkWifi.IsExsits(bean.SSID);
        } else {
            exsits = null;
        }

        if (exsits != null) {

            netID = exsits.networkId;
            // This is a saved network that is already the active one, so no reconnect is needed.
            if (wifiManager.getConnectionInfo().getNetworkId() == netID) {
                wifi_name = bean.SSID;
                dealay_handler.postDelayed(start_activity, 1000);
                return;
            }

            exsits = linkWifi.IsExsits(bean.SSID);
            // This is a saved network that is not active. Raising its priority lets the system
            // prefer it when reconnecting.
            linkWifi.setMaxPriority(exsits);
            netID = exsits.networkId;
        } else {
            // This is an unknown network. A new configuration is created with the shared
            // wifi_password.
            netID = linkWifi.CreateWifiInfo2(bean, wifi_password);

        }

        // On API 23 and up the reflective connect is tried first. Only when it returns null does
        // this fall through to LinkWifi's own connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectWifiByReflectMethod(netID) != null) {
                return;
            }
        }
        linkWifi.ConnectToNetID(netID);
    }

    /**
     * This is the shared key used for every network configuration this screen creates.
     */
    static public String wifi_password = "11223344";

    private Boolean resume_mode = false;
    private Handler wifi_handler = new Handler();
    private int scan_time = 5;
    /**
     * Polls the list after the radar starts. It shows the list as soon as there are results.
     * Otherwise it retries every 2 s while scan_time stays above 0, then falls back to the scan
     * prompt and shows the no-result dialog.
     */
    private Runnable show_wifi = new Runnable() {

        @Override
        public void run() {


            if (list != null && list.size() > 0) {
                mScan_layout.setVisibility(View.GONE);
                mRadar_layout.setVisibility(View.GONE);
                mWifi_layout.setVisibility(View.VISIBLE);

                quitFullScreen();

            } else {

                if (scan_time <= 0) {
                    mScan_layout.setVisibility(View.VISIBLE);
                    mRadar_layout.setVisibility(View.GONE);
                    mWifi_layout.setVisibility(View.GONE);
                    quitFullScreen();

                    View noview = LayoutInflater.from(FindSNAPPActivity.this).inflate(R.layout.scan_no_result_layout_1, null);

                    noview.findViewById(R.id.to_settings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });


                    dlg = new Dialog(FindSNAPPActivity.this, R.style.dialog);
                    dlg.setContentView(noview);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                } else {
                    scan_time -= 1;
                    wifi_handler.postDelayed(show_wifi, 2 * 1000);

                }

            }

        }
    };

    private Dialog dlg;
    /**
     * Dismisses whichever dialog dlg currently holds and clears the reference.
     */
    private Runnable clear_dlg = new Runnable() {
        @Override
        public void run() {
            if (dlg != null) {
                dlg.dismiss();
                dlg = null;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mRun_Result.removeCallbacks(clear_dlg);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops broadcast handling and periodic scans while not visible. It also cancels the radar
        // poll and the connect timeout, and closes the progress dialog.
        resume_mode = false;
        mRun_Result.removeCallbacks(run_result);
        if (mRadar_layout.isShown()) {
            mScan_layout.setVisibility(View.VISIBLE);
            mWifi_layout.setVisibility(View.GONE);
            mRadar_layout.setVisibility(View.GONE);
        }
        wifi_handler.removeCallbacks(show_wifi);
        dealay_handler.removeCallbacks(clear_dialog);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private Boolean start_mode = false;
    /**
     * The connection is checked again when this fires, because it was posted 1 s earlier and the
     * network may have changed. start_mode records that the camera screen was launched.
     */
    private Runnable start_activity = new Runnable() {
        @Override
        public void run() {


            if (isWifiConnected(FindSNAPPActivity.this)) {
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // wifi_name may be quoted or unquoted, depending on the caller. The connected SSID
                // always contains it either way.
                if (ssid.contains(wifi_name)) {

                    Intent startActivity = new Intent(FindSNAPPActivity.this, Picture_Video_Activity.class);
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity.putExtra("wifi_name", wifi_name);
                    startActivity(startActivity);
                    FindSNAPPActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    start_mode = true;
                }
            }
        }


    };

    private Handler dealay_handler = new Handler();

    /**
     * Unregisters the two receivers registered in onCreate. Each must be unregistered exactly
     * once, or the call throws.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiResultChange);
        unregisterReceiver(mReceiver);
        mRun_Result.removeCallbacks(run_result);
        if (listView != null) {
            listView.setAdapter(null);
        }
        mAdapter = null;
        System.gc();
        super.onDestroy();
        Log.d("", "=====onDestroy");
    }

    ProgressDialog dialog = null;

    /**
     * Fires 15 s after a connect attempt starts. If the dialog is still up, it closes it and still
     * opens the camera screen when the target SSID turns out to be connected.
     */
    private Runnable clear_dialog = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
                if (isWifiConnected(context)) {
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    // connect_ScanResult must be non-null here. It is set before waitToSkip posts
                    // this runnable.
                    if (ssid.contains(connect_ScanResult.SSID)) {
                        wifi_name = ssid;
                        dealay_handler.postDelayed(start_activity, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses a single progress dialog. Each call restarts the 15 s timeout, so only the latest
     * connect attempt counts.
     */
    private void waitToSkip() {

        if (dialog == null) {
            dialog = ProgressDialog.show(this, context.getResources().getString(R.string.wifi_connecting_title), context.getResources().getString(R.string.wait_title), false);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

        } else {
            dialog.show();
        }
        dealay_handler.removeCallbacks(clear_dialog);
        dealay_handler.postDelayed(clear_dialog, 15 * 1000);


    }

    /**
     * Looks up a WifiManager method by reflection and calls it with the given network id. It
     * returns the method only when one was found and the call did not throw, so a non-null result
     * means a connect was attempted. On API 16 and below 14 nothing is looked up, so the result is
     * always null there.
     */
    private Method connectWifiByReflectMethod(int netId) {
        Method connectMethod = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //reflect connect
            Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
            for (Method method : wmMethods) {
                // If several declared methods named "connect" take an int first, the last one in
                // declaration order wins. The call below passes (netId, null), so the chosen
                // method must accept exactly two arguments or invoke throws and null is returned.
                if ("connect".equalsIgnoreCase(method.getName())) {
                    Class<?>[] clsParam = method.getParameterTypes();
                    if (clsParam != null && clsParam.length > 0) {
                        if ("int".equalsIgnoreCase(clsParam[0].getName())) {
                            connectMethod = method;
                        }
                    }
                }
            }
            if (connectMethod != null) {
                try {
                    connectMethod.invoke(wifiManager, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) { // API 16
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // API 14, 15
            // API 14 and 15 look for "connectNetwork" instead and call it with the id alone.
            Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();

            for (Method method : wmMethods) {
                if ("connectNetwork".equalsIgnoreCase(method.getName())) {
                    Class<?>[] clsParam = method.getParameterTypes();
                    if (clsParam != null && clsParam.length > 0) {
                        if ("int".equalsIgnoreCase(clsParam[0].getName())) {
                            connectMethod = method;
                        }
                    }

                }
            }
            if (connectMethod != null) {
                try {
                    connectMethod.invoke(wifiManager, netId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else { // API < 14
        }
        return connectMethod;
    }

    /**
     * On API 23 and up, location services must be on for scanning. Either the GPS or the network
     * provider counts as on.
     */
    public static final boolean isOPen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // location counts as on if either the GPS or the network provider is enabled
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Force to open location service for getting SSID
     */
    public static final void openGPS(Context context) {
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


}
