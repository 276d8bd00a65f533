/*
 * Wires broadcasts and a timer around one timestamp, lastResponse. onCreate registers the ping and
 * start-activity receivers and, on Android O and later, enters the foreground. onStartCommand
 * starts the periodic check on checkTimer. Pings refresh the timestamp through update, and
 * checkClientAliveStatus compares it with maxNoResponseTime to decide on a restart. onDestroy
 * unregisters both receivers and cancels both timers.
 */
package net.belnoza.agent;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground watchdog that expects PING_ACTION broadcasts from the client. If none arrives within
 * 30 s, it kills the ":BelnozaClient" process and starts ServiceApp again.
 */
public class WatchDogService extends Service {

    private static final String TAG = "BelnozaQTWatchDog";

    private static NotificationWrapper notificationWrapper = null;

    private final long maxNoResponseTime = 30000;

    private Timer checkTimer = null;
    /**
     * Time in ms of the last ping. onCreate sets it to the start time, so the first check, which
     * the timer runs at once, sees a fresh client.
     */
    private long lastResponse = 0;

    private PingReceiver pingReceiver = null;

    public void checkClientAliveStatus() {
        Log.d(TAG, "Check service alive");
        // The comparison is strictly greater than, so a ping exactly 30000 ms old still counts as
        // alive.
        if (System.currentTimeMillis() - lastResponse > maxNoResponseTime) {
            Log.e(TAG, "Service is no response, kill service");
            // Resetting lastResponse before the restart gives the new client a full window.
            // Without it, every following check would kill the client again until it pinged.
            update();
            killServiceProcess();
            Log.e(TAG, "Start service after kill");
            Intent belnozaClient = new Intent(this, ServiceApp.class);
            // From Android O, a service started from the background must use
            // startForegroundService, which obliges ServiceApp to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(belnozaClient);
            } else {
                startService(belnozaClient);
            }
        } else {
            Log.d(TAG, "Service is alive");
        }
    }

    private void killServiceProcess() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        Iterator<ActivityManager.RunningAppProcessInfo> iter = runningAppProcesses.iterator();

        // The client process name is this package plus a fixed suffix. Only the first match is
        // killed, and nothing happens if no such process is running.
        String processName = getPackageName() + ":BelnozaClient";

        while(iter.hasNext()){
            ActivityManager.RunningAppProcessInfo next = iter.next();
            if(next.processName.equals(processName)){
                android.os.Process.killProcess(next.pid);
                break;
            }
        }
    }

    public void update() {
        Log.d(TAG, "Got ping from BelnozaClient");
        lastResponse = System.currentTimeMillis();
    }

    /**
     * StartActivityReceiver creates this timer lazily and reuses it, so several broadcasts queue
     * several delayed starts on one thread.
     */
    private Timer startActivityTimer = null;

    public void startActivity() {
        Intent startIntent = new Intent(this, ActivityApp.class);
        // A service is not an activity context, so starting an activity from here requires a new
        // task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    private class CheckService extends TimerTask {
        @Override
        public void run() {
            checkClientAliveStatus();
        }
    }

    private class StartActivityTask extends TimerTask {
        @Override
        public void run() {
            startActivity();
        }
    }

    private class PingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    }

    private class StartActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast opens ActivityApp 2000 ms later, on the one timer.
            if (startActivityTimer == null) {
                startActivityTimer = new Timer();
            }
            startActivityTimer.schedule(new StartActivityTask(), 2000);
        }
    }

    private StartActivityReceiver startActivityReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Start watchdog");
        lastResponse = System.currentTimeMillis();
        checkTimer = new Timer();

        IntentFilter filterPing = new IntentFilter();
        filterPing.addAction(Constants.PING_ACTION);
        pingReceiver = new PingReceiver();
        registerReceiver(pingReceiver, filterPing);

        IntentFilter filterStartActivity = new IntentFilter();
        filterStartActivity.addAction(Constants.START_ACTIVITY_ACTION);
        startActivityReceiver = new StartActivityReceiver();
        registerReceiver(startActivityReceiver, filterStartActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationWrapper = new NotificationWrapper(this, "Belnoza WatchDog", "BelnozaWatchDog_CHANNEL_ID");
            // Notification id 2 identifies this service's ongoing notification. Below Android O
            // the service runs without one.
            startForeground(2, notificationWrapper.buildNotification(this, "Running..."));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command adds another repeating check to the same timer, run at once and then
        // every 30000 ms. START_STICKY asks the system to recreate the service after it is killed.
        checkTimer.schedule(new CheckService(), 0, 30000);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
        super.onRebind(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Both receivers registered in onCreate and the timers are released here.
        unregisterReceiver(pingReceiver);
        unregisterReceiver(startActivityReceiver);
        checkTimer.cancel();
        if (startActivityTimer != null) {
            startActivityTimer.cancel();
        }
    }
}
