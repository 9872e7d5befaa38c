package com.aldevo.appcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;

import com.aldevo.appcontrol.bluetooth.BleHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests share: the phone's Bluetooth, the app's BleHelper, and real tab activities. */
public final class TestSupport {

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

    /** The manufacturer data of the running advertisement, or null when none is running. */
    public static byte[] advertised() {
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        return data == null ? null : data.getManufacturerSpecificData().get(0xFFF0);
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
