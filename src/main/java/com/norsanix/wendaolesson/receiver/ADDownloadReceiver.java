/*
 * Empty broadcast receiver: its constructor and onReceive do nothing, so each broadcast it gets is
 * ignored.
 */
package com.norsanix.wendaolesson.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADDownloadReceiver extends BroadcastReceiver{

    public ADDownloadReceiver(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
