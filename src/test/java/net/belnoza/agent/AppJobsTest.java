/*
 * Checks the app's Android side under Robolectric. It covers the launch and boot paths that start
 * ActivityApp, ServiceApp and WatchDogService, the settings kept as a file plus a .bkp copy, and
 * the status notification. It also covers the watchdog killing and restarting a silent client, the
 * delayed reopening of the activity, the person broadcast, the file with the old PIN and key, and
 * the permission request. Android does not run started activities and services here; they are
 * queued on the shadow application, and each getNext call takes one off, so a null means nothing
 * more was started. Work posted to the main looper runs only when a test idles it.
 */
package net.belnoza.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 to 10 of the app, as Android joins its classes. ActivityApp is never destroyed here. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The notification wrappers are static; each test has a new application.
        for (Class<?> owner : new Class<?>[] {ServiceApp.class, WatchDogService.class}) {
            Field wrapper = owner.getDeclaredField("notificationWrapper");
            wrapper.setAccessible(true);
            // set(null, ...) only works on a static field, and a renamed field makes
            // getDeclaredField throw, which fails every test in setUp.
            wrapper.set(null, null);
        }
    }

    private void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceApp startServiceApp() {
        // Only onCreate runs, yet it already queues a start of WatchDogService, which the watchdog
        // test takes as its intent.
        return Robolectric.buildService(ServiceApp.class, new Intent(app, ServiceApp.class)).create().get();
    }

    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Gives the class name of the next queued service start, or null when the queue is empty.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string null, so an assert fails with a
        // readable message instead of a NullPointerException.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void launchStartsServiceThenWatchdogInForeground() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityApp.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, and the activity queues the start of ServiceApp
        // that is checked next.
        Robolectric.buildActivity(ActivityApp.class, launch).setup();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceApp.class.getName(), service.getComponent().getClassName());
        ServiceApp serviceApp = Robolectric.buildService(ServiceApp.class, service).create().get();
        // Creating ServiceApp queues WatchDogService and puts ServiceApp in the foreground under
        // id 1 with the text Starting..., on the channel Belnoza_CHANNEL_ID.
        assertEquals(WatchDogService.class.getName(), nextStartedService());
        assertEquals(1, shadowOf(serviceApp).getLastForegroundNotificationId());
        assertEquals("Starting...", text(shadowOf(serviceApp).getLastForegroundNotification()));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Belnoza_CHANNEL_ID"));

        WatchDogService watchDog = Robolectric.buildService(WatchDogService.class).create().get();
        // The watchdog, though only created, already shows its own foreground notification with
        // the text Running....
        assertEquals("Running...", text(shadowOf(watchDog).getLastForegroundNotification()));
    }

    @Test
    public void resumeAndPauseSaveShowActivityFlag() throws IOException {
        startServiceApp();
        ActivityController<ActivityApp> activity = Robolectric.buildActivity(ActivityApp.class).setup();
        // After resume and an idle, both files hold 1; after pause and an idle, both hold 0, so
        // the flag follows whether the activity is in front.
        idle();
        assertEquals("1", readFile("activitySettings.bin"));
        assertEquals("1", readFile("activitySettings.bin.bkp"));

        activity.pause();
        idle();
        assertEquals("0", readFile("activitySettings.bin"));
        assertEquals("0", readFile("activitySettings.bin.bkp"));
    }

    private void boot() {
        // The broadcast reaches the app's boot receiver only once the looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootFollowsAutostartAndShowActivity() {
        Settings settings = new Settings(app);
        settings.setAutostart(false);
        // There are three cases: autostart off starts nothing; autostart on with the show-activity
        // flag opens only ActivityApp; autostart on without it starts only ServiceApp.
        boot();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(nextStartedService());

        settings.setAutostart(true);
        settings.setShowActivity(true);
        boot();
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityApp.class.getName(), activity.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because starting an activity from a receiver's context,
        // which has no task of its own, requires it.
        assertTrue((activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(nextStartedService());

        settings.setShowActivity(false);
        boot();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(ServiceApp.class.getName(), nextStartedService());

        // Other actions, here screen on, start nothing.
        new AppRunner().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextStartedService());
    }

    @Test
    public void autostartIsSavedWithBackupAndReadBack() throws IOException {
        Settings settings = new Settings(app);
        // With no settings file yet, autostart reads true.
        assertTrue(settings.autostart());

        startServiceApp().setAutostart(false);
        assertEquals("0", readFile("autostartSettings.bin"));
        assertEquals("0", readFile("autostartSettings.bin.bkp"));
        assertFalse(settings.autostart());

        // Traced: setAutostart(false) writes 0 to both files. With the main file deleted, the .bkp
        // still gives 0, so autostart reads false; with both gone, the default true comes back.
        assertTrue(new File(app.getFilesDir(), "autostartSettings.bin").delete());
        assertFalse(settings.autostart());
        assertTrue(new File(app.getFilesDir(), "autostartSettings.bin.bkp").delete());
        assertTrue(settings.autostart());
    }

    @Test
    public void notifyReplacesOneUnclearableNotification() {
        ServiceApp service = startServiceApp();
        service.notify("Connected");
        service.notify("2 persons");

        ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
        // The second notify replaces the first under id 1 instead of adding one, so the manager
        // holds a single notification with the latest text.
        assertEquals(1, manager.size());
        Notification notification = manager.getNotification(1);
        assertEquals("2 persons", text(notification));
        // FLAG_NO_CLEAR keeps the user from clearing it, and tapping it opens ActivityApp.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(R.drawable.icon_gray, notification.getSmallIcon().getResId());
        assertEquals(ActivityApp.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void watchdogKillsAndRestartsOnlyASilentClient() throws Exception {
        ServiceApp service = startServiceApp();
        Intent watchDogIntent = shadowOf(app).getNextStartedService();
        ServiceController<WatchDogService> controller =
                Robolectric.buildService(WatchDogService.class, watchDogIntent).create().startCommand(0, 1);
        WatchDogService watchDog = controller.get();
        ActivityManager.RunningAppProcessInfo client =
                new ActivityManager.RunningAppProcessInfo("net.belnoza.agent:BelnozaClient", 4242, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(client));

        // Timeline on the looper clock: a ping comes 20 s in. A check 20 s after the ping keeps
        // the client; a check 31 s after it kills the client and starts ServiceApp again. So the
        // limit on silence lies between 20 and 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        service.sendPing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        watchDog.checkClientAliveStatus();
        assertFalse(ShadowProcess.wasKilled(4242));
        assertNull(nextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        watchDog.checkClientAliveStatus();
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(ServiceApp.class.getName(), nextStartedService());

        // After destroy the watchdog's Timer must be cancelled, because java.util.Timer.schedule
        // throws IllegalStateException on a cancelled timer, which the catch takes as the pass.
        controller.destroy();
        Field checkTimer = WatchDogService.class.getDeclaredField("checkTimer");
        checkTimer.setAccessible(true);
        try {
            ((Timer) checkTimer.get(watchDog)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the check timer still runs after destroy");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void restartActivityReopensItTwoSecondsLater() throws Exception {
        Robolectric.buildService(WatchDogService.class).create();
        ActivityApp activity = Robolectric.buildActivity(ActivityApp.class).setup().get();
        // restartActivity is private, so it is reached by reflection.
        Method restart = ActivityApp.class.getDeclaredMethod("restartActivity");
        restart.setAccessible(true);
        restart.invoke(activity);
        idle();
        // These are real sleeps, not looper time: nothing is started 1 s after the call, and
        // ActivityApp is started by 3 s, which brackets the two-second delay.
        Thread.sleep(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        Thread.sleep(2000);
        assertEquals(ActivityApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personBroadcastCarriesTheTextToPermittedAppsOnly() {
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("net.belnoza.agent.PERSONS"));
        startServiceApp().sendPersonBroadcast("7;12;2");
        idle();
        // The receiver registered here gets nothing, while the shadow still records the sent
        // intent with its action and the text under the extra persons.
        assertTrue(received.isEmpty());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("net.belnoza.agent.PERSONS", sent.getAction());
        assertEquals("7;12;2", sent.getStringExtra("persons"));
    }

    @Test
    public void oldPinAndKeyAreLinesSevenAndEleven() throws IOException {
        ServiceApp withoutFile = startServiceApp();
        // Without params_service.txt, both values are null.
        assertNull(withoutFile.getOldPIN());
        assertNull(withoutFile.getOldKey());

        Files.write(new File(app.getFilesDir(), "params_service.txt").toPath(),
                "a\nb\nc\nd\ne\nf\n4711\nh\ni\nj\nkey-11\nl\n".getBytes());
        ServiceApp service = startServiceApp();
        assertEquals("4711", service.getOldPIN());
        assertEquals("key-11", service.getOldKey());
    }

    @Test
    public void onlyPermissionsNotGrantedAreRequested() {
        shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        ActivityApp activity = Robolectric.buildActivity(ActivityApp.class).setup().get();
        activity.requestNoGrantedPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the two permissions not granted are asked for, with request code 0, in the order
        // WRITE_EXTERNAL_STORAGE then CAMERA; once all five are granted, no request is made.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                request.requestedPermissions);

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        ActivityApp granted = Robolectric.buildActivity(ActivityApp.class).setup().get();
        granted.requestNoGrantedPermissions();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
