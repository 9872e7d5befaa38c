/*
 * Robolectric tests for launching the app and the two-tab main screen. The launcher intent must
 * resolve to SplashActivity, which starts AppService and opens MainActivity two seconds later when
 * Bluetooth is on, goes straight to MainActivity when the service already runs, and otherwise asks
 * to enable Bluetooth and closes if refused. The TabHost, TabSpec, ActivityGroup and TabActivity
 * shadows from TestSupport let MainActivity host its tab activities, and
 * TestSupport.resetBleHelper runs before each test.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.autouniquesecurityalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The start from the launcher and the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class,
        TestSupport.RealActivityGroup.class, TestSupport.RealTabActivity.class, TestSupport.NoSdkSandbox.class})
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBleHelper();
    }

    private ActivityController<SplashActivity> launch() {
        // Taken from the package manager, so this also checks that the manifest makes
        // SplashActivity the entry point.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, so the timing checks can assert that no screen opened
        // yet.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void bluetoothOnStartsServiceThenMainAfterTwoSeconds() {
        TestSupport.setBluetooth(true);
        SplashActivity splash = launch().get();

        // The service starts during setup; MainActivity follows only at 2000 ms: nothing at 1900,
        // then main opens and the splash finishes.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        TestSupport.idle(1900);
        assertNull(nextActivity(splash));
        TestSupport.idle(100);
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void runningServiceGoesStraightToMain() {
        TestSupport.setBluetooth(true);
        // Listing AppService as running in the shadowed ActivityManager makes the splash skip the
        // service start and the delay.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AppService.class);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));

        SplashActivity splash = launch().get();

        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndGoesOnWhenAllowed() {
        // Bluetooth is not turned on here, so setup asks for ACTION_REQUEST_ENABLE with
        // startActivityForResult.
        SplashActivity splash = launch().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // RESULT_OK continues as in the Bluetooth-on case: the service at once, main after 2000
        // ms.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(AppService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        TestSupport.idle(2000);
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void bluetoothRefusedClosesTheApp() {
        SplashActivity splash = launch().get();
        ShadowActivity shadow = shadowOf(splash);
        // RESULT_CANCELED finishes the splash without starting the service.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void mainScreenShowsBothTabsAndTheTabIndexPicksOne() {
        TestSupport.setBluetooth(true);
        // TAB_SETTING selects tab 1, the setting tab, on first start.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("tabIndex", MainActivity.TAB_SETTING);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TabHost tabHost = controller.get().tabHost;

        assertEquals(2, tabHost.getTabWidget().getTabCount());
        TextView control = tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tv_tab);
        TextView setting = tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tv_tab);
        assertEquals(app().getString(R.string.controller), control.getText().toString());
        assertEquals(app().getString(R.string.setting), setting.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so each tab has an icon above its
        // label.
        assertTrue(control.getCompoundDrawables()[1] != null && setting.getCompoundDrawables()[1] != null);
        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(controller.get().getCurrentActivity() instanceof SettingActivity);

        // A new intent without tabIndex switches back to tab 0, the control tab.
        controller.newIntent(new Intent(app(), MainActivity.class));
        assertEquals(0, tabHost.getCurrentTab());
        assertTrue(controller.get().getCurrentActivity() instanceof ControlActivity);

        // a connection is logged without the stored unlock code
        TestSupport.prefs().edit().putString("unlock_code", "0x77").commit();
        // The callback field is read by reflection and called directly to report a connection.
        IBaseCallback callback = ReflectionHelpers.getField(controller.get(), "callback");
        callback.onBleStateChanged(CONNECTION_STATE.CONNECTED);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("0x77"));
        }
    }

    @Test
    public void backAsksAndOkStopsTheServiceAndCloses() {
        TestSupport.setBluetooth(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back is consumed, returning true, and shows a confirmation dialog instead of finishing.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());

        // OK must stop AppService and finish the screen; idle(0) lets work posted by the click run
        // first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertEquals(AppService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
