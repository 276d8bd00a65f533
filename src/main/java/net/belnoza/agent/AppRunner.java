/*
 * Acts only on the boot-completed broadcast and ignores all other actions. It reads Settings, and
 * if autostart is off it does nothing. Otherwise it either opens ActivityApp, which starts the
 * service itself, or starts ServiceApp directly.
 */
package net.belnoza.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AppRunner extends BroadcastReceiver
{
    private final static String TAG = "BelnozaQTAppRunner";
    private Settings settings = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            Log.d(TAG, "ServiceRunner");
            settings = new Settings(context);
            if(settings.autostart()) {
                Log.i(TAG, "Autostart is on");
                if(settings.showActivity()) {
                    // start Activity if need show
                    Log.i(TAG, "Start activity from receiver");
                    Intent showActivity = new Intent(context, ActivityApp.class);
                    // A receiver's context is not an activity, so Android requires NEW_TASK to
                    // launch one from here.
                    showActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(showActivity);
                } else {
                    Log.i(TAG, "Start service from receiver");
                    Intent startServiceIntent = new Intent(context, ServiceApp.class);
                    // From API 26 a background start must use startForegroundService, and Android
                    // then expects the service to call startForeground soon after.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(startServiceIntent);
                    } else {
                        context.startService(startServiceIntent);
                    }
                }
            } else {
                Log.i(TAG, "Autostart is off");
            }
        }
    }
}
