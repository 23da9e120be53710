package com.telnerex.mobile.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpAddressStore {

    private static final String TAG = IpAddressStore.class.getSimpleName();

    public static void saveIpAddress(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor spedt = sp.edit();
        // Stays as the stored value if no interface has a matching address or the lookup throws.
        String currIp = "0.0.0.0";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> ips = ni.getInetAddresses();
                boolean haveip = false;
                while (ips.hasMoreElements()) {
                    InetAddress ia = ips.nextElement();
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        currIp = ia.getHostAddress();
                        haveip = true;
                        // Only the first matching address of an interface is used.
                        break;
                    }
                }
                if (haveip) {
                    Log.d(TAG, "IP Address updated is - " + currIp);
                    // Returning here still runs the finally block, so the found address is
                    // written, and the scan stops at the first interface that yields one.
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting Ip Address - " + e.getMessage());
        } finally {
            spedt.putString("ip_address", currIp);
            // commit writes synchronously, so a getIpAddress call right after this sees the new
            // value.
            spedt.commit();
        }
    }

    public static String getIpAddress(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getString("ip_address", "0.0.0.0");
    }
}
