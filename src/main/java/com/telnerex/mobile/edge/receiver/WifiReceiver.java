/*
 * Reacts to connectivity broadcasts by reading the active network. For Wi-Fi or mobile it saves
 * the device's IP address and posts a connected StatusFlag carrying the network type on the event
 * bus. For anything else it posts a disconnected flag. The three protected hooks let subclasses
 * add work per state.
 */
package com.telnerex.mobile.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnerex.mobile.base.util.IpAddressStore;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.data.StatusFlag;

import org.greenrobot.eventbus.EventBus;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Filled by the injection at the top of onReceive; it is package-private so
     * WifiReceiverMembersInjector can assign it.
     */
    EventBus eventBus;

    /**
     * Injection has to happen first, because every path below posts on eventBus.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ((TelnerexEdgeApplication) context.getApplicationContext()).getAppComponent()
                .inject(this);

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A null value means there is no active network. Types other than Wi-Fi and mobile also
        // fall through and are reported as disconnected.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                onWifiConnected(context);
                eventBus.post(new StatusFlag(true, ConnectivityManager.TYPE_WIFI));
                return;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                onMobileConnected(context);
                eventBus.post(new StatusFlag(true, ConnectivityManager.TYPE_MOBILE));
                return;
            }
        }

        onDisconnected(context);
        // -1 stands in the type slot because no network type applies.
        eventBus.post(new StatusFlag(false, -1));
    }

    protected void onWifiConnected(Context context) {
        IpAddressStore.saveIpAddress(context);
    }

    protected void onMobileConnected(Context context) {
        IpAddressStore.saveIpAddress(context);
    }

    protected void onDisconnected(Context context) {
    }

}
