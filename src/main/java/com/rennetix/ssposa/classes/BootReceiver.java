/*
 * Starts MainActivity in a new task for whatever broadcast reaches this receiver; the new-task
 * flag is needed because the start comes from a receiver context, not an activity.
 */
package com.rennetix.ssposa.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennetix.ssposa.MainActivity;

/**
 * 开机自启动
 */
public class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.print("开机自启动");
        Intent intent2 = new Intent(context,  MainActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent2);
    }


}
