package com.torlatro.collect.local;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Objects;

/**
 * The Wi-Fi network the device is on: its SSID, the device's IPv4 address and the network prefix
 * length (cidr). Two NetInfos with the same values have the same hash, so MainMenuActivity sees a
 * change of network as a change of hash.
 */
public class NetInfo {

    public String ssid = null;
    public String ip = "0.0.0.0";
    public int cidr = 24;

    private final Context context;

    public NetInfo(Context context) {
        this.context = context;
    }

    /**
     * Reads the SSID of the connected Wi-Fi network; null when there is none.
     */
    public void getWifiInfo() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        ssid = info != null ? info.getSSID() : null;
    }

    /**
     * Reads the device's address on the Wi-Fi network and the prefix length of its netmask.
     */
    public void getIp() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int address = wifiManager.getConnectionInfo().getIpAddress();
        ip = (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null && dhcpInfo.netmask != 0) {
            cidr = Integer.bitCount(dhcpInfo.netmask);
        }
    }

    /**
     * "192.168.1.10" gives 3232235786.
     */
    public static long getUnsignedLongFromIp(String ipAddress) {
        long value = 0;
        for (String part : ipAddress.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, ip, cidr);
    }
}
