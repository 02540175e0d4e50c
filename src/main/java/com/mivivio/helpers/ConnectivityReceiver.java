package com.mivivio.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivio.android.BaseActivity;

/**
 * Tells the BaseActivity it is registered on whether the network is up, on every connectivity
 * change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (Utilities.isOnline(context)) {
                activity.goOnline();
            } else {
                activity.goOffline();
            }
        }
    }
}
