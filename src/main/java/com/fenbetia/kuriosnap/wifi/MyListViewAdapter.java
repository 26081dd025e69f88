/*
 * List adapter that shows Wi‑Fi scan results, one row per ScanResult. Each row shows the SSID and,
 * when it matches the current Wi‑Fi network, a connected label. Its signal icon is picked from the
 * RSSI band, with a locked variant for secured networks. Tapping a row sends its ScanResult to the
 * handler given at construction, and setDatas() swaps the list and refreshes.
 */
package com.fenbetia.kuriosnap.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetia.kuriosnap.R;

import java.util.List;

public class MyListViewAdapter extends BaseAdapter {
    private Context context;
    private List<ScanResult> wifiList;
    private Handler setWifiHandler = null;
    private static String TAG = "MyListViewAdapter";

    /**
     * Keeps the given list reference, so later changes to that list show after the next refresh.
     */
    public void setDatas(List<ScanResult> Datas) {
        Log.d(TAG, "setDatas");
        this.wifiList = Datas;
        this.notifyDataSetChanged();
    }

    /**
     * wifihandler may be null; row taps then send nothing.
     */
    public MyListViewAdapter(Context _context, List<ScanResult> _wifilist, Handler wifihandler) {
        super();
        this.context = _context;
        this.wifiList = _wifilist;
        this.setWifiHandler = wifihandler;
    }

    @Override
    public int getCount() {
        // Reads the current list, so the list must not be null.
        return wifiList.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are not exposed here; the click message carries the ScanResult instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // convertView is ignored, so every call inflates a new row.
        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.wifi_child, null);
        final ScanResult childData = wifiList.get(i);

        ImageView wifiStateimageview = view.findViewById(R.id.wifi_state);
        TextView textname = view.findViewById(R.id.wifi_info);
        TextView textlock = view.findViewById(R.id.wifi_lock);
        textname.setText(childData.SSID);
        Boolean isLock = false;
        // Any of these markers in the capabilities string counts as secured.
        // "[WPA2-PSK-CCMP][ESS]" is locked, while "[ESS]" alone is open.
        if (childData.capabilities.contains("WPA2-PSK") || childData.capabilities.contains("WPA-PSK") || childData.capabilities.contains("EAP")
                || childData.capabilities.contains("SAE") || childData.capabilities.contains("WEP")) {
            isLock = true;
        } else {
            isLock = false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG, "wifiManager.getConnectionInfo().getSSID()=" + wifiManager.getConnectionInfo().getSSID());
        String ClickText = "";
        // getSSID usually returns the name in quotes, so both forms are compared.
        String connected = wifiManager.getConnectionInfo().getSSID();
        // The label needs both a live Wi‑Fi connection and a name match; otherwise it stays empty.
        if (isWifiConnected(context) && (connected.equals(childData.SSID) || connected.equals("\"" + childData.SSID + "\""))) {
            ClickText = "" + context.getResources().getString(R.string.conntect_title);
        }
        textlock.setText(ClickText);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setWifiHandler != null) {
                    // what = 0 marks a network pick, and obj carries the tapped ScanResult.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = childData;
                    setWifiHandler.sendMessage(msg);
                }
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows a dark translucent highlight while pressed and clears it on any other
                // action. Returning false lets the click listener still run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xaa333333);
                } else {
                    v.setBackgroundColor(0x00ffffff);
                }
                return false;
            }
        });

        Log.d(TAG, "childData-name = " + childData.SSID + ",level=" + childData.level);

        // RSSI bands in dBm: above -55 is level 4, above -70 level 3, above -85 level 2, above -90
        // level 1 and above -100 level 0. For example, -72 gives level 2, and -100 or weaker sets
        // no icon.
        if (childData.level > -55) {
            if (isLock) {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel4_lock);
            } else {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel4);
            }

        } else if (childData.level > -70) {
            if (isLock) {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel3_lock);
            } else {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel3);
            }
        } else if (childData.level > -85) {
            if (isLock) {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel2_lock);
            } else {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel2);
            }
        } else if (childData.level > -90) {
            if (isLock) {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel1_lock);
            } else {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel1);
            }
        } else if (childData.level > -100) {
            if (isLock) {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel0_lock);
            } else {
                wifiStateimageview.setBackgroundResource(R.drawable.wifilevel0);
            }
        }
        // The BSSID tag lets a row be found by its network.
        view.setTag("wifi_" + childData.BSSID);
        return view;
    }

    /*
     * 检查Wifi是否连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
