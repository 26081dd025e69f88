package com.fenbetia.kuriosnap.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wraps WifiManager to look up, create, prioritise and join saved Wi-Fi networks.
 */
public class LinkWifi {
    private WifiManager wifiManager;

    public LinkWifi(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Whether Wi-Fi is switched on. */
    public boolean checkWifiState() {
        return wifiManager.isWifiEnabled();
    }

    /** Saved configuration of the network with this (unquoted) SSID, or null. */
    public WifiConfiguration IsExsits(String ssid) {
        // getConfiguredNetworks may return null; that is treated as having no saved networks.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        // Saved SSIDs are stored in double quotes, so the plain name is quoted before comparing.
        // The comparison is case-sensitive.
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /** Gives config a priority above every saved network and saves it. */
    public void setMaxPriority(WifiConfiguration config) {
        if (config == null) {
            return;
        }
        // Starting at 0 gives a priority of at least 1 even with no saved networks. For example,
        // priorities 3 and 7 give 8.
        int max = 0;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (c.priority > max) {
                    max = c.priority;
                }
            }
        }
        config.priority = max + 1;
        wifiManager.updateNetwork(config);
        // updateNetwork changes the configuration; saveConfiguration writes it to persistent
        // storage.
        wifiManager.saveConfiguration();
    }

    /**
     * Adds a configuration for the scanned network, secured as its capabilities say, and
     * returns the new network id (-1 on failure).
     */
    public int CreateWifiInfo2(ScanResult result, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // Quoted as WifiManager expects for a plain-text SSID, the same form IsExsits compares
        // against.
        config.SSID = "\"" + result.SSID + "\"";
        String caps = result.capabilities == null ? "" : result.capabilities;

        // Checked before WEP, so a capabilities string mentioning both is set up as WPA.
        if (caps.contains("WPA") || caps.contains("PSK")) {
            // WPA / WPA2 personal
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        } else if (caps.contains("WEP")) {
            // WEP, key 0
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else {
            // open network
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // This only adds the network; joining it is left to ConnectToNetID.
        return wifiManager.addNetwork(config);
    }

    /** Joins the saved network with this id; returns whether it could be enabled. */
    public boolean ConnectToNetID(int netId) {
        // true disables the other saved networks so the device joins this one. The result only
        // says whether enabling was accepted, not whether the connection succeeded.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        return enabled;
    }
}
