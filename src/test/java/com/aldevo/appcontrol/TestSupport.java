package com.aldevo.appcontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.autouniquesecurityalarm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests share: the phone's Bluetooth, the app's BleHelper, and real tab activities. */
public final class TestSupport {
    /** The identity the app derives from the android_id "ab". */
    public static final byte[] ID_OF_AB = {(byte) 0xC3, 0x6C, 0x3B, 0x63, 0x03};

    /**
     * A phone with Bluetooth on, android_id "ab", an accelerometer, and sounds that play; the app
     * gets a fresh BleHelper.
     */
    public static void phoneWithBluetoothOn() throws Exception {
        resetBleHelper();
        setBluetooth(true);
        setAndroidId("ab");
        prepareSounds();
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** One accelerometer reading, in m/s2 on the phone's x and y axes, with gravity on z. */
    public static void shake(float x, float y) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 9.8f}).build());
        idle(0);
    }

    /** Gives the process a fresh BleHelper, as a new process of the app would have. */
    public static void resetBleHelper() throws Exception {
        Field field = BleHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The user switches Bluetooth on or off, and the system says so. */
    public static void setBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
    }

    public static void broadcastBluetoothState(int state) {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    /** A device answers the app's Settings.System read of android_id; Robolectric keeps it apart. */
    public static void setAndroidId(String id) {
        Settings.System.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Asserts the advertisement runs until exactly `millis` after `pressedAt` (uptime), then stops. */
    public static void assertAdvertisedFor(long pressedAt, long millis) {
        idle(pressedAt + millis - 1 - SystemClock.uptimeMillis());
        assertNotNull(advertised());
        idle(1);
        assertNull(advertised());
    }

    /** The manufacturer data of the running advertisement, or null when none is running. */
    public static byte[] advertised() {
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter().getBluetoothLeAdvertiser());
        if (advertiser.getAdvertisementRequestCount() == 0) {
            return null;
        }
        return advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts AppService from the intent the app sent, as the system does. */
    public static ServiceController<AppService> startAppService(Intent intent) {
        return Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
    }

    private static final List<MediaPlayer> PLAYERS = new ArrayList<>();

    /** Gives the app's sounds a length, and keeps each player the app makes. */
    public static void prepareSounds() {
        PLAYERS.clear();
        for (int raw : new int[] {R.raw.lock, R.raw.unlock, R.raw.trunk, R.raw.yaoyiyao}) {
            ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
    }

    private static DataSource sound(int raw) {
        return DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + raw));
    }

    public static boolean playing(int raw) {
        for (MediaPlayer player : PLAYERS) {
            if (sound(raw).equals(shadowOf(player).getDataSource())
                    && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Hands the service starts the app asked for to the running service, as the system does. */
    public static void deliver(ServiceController<AppService> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 2);
        }
        idle(0);
    }

    /** The action of the next service start the app asked for, or null when there is none. */
    public static String nextServiceAction() {
        Intent intent = shadowOf(app()).getNextStartedService();
        return intent == null ? null : String.valueOf(intent.getAction());
    }

    public static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle(0);
    }

    public static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The frame the car's receiver expects for this identity and command. */
    public static byte[] frame(byte[] identity, byte cmd) {
        byte[] address = {(byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4};
        byte[] payload = Arrays.copyOf(identity, 6);
        payload[5] = cmd;
        byte[] frame = new byte[16];
        BLEUtil.getRfPayload(address, 5, payload, 6, frame);
        return frame;
    }

    /** The text field of the dialog on screen, where the user types. */
    public static EditText dialogField() {
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the dialog on screen and presses its OK button. */
    public static void typeAndOk(String text) {
        dialogField().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Lets the framework's own tab code run, so the tabs hold their real activities. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
