/*
 * Each helper looks the WifiManager up through the application context and returns quietly when it
 * or its data is missing. SSIDs come from the platform wrapped in double quotes, so unquote() is
 * applied before every comparison. Hotspot clients are kept separately: updateHotIpList parses the
 * ARP table into a fresh map and swaps it into sHotIpList under that map's lock, and getHotIpList
 * hands out copies, so updateHotIpList must run before the list holds anything.
 */
package com.britelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Network, WiFi and hotspot state through the platform APIs. The hotspot calls go through
 * reflection (hidden API) and simply do nothing where the platform refuses them.
 */
public class WiFiManager {

    public enum WifiSecurityType {
        WIFICIPHER_WPA
    }

    /** Hotspot clients seen in the ARP table: MAC -> IP. */
    private static final HashMap<String, String> sHotIpList = new HashMap<String, String>();

    private static WifiManager wifi(Context context) {
        // Looked up on the application context, as a WifiManager obtained through an Activity can
        // leak it on older Android versions.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isWiFiEnabled(Context context) {
        WifiManager wm = wifi(context);
        return wm != null && wm.isWifiEnabled();
    }

    public static void openWiFi(Context context) {
        WifiManager wm = wifi(context);
        if (wm != null && !wm.isWifiEnabled()) {
            // From Android 10 ordinary apps can't toggle WiFi: setWifiEnabled returns false and
            // nothing changes, and the result isn't checked here.
            wm.setWifiEnabled(true);
        }
    }

    public static void closeWiFi(Context context) {
        WifiManager wm = wifi(context);
        if (wm != null && wm.isWifiEnabled()) {
            wm.setWifiEnabled(false);
        }
    }

    public static void scanWifiList(Context context) {
        WifiManager wm = wifi(context);
        if (wm != null) {
            // Only requests a scan, which the platform may throttle; results arrive later through
            // getWifiList.
            wm.startScan();
        }
    }

    /** The last scan results; never null. */
    public static List<ScanResult> getWifiList(Context context) {
        WifiManager wm = wifi(context);
        List<ScanResult> list = wm == null ? null : wm.getScanResults();
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    private static String unquote(String ssid) {
        // Strips one pair of surrounding quotes, e.g. "\"Cam_01\"" gives Cam_01; a lone quote
        // character is returned as is.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The SSID of the current WiFi without quotes, or "" when not connected. */
    public static String getSSID(Context context) {
        WifiManager wm = wifi(context);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // networkId -1 means there is no current network.
        if (info == null || info.getSSID() == null || info.getNetworkId() == -1) {
            return "";
        }
        String ssid = unquote(info.getSSID());
        // Both the platform's UNKNOWN_SSID and "0x" count as not connected; UNKNOWN_SSID is also
        // what apps without location permission receive.
        if (WifiManager.UNKNOWN_SSID.equals(info.getSSID()) || "0x".equals(ssid)) {
            return "";
        }
        return ssid;
    }

    /** The phone's WiFi IPv4 address, dotted. */
    public static String getIpAddress(Context context) {
        WifiManager wm = wifi(context);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /** Adds (or updates) the WPA network ssid/password, then enables it and connects to it. */
    public static void addWiFiNetwork(Context context, String ssid, String password, WifiSecurityType type) {
        WifiManager wm = wifi(context);
        if (wm == null || ssid == null) {
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        // Quoted, as WifiConfiguration expects plain-text SSIDs and passphrases in double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.status = WifiConfiguration.Status.ENABLED;

        int netId = -1;
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration c : configured) {
                // Reuses the stored entry's networkId so no duplicate is added; if updateNetwork
                // fails (-1) a new entry is added below.
                if (ssid.equals(unquote(c.SSID))) {
                    config.networkId = c.networkId;
                    netId = wm.updateNetwork(config);
                    break;
                }
            }
        }
        if (netId == -1) {
            netId = wm.addNetwork(config);
        }
        if (netId != -1) {
            wm.disconnect();
            // disableOthers true keeps the system from switching to another saved network; the
            // disconnect and reconnect around it force the move.
            wm.enableNetwork(netId, true);
            wm.reconnect();
        }
    }

    /** Leaves and disables every configured network whose SSID starts with the prefix. */
    public static void CloseWiFiFromSSID(Context context, String ssidPrefix) {
        WifiManager wm = wifi(context);
        if (wm == null || ssidPrefix == null) {
            return;
        }
        // Disconnects only when the current network matches; disabling the saved entries keeps the
        // device from joining them again.
        if (getSSID(context).startsWith(ssidPrefix)) {
            wm.disconnect();
        }
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration c : configured) {
                String ssid = unquote(c.SSID);
                if (ssid != null && ssid.startsWith(ssidPrefix)) {
                    wm.disableNetwork(c.networkId);
                }
            }
        }
    }

    public static boolean isWiFiApEnabled(Context context) {
        try {
            // Hidden API through reflection; a missing method, a refusal or a null manager all
            // give false.
            Method m = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) m.invoke(wifi(context));
        } catch (Throwable e) {
            return false;
        }
    }

    private static void setWiFiAp(Context context, boolean enabled) {
        try {
            Method m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Passes no configuration, only the on/off flag.
            m.invoke(wifi(context), null, enabled);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Turns the hotspot on (best effort; newer Android versions refuse it). */
    public static void setWiFiApEnabled(Context context) {
        setWiFiAp(context, true);
    }

    public static void closeWiFiAp(Context context) {
        setWiFiAp(context, false);
    }

    /** Reloads the hotspot client list from /proc/net/arp (complete entries only). */
    public static void updateHotIpList() {
        // Filled locally and swapped in under the lock, so readers never see a half-built list; an
        // unreadable table leaves an empty list, clearing the old clients.
        HashMap<String, String> list = new HashMap<String, String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            try {
                String line = br.readLine(); // header
                while ((line = br.readLine()) != null) {
                    // IP address, HW type, Flags, HW address, Mask, Device
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 4 && !"0x0".equals(parts[2])
                            && parts[3].matches("..:..:..:..:..:..") && !"00:00:00:00:00:00".equals(parts[3])) {
                        // Lowercased so lookups don't depend on case; a MAC seen twice keeps the
                        // later row's IP.
                        list.put(parts[3].toLowerCase(Locale.US), parts[0]);
                    }
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            // not readable here: no clients known
        }
        synchronized (sHotIpList) {
            sHotIpList.clear();
            sHotIpList.putAll(list);
        }
    }

    /** The clients found by the last updateHotIpList, MAC -> IP; never null. */
    public static HashMap<String, String> getHotIpList() {
        synchronized (sHotIpList) {
            // A copy, so callers can iterate without the lock while updates continue.
            return new HashMap<String, String>(sHotIpList);
        }
    }
}
