/*
 * Hosts the Qt user interface and starts ServiceApp each time it is created. On resume and pause
 * it broadcasts show and hide actions, so other components can follow whether the screen is
 * visible. Destroying the activity ends the whole process. A public helper asks the user only for
 * those listed permissions not yet granted.
 */
package net.belnoza.agent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.qtproject.qt5.android.bindings.QtActivity;

/** This is an application
 * It starts the belnoza client service on creation
 */
public class ActivityApp extends QtActivity
{
    private final static String TAG = "BelnozaQTActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "Starting service!");

        // The service is started before super.onCreate runs the Qt setup.
        Intent belnozaClient = new Intent(this, ServiceApp.class);
        startService(belnozaClient);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // The broadcast goes out before super.onResume, so listeners hear of it before the
        // activity finishes resuming.
        setShowActivity(true);
        Log.d(TAG, "show activity");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        setShowActivity(false);
        Log.d(TAG, "hide activity");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy activity");
        // Ends the whole process rather than just this activity; super.onDestroy is not called.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void restartActivity()
    {
        Log.d(TAG, "RestartActivity");
        // Sends a broadcast only; this activity does not restart itself directly.
        Intent intent = new Intent(Constants.START_ACTIVITY_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Maps true to SHOW_ACTIVITY_ACTION and false to HIDE_ACTIVITY_ACTION, then broadcasts the
     * chosen action.
     */
    private void setShowActivity(boolean is_show)
    {
        Log.d(TAG, "Send show activiti " + is_show);
        Intent intent;
        if(is_show) {
            intent = new Intent(Constants.SHOW_ACTIVITY_ACTION);
        } else {
            intent = new Intent(Constants.HIDE_ACTIVITY_ACTION);
        }
        sendBroadcast(intent);
    }

    /**
     * Checks each of the five permissions and collects the ones not granted. It then asks for them
     * in one request with request code 0. If all are granted, nothing is requested. It returns
     * true in every case. For example, if only CAMERA is missing, a one-element array is
     * requested.
     */
    public boolean requestNoGrantedPermissions()
    {
        Log.d(TAG, "requestNoGrantedPermissions");
        String permissions[];
        String need_permissions[] = {"android.permission.RECEIVE_BOOT_COMPLETED",
                                     "android.permission.INTERNET",
                                     "android.permission.WRITE_EXTERNAL_STORAGE",
                                     "android.permission.ACCESS_NETWORK_STATE",
                                     "android.permission.CAMERA"};
        ArrayList<String> request_permissions = new ArrayList<String>();
        for( int i=0; i<need_permissions.length; ++i)
        {
            if(getApplicationContext().checkCallingOrSelfPermission(need_permissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, need_permissions[i] + " not granted");
                request_permissions.add(need_permissions[i]);
            } else {
                Log.d(TAG, need_permissions[i] + " granted");
            }
        }
        // An empty list skips the request entirely.
        if(request_permissions.size() > 0) {
            permissions = new String[request_permissions.size()];
            request_permissions.toArray(permissions);
            requestPermissions(permissions, 0);
        }
        return true;
    }
}
