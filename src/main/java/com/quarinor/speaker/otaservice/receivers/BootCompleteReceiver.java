/*
 * Starts SysOTAService whenever a broadcast is delivered to this receiver, logging each step
 * through LoggerFX.
 */
package com.quarinor.speaker.otaservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinor.speaker.otaservice.SysOTAService;
import com.quarinor.speaker.otaservice.logger.Impl.LoggerFX;

public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompleteReceiver";

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerFX.d(TAG, "receive boot complete .");
        // onReceive never checks the intent's action, so any broadcast routed here starts the
        // service. If the service is already running, Android calls its onStartCommand again
        // instead of creating a new instance.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, SysOTAService.class);
        LoggerFX.d(TAG, "start SysOTAService");
        context.startService(serviceIntent);
    }

}
