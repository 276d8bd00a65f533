/*
 * Runs a Qt-hosted foreground service that loads an external dex library at runtime and drives its
 * analytics object only through reflection, giving the Qt side plain boolean, int-array and list
 * methods. The call order is: AnalyticsLoadLibrary resolves classes, methods and fields;
 * AnalyticsCreate builds the analytics instance and a default config held in params;
 * AnalyticsParams and AnalyticsDeviceParams fill that config; AnalyticsStart hands it over;
 * AnalyticsStop, AnalyticsDelete and AnalyticsUnloadLibrary undo these steps. On creation the
 * service reads a saved PIN and key, starts the watchdog service, posts its notification and
 * records show/hide broadcasts in Settings. getAvailableCamerasMutex keeps camera enumeration in
 * AnalyticsStart and AnalyticsGetAvailabeCameras from running at the same time.
 */
package net.belnoza.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.qtproject.qt5.android.bindings.QtService;

public class ServiceApp extends QtService {

    private static final String TAG = "BelnozaQTClient";

    /**
     * Static, so one wrapper is shared by every instance of the service. It is created lazily by
     * whichever of notify or onCreate runs first, and the two pass different name strings, so the
     * name it keeps depends on that order.
     */
    static private NotificationWrapper notificationWrapper = null;
    /**
     * Assigned in onCreate. setAutostart and ShowActivityReceiver dereference it, so both depend
     * on onCreate having run first.
     */
    Settings settings = null;

    private ShowActivityReceiver showActivityReceiver = null;

    /**
     * Creates the shared wrapper on first use, so this works even before onCreate has built it.
     */
    public void notify(String text){
        if ( notificationWrapper == null ){
            notificationWrapper = new NotificationWrapper(this, "BelnozaService", "Belnoza_CHANNEL_ID");
        }
        notificationWrapper.notify(this, text);
    }

    public void setAutostart(boolean isOn){
        Log.d(TAG, "Set autostart " + isOn);
        settings.setAutostart(isOn);
    }

    /**
     * The broadcast carries no extras and names no required permission, so any receiver registered
     * for PING_ACTION gets it.
     */
    public void sendPing(){
        Log.d(TAG, "Send ping to watchdog");
        Intent pingIntent = new Intent(Constants.PING_ACTION);
        sendBroadcast(pingIntent);
    }

    /**
     * The persons string travels under the bundle key "persons". Only receivers holding the named
     * permission are delivered the broadcast.
     */
    public void sendPersonBroadcast(String persons){
        Log.d(TAG, "Send broadcast with data " + persons);
        Intent personsIntent = new Intent(Constants.PERSONS_INTENT);
        Bundle personsBundle = new Bundle();
        personsBundle.putString("persons", persons);
        personsIntent.putExtras(personsBundle);
        sendBroadcast(personsIntent, "net.belnoza.agent.permission.PERSONS");
        Log.d(TAG, "Send person broadcast");
    }

    /**
     * Filled from params_service.txt in onCreate; only its PIN and KEY are copied out.
     */
    private StateOfService oldSettings = null;

    /**
     * Returns null when onCreate could not read the config file, because oldPIN is only assigned
     * on a successful readConfig.
     */
    public String getOldPIN(){
        return oldPIN;
    }

    public String getOldKey(){
        return oldKey;
    }

    private String oldPIN = null;
    private String oldKey = null;

    @Override
    public void onCreate(){
        super.onCreate();

        oldSettings = new StateOfService();
        // When readConfig returns false, oldPIN and oldKey keep their null initial values.
        if ( oldSettings.readConfig( this.getFilesDir().getAbsolutePath() + "/params_service.txt" ) ){
            oldPIN = oldSettings.PIN;
            oldKey = oldSettings.KEY;
        }


        if ( notificationWrapper == null ){
            notificationWrapper = new NotificationWrapper(this, "Belnoza Service", "Belnoza_CHANNEL_ID");
        }

        // run watchdog
        Intent watchDog = new Intent(this, WatchDogService.class);
        // From Android O on, a service started in the background must use startForegroundService,
        // and the started service must then call startForeground itself within the platform's time
        // limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(watchDog);
        } else {
            startService(watchDog);
        }

        // register broadcast receiver for activity communication
        settings = new Settings(getApplicationContext());
        IntentFilter filterShowActivity = new IntentFilter();
        filterShowActivity.addAction(Constants.SHOW_ACTIVITY_ACTION);
        filterShowActivity.addAction(Constants.HIDE_ACTIVITY_ACTION);

        showActivityReceiver = new ShowActivityReceiver();
        // This registration in onCreate is paired with unregisterReceiver in onDestroy. settings
        // is assigned just above it so the receiver never sees a null Settings.
        this.registerReceiver(showActivityReceiver, filterShowActivity);
        
        // run notification
        startForeground(1, notificationWrapper.buildNotification(this, "Starting..."));
    }
    
    /**
     * These lifecycle overrides only delegate to QtService and add no behaviour of their own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. Unregistering a receiver that was never
        // registered throws, so this relies on onCreate having completed.
        unregisterReceiver(showActivityReceiver);
    }



    /**
     * Kept in a field so the loaded classes stay reachable for as long as their handles are in
     * use; AnalyticsUnloadLibrary clears it.
     */
    private DexClassLoader classLoader;

    /**
     * Class handles set by AnalyticsLoadLibrary and null before that; AnalyticsLibraryIsLoaded
     * tests Class_Analytics alone.
     */
    private Class<?> Class_Analytics;
    private Class<?> Class_CameraInfo;
    private Class<?> Class_CameraSize;
    private Class<?> Class_AnalyticsConfig;
    private Class<?> Class_PersonInfo, Class_PersonInfo_Age;

    private Method Analytics_GetAvailableCameras ;
    private Method Analytics_Start ;
    private Method Analytics_IsStarting;
    private Method Analytics_Close;
    private Method Analytics_Stop;
    private Method Analytics_IsStarted;
    private Method Analytics_IsCameraOpened;
    private Method Analytics_GetPersons;
    private Method Analytics_GetImage;
    private Method Analytics_GetPreview;
        
    private Method Analytics_StartMedia;
    private Method Analytics_StopMedia;

    private Method AnalyticsConfig_Defaults;

    /**
     * Field handles read by AnalyticsGetPersons when it flattens each person into ints.
     */
    private Field PersonInfo_id;
    private Field PersonInfo_age;
    private Field PersonInfo_gender;
    private Field PersonInfo_duration;
    private Field PersonInfo_emotion;
    private Field PersonInfo_attentive;
    private Field PersonInfo_faceSize;
    private Field PersonInfo_facePosX;
    private Field PersonInfo_facePosY;
    /**
     * ordinal methods looked up on the enum types of the age, gender and emotion fields. They turn
     * enum values into their position numbers.
     */
    private Method Age_ordinal;
    private Method Gender_ordinal;
    private Method Emotion_ordinal;

    private Field CameraInfo_type;
    private Method CameraType_ordinal;

    /**
     * Config field handles written into params by AnalyticsDeviceParams and AnalyticsParams.
     */
    private Field AnalyticsConfig_use_client;
    private Field AnalyticsConfig_server_host;
    private Field AnalyticsConfig_server_port;
    private Field AnalyticsConfig_reconnect_interval;
    private Field AnalyticsConfig_device_id;
    private Field AnalyticsConfig_device_key;
    private Field AnalyticsConfig_camera_id;
    private Field AnalyticsConfig_camera_height;
    private Field AnalyticsConfig_camera_width;
    private Field AnalyticsConfig_camera_orientation;
    private Field AnalyticsConfig_allow_send_extra;
    private Field AnalyticsConfig_min_face_size;
    private Field AnalyticsConfig_max_face_size;
    private Field AnalyticsConfig_video_worker_config;

    /**
     * Analytics instance built by AnalyticsCreate. Most wrappers below check it for null; those
     * that don't let invoke throw and catch the exception.
     */
    private Object analytics = null;
    /**
     * Needs AnalyticsLoadLibrary to have succeeded; otherwise Class_Analytics is null, the
     * exception is caught and false is returned. Note that the constructor takes the paths in the
     * order work dir, face data, library, not in this method's parameter order.
     */
    public  boolean AnalyticsCreate(String pathLib, String pathWorkDir, String pathFaceData){
        boolean res = true;

        Log.d(TAG, "AnalyticsCreate");

        try {
            analytics = Class_Analytics.getConstructor(Context.class, String.class, String.class, String.class)
                        .newInstance(this, pathWorkDir, pathFaceData, pathLib);

            params = Class_AnalyticsConfig.newInstance();
            // defaults is invoked on the fresh instance, and its return value replaces params.
            // params therefore holds whatever defaults returns.
            params = AnalyticsConfig_Defaults.invoke(params);

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    /**
     * Close failures are logged and swallowed. Both references are cleared either way, so a later
     * AnalyticsCreate starts from nothing.
     */
    public void AnalyticsDelete(){
        Log.d(TAG, "AnalyticsDelete");

        try {
            if ( analytics != null ) {
                Analytics_Close.invoke(analytics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        analytics = null;
        params = null;

    }

    public boolean AnalyticsIsCreated(){
        return (analytics != null);
    }

    private Object params = null;

    /**
     * params must already exist from AnalyticsCreate; otherwise the reflective set throws and is
     * only logged. device_id is narrowed to int, so 4294967297 becomes 1.
     */
    public void AnalyticsDeviceParams(long device_id, String device_key){
        Log.d(TAG, "AnalyticsDeviceParams");
        try {
            AnalyticsConfig_device_id.setInt(params,    (int)device_id);
            AnalyticsConfig_device_key.set(params,    device_key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies defaults before setting fields. Calling AnalyticsDeviceParams after this method
     * guarantees its device values are not affected by that reset.
     */
    public  void AnalyticsParams(boolean use_client, String server_host, int server_port, int reconnect_interval,
                int     camera_id, int camera_height, int camera_width, int camera_orientation,
                boolean allow_send_extra,
                float min_face_size, float max_face_size,
                String  video_worker_config){
        Log.d(TAG, "AnalyticsParams");

        // Stored before the try block, so these fields update even if every reflective call below
        // fails.
        camHeight = camera_height;
        camWidth = camera_width;

        try {
            params = AnalyticsConfig_Defaults.invoke(params);

            AnalyticsConfig_use_client.setBoolean(params,            use_client);
            AnalyticsConfig_server_host.set(params,             server_host);
            AnalyticsConfig_server_port.setInt(params,          server_port);
            AnalyticsConfig_reconnect_interval.setInt(params,   reconnect_interval);

            AnalyticsConfig_camera_id.setInt(params,            camera_id);
            AnalyticsConfig_camera_height.setInt(params,        camera_height);
            AnalyticsConfig_camera_width.setInt(params,         camera_width);
            AnalyticsConfig_camera_orientation.setInt(params,   camera_orientation);

            AnalyticsConfig_allow_send_extra.setBoolean(params,  allow_send_extra);
        
            AnalyticsConfig_min_face_size.setFloat(params, min_face_size);
            AnalyticsConfig_max_face_size.setFloat(params, max_face_size);

            AnalyticsConfig_video_worker_config.set(params, video_worker_config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if analytics was never created or if any reflective call throws. It returns
     * true only when Start returned without an exception.
     */
    public boolean AnalyticsStart(){
        Log.d(TAG, "AnalyticsStart");
        boolean res = false;

        if ( analytics == null ){
            Log.e(TAG, "Analytics was not created");
            return res;
        }

        try {
            // The lock is taken inside try so that the finally block always releases it, including
            // when the camera query throws.
            getAvailableCamerasMutex.lock();

            // query the camera list before starting
            Analytics_GetAvailableCameras.invoke(analytics);

            // Passes params exactly as AnalyticsCreate and the param setters left it.
            Analytics_Start.invoke(analytics, params);
            res = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed start analytics");
            e.printStackTrace();

        }finally {
            getAvailableCamerasMutex.unlock();
        }

        return res;
    }

    /**
     * A false result can mean "not starting", "not created" or "call failed"; the caller cannot
     * tell these apart.
     */
    public boolean IsAnalyticsStarting(){
        Log.d(TAG, "IsAnalyticsStarting");
        boolean res = false;

        if ( analytics == null ){
            Log.e(TAG, "Analytics was not created");
            return res;
        }

        try {
            res = (boolean)Analytics_IsStarting.invoke(analytics);
        } catch (Exception e) {
            Log.e(TAG, "Failed call Analytics_IsStarting");
            e.printStackTrace();
        }
        return res;
    }

    public boolean IsAnalyticsStarted(){
        Log.d(TAG, "IsAnalyticsStarted");
        boolean res = false;

        if ( analytics == null ){
            Log.e(TAG, "Analytics was not created");
            return res;
        }
        try {
            res = (boolean)Analytics_IsStarted.invoke(analytics);
        } catch (Exception e) {
            Log.e(TAG, "Failed call Analytics_IsStarted");
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Always returns true, whether or not analytics exists or Stop threw.
     */
    public boolean  AnalyticsStop(){
        Log.d(TAG, "AnalyticsStop");
        if ( analytics != null ){
            try {
                Analytics_Stop.invoke(analytics);
            } catch (Exception e) {
                Log.e(TAG, "Could not stop analytics");
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * There is no null check here. With no analytics, invoke throws, the exception is caught and
     * false is returned.
     */
    public boolean AnalyticsGetPreview(long buffer, int width, int height){
        boolean res = false;
        try {
            res = (boolean)Analytics_GetPreview.invoke(analytics, buffer, height, width);
        } catch (Exception e) {
            Log.e(TAG, "Get Failed getPreview");
            e.printStackTrace();
        }
        return res;
    }

    private int camHeight = 0;
    private int camWidth = 0;

    /**
     * Resolves every reflective handle this class uses. Any missing class, method or field throws,
     * which skips the remaining lookups and returns false. pathLibSo, pathWorkDir and pathFaceData
     * are only logged here.
     */
    public boolean AnalyticsLoadLibrary(String pathLibDex, String pathLibSo, String pathTmp, String pathWorkDir, String pathFaceData){
        boolean res = true;
        Log.d(TAG, "AnalyticsLoadLibrary:");
        Log.d(TAG, "  pathLibDex: " + pathLibDex);
        Log.d(TAG, "  pathLibSo: " + pathLibSo);
        Log.d(TAG, "  pathTmp: " + pathTmp);
        Log.d(TAG, "  pathWorkDir: " + pathWorkDir);
        Log.d(TAG, "  pathFaceData: " + pathFaceData);

        try {
            // pathTmp is the optimized-dex directory and no native library path is given. The
            // parent is this class's loader, so shared types such as Context resolve to the same
            // classes on both sides.
            classLoader = new DexClassLoader( pathLibDex, pathTmp, null, getClass().getClassLoader() );

            Log.d(TAG, "Classes");

            Class_Analytics = classLoader.loadClass("com.tdv.analytics.Analytics");
            Class_CameraInfo = classLoader.loadClass("com.tdv.analytics.CameraInfo");
            Class_CameraSize = classLoader.loadClass("com.tdv.analytics.CameraSize");
            Class_AnalyticsConfig = classLoader.loadClass("com.tdv.analytics.AnalyticsConfig");
            Class_PersonInfo = classLoader.loadClass("com.tdv.analytics.PersonInfo");

            Log.d(TAG, "Methods");

            // getMethod finds only public methods, including inherited ones, and each parameter
            // list must match the library's signature exactly.
            Analytics_GetAvailableCameras = Class_Analytics.getMethod("GetAvailableCameras");
            Analytics_Start = Class_Analytics.getMethod("Start", Class_AnalyticsConfig);
            Analytics_IsStarting = Class_Analytics.getMethod("isStartInProgress");
            Analytics_Close = Class_Analytics.getMethod("Close");
            Analytics_Stop = Class_Analytics.getMethod("Stop");
            Analytics_IsStarted = Class_Analytics.getMethod("isStarted");
            Analytics_IsCameraOpened = Class_Analytics.getMethod("isCameraOpened");
            Analytics_GetPersons =  Class_Analytics.getMethod("GetPersons");
            Analytics_GetImage =  Class_Analytics.getMethod("GetImage", int.class, int.class, boolean.class);
            Analytics_GetPreview = Class_Analytics.getMethod("GetPreview", long.class, int.class, int.class);
            
            Analytics_StartMedia = Class_Analytics.getMethod("StartMedia", String.class, int.class);
            Analytics_StopMedia = Class_Analytics.getMethod("StopMedia", String.class);

            AnalyticsConfig_Defaults = Class_AnalyticsConfig.getMethod("defaults");

            Log.d(TAG, "Fields");

            // getDeclaredField finds fields declared directly on the class, whatever their access.
            // Reading them later still needs them to be accessible.
            PersonInfo_id = Class_PersonInfo.getDeclaredField("id");
            PersonInfo_age = Class_PersonInfo.getDeclaredField("age");
            PersonInfo_gender = Class_PersonInfo.getDeclaredField("gender");
            PersonInfo_duration = Class_PersonInfo.getDeclaredField("duration");
            PersonInfo_emotion = Class_PersonInfo.getDeclaredField("emotion");
            PersonInfo_attentive = Class_PersonInfo.getDeclaredField("attentive");
            PersonInfo_faceSize = Class_PersonInfo.getDeclaredField("faceSize");
            PersonInfo_facePosX = Class_PersonInfo.getDeclaredField("facePosX");
            PersonInfo_facePosY = Class_PersonInfo.getDeclaredField("facePosY");

            // The declared type of each field must provide ordinal, as every enum does.
            Age_ordinal = PersonInfo_age.getType().getMethod("ordinal");
            Gender_ordinal = PersonInfo_gender.getType().getMethod("ordinal");
            Emotion_ordinal = PersonInfo_emotion.getType().getMethod("ordinal");

            CameraInfo_type = Class_CameraInfo.getDeclaredField("type");
            CameraType_ordinal = CameraInfo_type.getType().getMethod("ordinal");

            AnalyticsConfig_use_client = Class_AnalyticsConfig.getDeclaredField("use_client");
            AnalyticsConfig_server_host = Class_AnalyticsConfig.getDeclaredField("server_host");
            AnalyticsConfig_server_port = Class_AnalyticsConfig.getDeclaredField("server_port");
            AnalyticsConfig_reconnect_interval = Class_AnalyticsConfig.getDeclaredField("reconnect_interval");
            AnalyticsConfig_device_id = Class_AnalyticsConfig.getDeclaredField("device_id");
            AnalyticsConfig_device_key = Class_AnalyticsConfig.getDeclaredField("device_key");
            AnalyticsConfig_camera_id = Class_AnalyticsConfig.getDeclaredField("camera_id");
            AnalyticsConfig_camera_height = Class_AnalyticsConfig.getDeclaredField("camera_height");
            AnalyticsConfig_camera_width = Class_AnalyticsConfig.getDeclaredField("camera_width");
            AnalyticsConfig_camera_orientation = Class_AnalyticsConfig.getDeclaredField("camera_orientation");
            AnalyticsConfig_allow_send_extra = Class_AnalyticsConfig.getDeclaredField("allow_send_extra");
            AnalyticsConfig_min_face_size = Class_AnalyticsConfig.getDeclaredField("min_face_size");
            AnalyticsConfig_max_face_size = Class_AnalyticsConfig.getDeclaredField("max_face_size");
             AnalyticsConfig_video_worker_config = Class_AnalyticsConfig.getDeclaredField("video_worker_config");

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    /**
     * Calls AnalyticsDelete first, so Close runs while its method handle is still valid. Dropping
     * the references afterwards lets the loader become collectable, and System.gc is only a
     * request.
     */
    public void AnalyticsUnloadLibrary(){
        Log.d(TAG, "AnalyticsUnloadLibrary");

        AnalyticsDelete();
        classLoader = null;

        Class_Analytics = null;
        Class_CameraInfo = null;
        Class_CameraSize = null;
        Class_AnalyticsConfig = null;
        Class_PersonInfo = null;

        Analytics_GetAvailableCameras = null;
        Analytics_Start = null;
        Analytics_IsStarting = null;
        Analytics_Close = null;
        Analytics_Stop = null;
        Analytics_IsStarted = null;
        Analytics_IsCameraOpened = null;
        Analytics_GetPersons =  null;
        Analytics_GetImage =  null;
        Analytics_GetPreview = null;
        
        Analytics_StartMedia = null;
        Analytics_StopMedia = null;

        AnalyticsConfig_Defaults = null;

        PersonInfo_id = null;
        PersonInfo_age = null;
        PersonInfo_gender = null;
        PersonInfo_duration = null;

        AnalyticsConfig_use_client = null;
        AnalyticsConfig_server_host = null;
        AnalyticsConfig_server_port = null;
        AnalyticsConfig_reconnect_interval = null;
        AnalyticsConfig_device_id = null;
        AnalyticsConfig_device_key = null;
        AnalyticsConfig_camera_id = null;
        AnalyticsConfig_camera_height = null;
        AnalyticsConfig_camera_width = null;
        AnalyticsConfig_camera_orientation = null;
        AnalyticsConfig_allow_send_extra = null;

        System.gc();
    }

    /**
     * Only Class_Analytics is checked, so this reports true as soon as that class has been loaded.
     */
    public boolean AnalyticsLibraryIsLoaded(){
        boolean res = ( Class_Analytics != null );
        Log.d(TAG, "AnalyticsLibraryIsLoaded: " + res);
        return res;
    }

    /**
     * Returns false on any failure, including when analytics was never created.
     */
    public boolean AnalyticsGetCameraOpened(){
        Log.d(TAG, "AnalyticsGetCameraOpened");
        boolean res = false;
        try {
            res = (boolean)Analytics_IsCameraOpened.invoke(analytics);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "    opened: " + res);
        return res;
    }

    /**
     * Returns false if StartMedia threw or analytics is missing; id and duration are passed
     * through unchanged.
     */
    public boolean AnalyticsStartMedia(String id, int duration)
    {
        boolean res = true;
        Log.d(TAG, "AnalyticsStartMedia");
        try{
            Analytics_StartMedia.invoke(analytics, id, duration);
        } catch (Exception e){
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    
    public boolean AnalyticsStopMedia(String id)
    {
        boolean res = true;
        Log.d(TAG, "AnalyticsStopMedia");
        try{
            Analytics_StopMedia.invoke(analytics, id);
        } catch (Exception e){
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Packs each person into 9 ints, so two persons give 18 ints and the second person starts at
     * index 9. Returns null if GetPersons returned null or threw before allocation; an empty
     * person array gives a zero-length result.
     */
    public int[] AnalyticsGetPersons(){
        Log.d(TAG, "AnalyticsGetPersons");
        int res[] = null;

        try {
            Object persons[] = (Object[])Analytics_GetPersons.invoke(analytics);
            if (persons != null) {
                res = new int[persons.length * 9];
                for(int i=0; i < persons.length; i++) {

                    res[i * 9 + 0] = PersonInfo_id.getInt(persons[i]);
                    res[i * 9 + 1] = PersonInfo_duration.getInt(persons[i]);
                    // Age and gender ordinals are shifted down by one, following the existing
                    // comment, so the first used constant maps to 0.
                    res[i * 9 + 2] = ((int)Age_ordinal.invoke(PersonInfo_age.get(persons[i]))) - 1; // Age.start with 1 that not used.
                    res[i * 9 + 3] = ((int)Gender_ordinal.invoke(PersonInfo_gender.get(persons[i]))) - 1; // Gender.start with 1 that not used.
                    // Emotion is not shifted, so its ordinal 0 is a real value.
                    res[i * 9 + 4] = (int)Emotion_ordinal.invoke(PersonInfo_emotion.get(persons[i]));
                    if ( PersonInfo_attentive.getBoolean(persons[i]) ){
                        res[i * 9 + 5] = 1;
                    } else {
                        res[i * 9 + 5] = 0;
                    }
                    // The float's raw bits are stored so a reader can recover it with
                    // Float.intBitsToFloat; for example, 1.0f is stored as 0x3F800000.
                    res[i * 9 + 6] = Float.floatToIntBits( PersonInfo_faceSize.getFloat(persons[i]) );
                    res[i * 9 + 7] = Float.floatToIntBits( PersonInfo_facePosX.getFloat(persons[i]) );
                    res[i * 9 + 8] = Float.floatToIntBits( PersonInfo_facePosY.getFloat(persons[i]) );
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fair lock, granted in arrival order. It is shared with AnalyticsStart so camera enumeration
     * never overlaps with a start.
     */
    private final Lock getAvailableCamerasMutex = new ReentrantLock(true);
    /**
     * Returns null if enumeration fails, including before the library is loaded or created. Each
     * element can be passed to AnalyticsIsJavaCamera.
     */
    public List<Object> AnalyticsGetAvailabeCameras(){
        List<Object> res = null;
        try {
            // The unchecked cast trusts GetAvailableCameras to return a List. The finally block
            // still unlocks when the catch block returns null.
            getAvailableCamerasMutex.lock();
            res = (List<Object>)Analytics_GetAvailableCameras.invoke(analytics);
        } catch (Exception e) {
            Log.e(TAG, "Can not get camera list. Seems that analytics is not loaded yet");
            e.printStackTrace();
            return null;
        }finally {
            getAvailableCamerasMutex.unlock();
        }
        return res;
    }

    /**
     * Maps CameraInfo type ordinal 0 to true and any other ordinal to false. If the lookup throws,
     * the initial value true is returned.
     */
    public boolean AnalyticsIsJavaCamera(Object cam){
        boolean r = true;
        try {
         if ( (int)CameraType_ordinal.invoke(CameraInfo_type.get(cam)) == 0 ){
            r = true;
         } else {
            r = false;
         }
        } catch (Exception e) {
            Log.e(TAG, "Can not get camera type.  Seems that analytics is not loaded yet");
        }
        return r;
    }


    /**
     * Maps the two actions onto the persisted show-activity flag. Other actions are ignored, and a
     * null action would throw on equals.
     */
    private class ShowActivityReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(Constants.SHOW_ACTIVITY_ACTION) ){
                settings.setShowActivity(true);
            } else if ( intent.getAction().equals(Constants.HIDE_ACTIVITY_ACTION) ){
                settings.setShowActivity(false);
            }
        }
    }
}
