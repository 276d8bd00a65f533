/*
 * Plays Android's part for a manual run. The package manager's launch intent names the activity
 * class, which is loaded by name and taken through setup. The loop then builds each service the
 * app has queued, in order, until none is left. Nothing is asserted; the output on standard out is
 * the result.
 */
package net.belnoza.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host here, as Android would: launches the launcher activity,
 * creates and starts each service the app asks to start, and prints the app's log and each
 * service's status notification. Run it as README says; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Sends android.util.Log lines to standard out as well as to Robolectric's own log.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();

        Intent started;
        // A service created in the loop may queue further starts, as ServiceApp does for
        // WatchDogService, so the loop runs until the queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Starting service " + started.getComponent().getClassName());
            Service service = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null) {
                System.out.println("Notification " + shadowOf(service).getLastForegroundNotificationId() + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Runs whatever the activity and services posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
