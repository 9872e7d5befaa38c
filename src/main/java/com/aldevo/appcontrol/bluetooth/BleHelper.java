/*
 * Singleton that sends a command byte as a connectable BLE advertisement and reports Bluetooth-off
 * failures to registered listeners. getInstance builds it once from the first Context passed in.
 * initBleAdvertise must run before startSend, which packs a fixed address, the phone identity and
 * the command into manufacturer data, starts advertising and announces this by broadcast. stopSend
 * ends the advertisement; release does the same and also drops the advertiser, so initBleAdvertise
 * has to run again afterwards. controlCar checks the adapter and records whether a lock or unlock
 * came from a shake, and disconnect resets the lock status and flags.
 */
package com.aldevo.appcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.AppService;
import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class BleHelper{
    private static final String TAG = BleHelper.class.getSimpleName();
    private static BleHelper instance;
    /**
     * Monitor for both singleton creation and the flag update in controlCar; the empty array
     * serves only as a lock object.
     */
    private static final byte[] mLock = new byte[]{};

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser myAdvertiser;
    private AdvertiseSettings myAdvertiseSettings;
    private AdvertiseData myAdvertiseData;
    /**
     * Set by startSend and cleared only by stopSend, so a second startSend while true does nothing
     * rather than restarting with a new command.
     */
    private boolean advertising;
    private boolean fromUser;
    /**
     * Shared by startAdvertising and stopAdvertising; the platform matches a stop to its start by
     * this same callback instance, so it must not be replaced while advertising.
     */
    private AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            LogUtil.log(TAG + " Advertise start succeeds: " + settingsInEffect.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            LogUtil.log(TAG + " Advertise start failed: " + errorCode);
        }
    };

    public static final int REQCODE_OPEN_BT = 0x100;
    private boolean isFromShake;
    /**
     * Starts unknown ((byte) 0xFF, which is -1), and disconnect resets the status to this value.
     */
    private byte lockStatus = DataPacket.LockStatus.UNKNOWN;//异常状态时置为-1
    private SharedPreferences mSetting;
    /**
     * Listeners are notified by dataCallback in registration order; registListener keeps the
     * entries unique.
     */
    private ArrayList<IBaseCallback> mListeners = new ArrayList<>();
    private boolean autoOpenLockValid = true;//自动解锁是否有效

    public byte getLockStatus() {
        return lockStatus;
    }

    /**
     * 注册监听
     *
     * @return 是否注册成功
     */
    public boolean registListener(IBaseCallback l) {
        // A duplicate registration returns false and leaves the list unchanged.
        if (!mListeners.contains(l)) {
            return mListeners.add(l);
        }
        return false;
    }

    /**
     * 解除注册
     */
    public boolean unRegistListener(IBaseCallback l) {
        return mListeners.remove(l);
    }

    public void initBleAdvertise() {
        LogUtil.log(TAG + " initBleAdvertise myAdvertiser:" + myAdvertiser);
        // Builds only once; if getBluetoothLeAdvertiser returns null, for example with Bluetooth
        // off, myAdvertiser stays null, startSend returns early, and the next call here tries
        // again.
        if (myAdvertiser == null) {
            myAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            // A timeout of 0 sets no time limit, so advertising runs until stopSend.
            myAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//广播模式：LOW_POWER  BALANCED  LOW_LATENCY
                    .setConnectable(true)//是否可连接
                    .setTimeout(0)//广播时限:ms
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)//发射功率级别:ULTRA_LOW HIGH MEDIUM LOW
                    .build();
        }
    }

    /**
     * 开始广播数据
     *
     * @param cmd 锁车、解锁等控制命令
     */
    public void startSend(byte cmd, boolean fromUser) {
        // Returns silently until initBleAdvertise has run, and again after release.
        if (myAdvertiser == null || myAdvertiseSettings == null) {
            return;
        }
        if (advertising) {
            return;
        }
        advertising = true;
        this.fromUser = fromUser;
        // With the spaces stripped, 10 hex characters remain, so len is 5 and each two-character
        // pair becomes one byte via StringUtil.str2Byte.
        String addr = "c0 c1 c2 c3 c4".replace(" ", "").toLowerCase();
        int len = addr.length() / 2;
        byte[] address = new byte[len];
        for (int i = 0; i < len; i++) {
            address[i] = StringUtil.str2Byte(addr.substring(i * 2, (i + 1) * 2));
        }
        byte[] identity = PhoneUtil.getPhoneIdentity();
        // Six-byte payload: the identity fills from index 0 and cmd takes index 5; arraycopy
        // throws if the identity is longer than 6 bytes.
        byte[] payload = new byte[6];
        System.arraycopy(identity, 0, payload, 0, identity.length);
        payload[payload.length - 1] = cmd;
        // the command (and the frame that carries it) stays out of the log
        LogUtil.log(TAG + " startSend address len:" + len +
                ",identity:" + Arrays.toString(identity) +
                ",address:" + Arrays.toString(address));
        // Sized 16 bytes for the 5-byte address (5 + 6 + 5); BLEUtil.getRfPayload writes the frame
        // into it.
        byte[] rfPayload = new byte[address.length + 6 + 5];
        BLEUtil.getRfPayload(address, address.length, payload, 6, rfPayload);
        LogUtil.log(TAG + " startSend PhoneIdentity len:" + identity.length);
        // Rebuilt on each send, so the manufacturer data under id 0xFFF0 always carries the latest
        // command.
        myAdvertiseData = new AdvertiseData.Builder()
                .addManufacturerData(0xFFF0, rfPayload)
                .build();
        myAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, myAdvertiseCallback);
        // The broadcast goes out right after the request, before onStartSuccess or onStartFailure
        // reports the result.
        Intent intent = new Intent("action_start_send");
        mContext.sendBroadcast(intent);
        // Only user-initiated sends start AppService, with the action opt_from_user.
        if (fromUser) {
            Intent service = new Intent(mContext, AppService.class);
            service.setAction("opt_from_user");
            mContext.startService(service);
        }
    }

    public void stopSend() {
        // Does nothing unless a send is in progress, so calling it twice or before startSend sends
        // no extra stop broadcast.
        if (advertising && myAdvertiser != null) {
            advertising = false;
            myAdvertiser.stopAdvertising(myAdvertiseCallback);
            Intent intent = new Intent("action_stop_send");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 回调透传数据
     */
    protected synchronized void dataCallback(CallbackData data) {
        LogUtil.log(TAG + " dataCallback:" + data);
        // Null entries are removed through the iterator during the walk, which avoids a
        // ConcurrentModificationException from removing them inside the loop.
        if (mListeners.size() > 0) {
            Iterator<IBaseCallback> it = mListeners.iterator();
            while (it.hasNext()) {
                IBaseCallback l = it.next();
                if (l == null) {
                    it.remove();
                } else {
                    l.onDataCallback(data);
                }
            }
        }
    }

    /**
     * Double-checked creation; only the first call's context is kept, and later context arguments
     * are ignored.
     */
    public static BleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new BleHelper(context);
                }
            }
        }
        return instance;
    }

    private BleHelper(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth; isBluetoothOpen checks for that.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mSetting = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    //检查手机蓝牙是否打开
    public boolean isBluetoothOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //当前手机是否支持蓝牙4.0
    public boolean isSupportBle() {
        // Checks only the device feature, whatever state the adapter is in.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 断开时重置锁车状态和相关标志
     */
    public synchronized void disconnect(boolean needCallback, boolean needReconnect) {
        // Both preferences and both parameters feed only the log line; the reset below always
        // runs.
        boolean autoLock = mSetting.getBoolean("auto_unlock", false);
        boolean shakeLock = mSetting.getBoolean("shake_lock", false);
        LogUtil.log(TAG + " disconnect needCallback:" + needCallback + ",needReconnect:" + needReconnect
                + ",autoLock:" + autoLock + ",shakeLock:" + shakeLock + ",mBluetoothAdapter:" + (mBluetoothAdapter == null));
        lockStatus = DataPacket.LockStatus.UNKNOWN;
        setFromShake(false);
        setAutoOpenLockValid(true);
    }

    public void release() {
        LogUtil.log(TAG + " release------------");
        // stopSend must run while myAdvertiser is still set; nulling it first would skip
        // stopAdvertising.
        stopSend();
        myAdvertiser = null;
    }

    public void setFromShake(boolean fromShake) {
        isFromShake = fromShake;
    }

    public boolean isFromShake() {
        return isFromShake;
    }

    /**
     * 设置自动解锁是否有效
     */
    public void setAutoOpenLockValid(boolean autoOpenLockValid) {
        this.autoOpenLockValid = autoOpenLockValid;
    }

    public boolean isAutoOpenLockValid() {
        return autoOpenLockValid;
    }

    /**
     * 非震动开关发指令
     */
    public void controlCar(byte cmd) {
        controlCar(cmd, false);
    }

    /**
     * @param cmd
     * @param fromShake 是否由震动开关发起的激活
     */
    public void controlCar(byte cmd, boolean fromShake) {
        // Commands outside the six known ones map to 0 and still go through the Bluetooth check,
        // which then reports type 0.
        int type = CallbackType.getControlMethod(cmd);
        if (!checkBluetoothState(type)) {
            return;
        }
        // Only lock and unlock keep the fromShake flag: LOCK maps to TYPE_LOCK (1003) and stores
        // it, while FIND_CAR (1006) clears it.
        synchronized (mLock) {
            LogUtil.log(TAG + " controlCar command:" + cmd + ",isFromShake:" + fromShake);
            if (type == CallbackType.TYPE_LOCK || type == CallbackType.TYPE_UNLOCK) {
                setFromShake(fromShake);
            } else {
                setFromShake(false);
            }
        }
    }

    /**
     * Delegates to checkBluetoothOpen; false means listeners have already been told.
     */
    private boolean checkBluetoothState(int methodType) {
        // 判断蓝牙是否打开
        if (!checkBluetoothOpen(methodType)) {
            return false;
        }

        return true;
    }

    private boolean checkBluetoothOpen(int methodType) {
        if (!isBluetoothOpen()) {
            // Listeners get the mapped method type with status 4, and the caller stops there.
            CallbackData data = new CallbackData();
            data.setType(methodType);
            data.setStatus(4);
            dataCallback(data);
            return false;
        }
        return true;
    }

}
