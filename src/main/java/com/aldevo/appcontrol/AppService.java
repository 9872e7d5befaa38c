/*
 * Runs as a foreground service that holds a partial wake lock and sends command bytes through
 * BleHelper in two ways: a timed loop that sends the "auto_code" command every interval seconds,
 * and accelerometer shake detection that sends "shake_code". Settings come from the default
 * SharedPreferences at creation and from intent actions handled in onStartCommand. Those actions
 * start, pause, resume or stop the loop and register or drop the sensor listener. All timing runs
 * on one Handler, so clearing its callbacks cancels the loop, pending stop-sends and the shake
 * timeout together. A receiver sets BleHelper up or releases it as Bluetooth turns on or off.
 */
package com.aldevo.appcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.VibrateHelper;
import com.aldevo.autouniquesecurityalarm.R;

public class AppService extends Service {
    private static final String TAG = AppService.class.getSimpleName();
    private BleHelper bleHelper;
    private SensorManager sensorManager;
    private SharedPreferences mSetting;
    private MediaPlayer mediaPlayer;
    /**
     * Acquired in onCreate without a timeout and released in onDestroy, so the CPU keeps running
     * the handler loop while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set when a pause request arrives while the loop is running, so the matching resume request
     * knows whether to restart it.
     */
    private boolean autoTaskRun;
    private int lockCount = 0;
    private int unLockCount = 0;

    private Handler handler = new Handler();
    private static final int SPEED_SHRESHOLD = 30;
    /**
     * Minimum gap in milliseconds between processed accelerometer events; onSensorChanged drops
     * events that arrive closer together.
     */
    private static final int INTERVAL_TIME = 100;
    /**
     * True from the moment a shake triggers a send until countTimeoutTask clears it, which blocks
     * a repeat trigger in that window.
     */
    private boolean shaking;
    private int shakeCount;
    private int shakeLevel;
    private int shakeSpeed;
    /**
     * Keeps the accelerometer listener from being registered twice, or unregistered when it is not
     * registered.
     */
    private boolean shakeListening;
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private long lastUpdateTime;
    private static final short OPEN_LOCK_TIME = 2500;
    /**
     * Seconds between automatic sends, read from "send_cmd_interval"; multiplied by 1000 when
     * posted to the handler.
     */
    private int interval;

    private static final int MAX_RSSI_FAR = 92;
    private static final int MIN_RSSI_FAR = 90;

    private static final int MAX_RSSI_MID = 88;
    private static final int MIN_RSSI_MID = 86;

    private static final int MAX_RSSI_NEAR = 85;
    private static final int MIN_RSSI_NEAR = 83;

    /**
     * Filled by getRssiRangeFromIndex from the distance index: 0 gives 92/90, 1 gives 88/86, 2
     * gives 85/83.
     */
    private int maxRssi;
    private int minRssi;

    private static final int SHAKE_LEVEL_MIN = 20;
    private static final int SHAKE_LEVEL_MID = 25;
    private static final int SHAKE_LEVEL_MAX = 30;
    private static final int SHAKE_SPEED_MIN = 10;
    private static final int SHAKE_SPEED_MID = 15;
    private static final int SHAKE_SPEED_MAX = 20;
    public static final String ACTION_AUTO_LOCK = "action_auto_lock";
    public static final String ACTION_PAUSE_DOWN_AUTO_LOCK = "pause_down_auto_lock";
    public static final String ACTION_PAUSE_UP_AUTO_LOCK = "pause_up_auto_lock";
    /**
     * True while autoUnlockTask is scheduled on the handler; startDetectorTask checks it, so a
     * second start does not post the loop again.
     */
    private boolean taskRun;
    public static final String ACTION_SHAKE_LOCK = "action_shake_lock";
    public static final String ACTION_START_SEND = "action_start_send";
    public static final String ACTION_STOP_SEND = "action_stop_send";
    public static final String ACTION_OPT_FROM_USER = "opt_from_user";

    @Override
    public void onCreate() {
        super.onCreate();
        bleHelper = BleHelper.getInstance(this);
        LogUtil.log(TAG+" onCreate ble open:"+bleHelper.isBluetoothOpen());
        // Advertising is set up here only if Bluetooth is already on; otherwise mReceiver sets it
        // up when the adapter reports STATE_ON.
        if (bleHelper.isBluetoothOpen()) {
            bleHelper.initBleAdvertise();
        }
        bleHelper.registListener(callback);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSetting = PreferenceManager.getDefaultSharedPreferences(this);
        mediaPlayer = new MediaPlayer();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        wakeLock.acquire();
        boolean autoLock = mSetting.getBoolean("auto_unlock",false);
        boolean shakeLock = mSetting.getBoolean("shake_lock",false);
        // The sensor is registered when either mode is enabled, but only the auto mode starts the
        // timed loop.
        if(autoLock || shakeLock){
            registSensorIfNeed();
            if(autoLock){
                interval = mSetting.getInt("send_cmd_interval",Constant.DEF_SEND_CMD_INTERVAL);
                startDetectorTask();
            }
        } else {
            unregistSensorIfNeed();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);

        startForegroundService();
        // The stored indices select the RSSI window and the shake threshold through the two lookup
        // methods below.
        int index = mSetting.getInt("auto_index",Constant.DEF_AUTO_DISTANCE_INDEX);
        getRssiRangeFromIndex(index);
        index = mSetting.getInt("shake_level_index",Constant.DEF_SHAKE_LEVEL_INDEX);
        getShakeLevelFromIndex(index);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because of START_STICKY the system may restart the service and call this with a null
        // intent; that case does nothing.
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_AUTO_LOCK.equals(action)){
                boolean autoLock = intent.getBooleanExtra("auto_unlock",false);
                // The interval is reread on every request, so a changed setting applies to the
                // next post.
                interval = mSetting.getInt("send_cmd_interval",Constant.DEF_SEND_CMD_INTERVAL);
                LogUtil.log(TAG+" onStartCommand autoLock:"+autoLock+",taskRun:"+taskRun+",interval:"+interval);
                if(autoLock){
                    registSensorIfNeed();
                    startDetectorTask();
                }else{
                    bleHelper.stopSend();
                    // When auto mode is turned off, the sensor stays registered only if the intent
                    // also carries "shake_lock" set to true.
                    boolean shakeLock = intent.getBooleanExtra("shake_lock",false);
                    if(!shakeLock){
                        unregistSensorIfNeed();
                    }
                    stopDetectorTask();
                }
            }else if(ACTION_PAUSE_DOWN_AUTO_LOCK.equals(action)){
                // Pausing clears every pending handler callback, including a shake timeout or a
                // queued stop-send, without calling stopSend. It also records whether the loop was
                // running.
                if(taskRun){
                    autoTaskRun = true;
                    taskRun = false;
                    handler.removeCallbacksAndMessages(null);
                }else{
                    autoTaskRun = false;
                }
            }else if(ACTION_PAUSE_UP_AUTO_LOCK.equals(action)){
                // The loop resumes only if it was running when paused; startDetectorTask waits a
                // full interval before the first send.
                if(autoTaskRun){
                    startDetectorTask();
                }
            }else if(ACTION_SHAKE_LOCK.equals(action)){
                boolean shakeLock = intent.getBooleanExtra("shake_lock",false);
                LogUtil.log(TAG+" onStartCommand shakeLock:"+shakeLock+",shakeListening:"+shakeListening);
                if(shakeLock){
                    int shakeLevelIndex = mSetting.getInt("shake_level_index",Constant.DEF_SHAKE_LEVEL_INDEX);
                    getShakeLevelFromIndex(shakeLevelIndex);
                    LogUtil.log(TAG+" onStartCommand shakeLevelIndex:"+shakeLevelIndex+",level:"+shakeLevel);
                    registSensorIfNeed();
                }else{
                    boolean autoLock = intent.getBooleanExtra("auto_unlock",false);
                    if(!autoLock) unregistSensorIfNeed();
                }
            }else if(ACTION_OPT_FROM_USER.equals(action)){
                // A user action pushes the next automatic send a full interval into the future.
                restartDetectorTaskIfNeed();
            }
        }
        return START_STICKY;
    }

    /**
     * Registers the accelerometer listener at the normal rate, unless it is already registered or
     * there is no sensor manager.
     */
    private void registSensorIfNeed() {
        if(!shakeListening && sensorManager != null){
            shakeListening = true;
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorEventListener,sensor,SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Clears the flag before unregistering; any exception thrown while unregistering is ignored.
     */
    private void unregistSensorIfNeed() {
        if(shakeListening){
            shakeListening = false;
            if(sensorManager != null){
                try{
                    sensorManager.unregisterListener(sensorEventListener);
                }catch(Exception e){
                }
            }
        }
    }

    /**
     * Maps the distance index to an RSSI window; an index outside 0 to 2 leaves the current values
     * unchanged, and they start at 0.
     */
    private void getRssiRangeFromIndex(int index){
        switch(index){
            case 0://far distance
                maxRssi = MAX_RSSI_FAR;
                minRssi = MIN_RSSI_FAR;
                break;
            case 1://mid distance
                maxRssi = MAX_RSSI_MID;
                minRssi = MIN_RSSI_MID;
                break;
            case 2://near distance
                maxRssi = MAX_RSSI_NEAR;
                minRssi = MIN_RSSI_NEAR;
                break;
        }
    }

    /**
     * Maps the shake index to the per-axis acceleration threshold, for example index 1 gives 25 on
     * most phones. The two models that PhoneUtil checks get 10, 15 or 18 instead and keep their
     * previous shakeSpeed.
     */
    private void getShakeLevelFromIndex(int index){
        switch(index){
            case 0:
                if(PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()){
                    shakeLevel = 10;
                }else{
                    shakeLevel = SHAKE_LEVEL_MIN;
                    shakeSpeed = SHAKE_SPEED_MIN;
                }
                break;
            case 1:
                if(PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()){
                    shakeLevel = 15;
                }else{
                    shakeLevel = SHAKE_LEVEL_MID;
                    shakeSpeed = SHAKE_SPEED_MID;
                }
                break;
            case 2:
                if(PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()){
                    shakeLevel = 18;
                }else{
                    shakeLevel = SHAKE_LEVEL_MAX;
                    shakeSpeed = SHAKE_SPEED_MAX;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        bleHelper.release();
        // unregisterReceiver pairs with the registration in onCreate, and wakeLock.release pairs
        // with the acquire there.
        unregisterReceiver(mReceiver);
        wakeLock.release();
        mediaPlayer.release();
        stopDetectorTask();
        unregistSensorIfNeed();
        LogUtil.log(TAG+" onDestroy-----------");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get this service instance back through
        // LocalBinder.getService.
        return mBinder;
    }

    private long sTime = 0;
    private IBaseCallback callback = new IBaseCallback() {
        @Override
        public void onBleStateChanged(CONNECTION_STATE cs) {
            // When the BLE connection comes up, the auto setting is on and the loop is idle, the
            // loop starts again.
            if(cs == CONNECTION_STATE.CONNECTED){
                boolean autoLock = mSetting.getBoolean("auto_unlock",false);
                if(autoLock && !taskRun){
                    startDetectorTask();
                }
            }
        }

        @Override
        public void onDataCallback(CallbackData state) {

        }
    };

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            long currentUpdateTime = System.currentTimeMillis();
            long timeInterval = currentUpdateTime - lastUpdateTime;
            // Events arriving 100 ms or less after the last processed one are dropped; the first
            // event passes because lastUpdateTime starts at 0.
            if (timeInterval <= INTERVAL_TIME)  {
                return;
            }
            lastUpdateTime = currentUpdateTime;
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            float deltaX = x - mLastX;
            float deltaY = y - mLastY;
            float deltaZ = z - mLastZ;
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            // The change in acceleration per elapsed time, scaled by 100. For example, a change of
            // (3, 4, 0) over 200 ms gives 5 / 200 * 100 = 2.5. The value is used only in the log
            // lines below.
            float speed = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 100.0);

            // The preference is read on every processed event, so turning shake off takes effect
            // without unregistering the sensor.
            boolean shakeLock = mSetting.getBoolean("shake_lock",false);
            if(shakeLock) {
                // A reading spans the threshold when any single axis reaches shakeLevel in
                // magnitude, for example |x| = 21 with a level of 20.
                boolean spanThreshold = Math.abs(x) >= shakeLevel || Math.abs(y) >= shakeLevel || Math.abs(z) >= shakeLevel;
                if(spanThreshold) {
                    shakeCount++;
                    LogUtil.log(TAG+" shake isLock:"+bleHelper.getLockStatus()+",shakeLevel:"+shakeLevel+",shaking:"+shaking+",count:"+shakeCount+",x:"+Math.abs(x)+",y:"+Math.abs(y)+",z:"+Math.abs(z)+",delta:"+speed);
                    // The first spanning reading only arms the 1500 ms timeout, so a second one
                    // must arrive before it fires. The second triggers one vibration, sound and
                    // send, and the timeout then fires 1500 ms later to reset the count and stop
                    // sending.
                    if(shakeCount >= 2){
                        if (!shaking) {
                            shaking = true;
                            VibrateHelper.vSimple(AppService.this,300);
                            playSound(R.raw.yaoyiyao);
                            shakeUnLock();
                            handler.removeCallbacks(countTimeoutTask);
                            handler.postDelayed(countTimeoutTask, 1500);
                        }
                    } else{
                        handler.removeCallbacks(countTimeoutTask);
                        handler.postDelayed(countTimeoutTask, 1500);
                    }
                } else{
                    LogUtil.log(TAG+" shake isLock:"+bleHelper.getLockStatus()+",shakeLevel:"+shakeLevel+",shaking:"+shaking+",count:"+shakeCount+",x:"+Math.abs(x)+",y:"+Math.abs(y)+",z:"+Math.abs(z)+",delta:"+speed);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Ends a shake episode: it clears the count and the trigger flag and stops the send that
     * shakeUnLock started.
     */
    private Runnable countTimeoutTask = new Runnable() {
        @Override
        public void run() {
            shakeCount = 0;
            shaking = false;
            bleHelper.stopSend();
            LogUtil.log(TAG+" countTimeoutTask----------------");
        }
    };

    private void shakeUnLock(){
        byte cmd = PhoneUtil.getCmd("shake_code");
        LogUtil.log(TAG + " shakeUnLock----------cmd:"+cmd);
        bleHelper.startSend(cmd,true);
    }

    /**
     * The first send comes one full interval after start; for example, an interval of 3 posts
     * autoUnlockTask 3000 ms later.
     */
    private void startDetectorTask() {
        if(!taskRun){
            taskRun = true;
            handler.postDelayed(autoUnlockTask, interval*1000);
        }
    }

    private void restartDetectorTaskIfNeed(){
        if(taskRun){
            handler.removeCallbacks(autoUnlockTask);
            handler.postDelayed(autoUnlockTask, interval*1000);
        }
    }

    /**
     * Each run sends "auto_code", schedules a stopSend 500 ms later and reposts itself after
     * interval seconds, so every cycle sends for about 500 ms.
     */
    private Runnable autoUnlockTask = new Runnable() {
        @Override
        public void run() {
            autoUnlock();
            handler.postDelayed(new Runnable() {
                @Override
                public void run(){
                    bleHelper.stopSend();
                }
            },500);
            handler.postDelayed(this, interval*1000);
        }
    };

    private void autoUnlock() {
        byte cmd = PhoneUtil.getCmd("auto_code");
        bleHelper.startSend(cmd,false);
    }

    /**
     * Clears all handler callbacks, so a pending shake timeout or stop-send is dropped as well.
     */
    private void stopDetectorTask() {
        if(taskRun){
            taskRun = false;
            bleHelper.stopSend();
            handler.removeCallbacksAndMessages(null);
        }
    }

    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    /**
     * The shared player is reset first so that it accepts a new data source even if a previous
     * sound is still loaded. prepare is synchronous, and any failure is only printed.
     */
    private void playSound(int resId) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this,Uri.parse("android.resource://" + getPackageName() + "/" + resId));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bluetooth turning off releases BleHelper; turning on sets advertising up again,
            // mirroring the check in onCreate.
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                LogUtil.log(TAG + " onReceive ble sate changed-------------"+blueState);
                switch(blueState){
                    case BluetoothAdapter.STATE_OFF:
                        bleHelper.release();
                        LogUtil.log(TAG + " onReceive bluetooth off-------------");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bleHelper.initBleAdvertise();
                        break;
                }
            }else if(Intent.ACTION_SCREEN_ON.equals(action)){
            }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                LogUtil.log(TAG + " onReceive screen off-------------");
            }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            }
        }
    };


    /**
     * SDK 16 to 21 uses the framework builder and 22 to 25 uses NotificationCompat. From 26 on,
     * NotificationCompat is used with a "channel_service" channel that is created first, because
     * notifications there require a channel.
     */
    private void startForegroundService() {
        Notification notification = null;
        String ns = Context.NOTIFICATION_SERVICE;
        String appName = getString(R.string.app_name);
        String title = getString(R.string.title_ZuoDunCarBTRunning,appName);
        // init notification builder
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // support versions:
            // [16, 22)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_lancher)
                        .setContentTitle(appName)
                        .setContentText(title)
                        .build();
            }
            // support versions:
            // [22, 26)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_lancher)
                        .setContentTitle(appName)
                        .setContentText(title)
                        .build();
            }

            // support version:
            // [26, version)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "channel_service";
                NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
                notificationManager.createNotificationChannel(channel);

                notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_lancher)
                        .setContentTitle(appName)
                        .setContentText(title)
                        .build();
            }
        }
        // Assigning flags replaces whatever the builder set: the notification cannot be cleared
        // and is marked as foreground. DEFAULT_ALL adds the default sound, vibration and lights.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        notification.defaults |= Notification.DEFAULT_ALL;
        // Id 100 ties this notification to the service, and stopForeground(true) in onDestroy
        // removes it.
        startForeground(100, notification);
    }
}
