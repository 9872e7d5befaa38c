/*
 * Runs the real activities under Robolectric: MainActivity hosts ControlActivity as its first tab,
 * and AppService is started from the intent the main screen queued. Key presses are simulated with
 * touch events. Each test checks which actions reach the service, which BLE frame goes on air,
 * which sound plays and which icons show. Scanning is done by filling in the CaptureActivity form
 * and handing its result back to the control screen. The car number goes through InputDialog.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.ID_OF_AB;
import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.app;
import static com.aldevo.appcontrol.TestSupport.frame;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.imageRes;
import static com.aldevo.appcontrol.TestSupport.nextServiceAction;
import static com.aldevo.appcontrol.TestSupport.playing;
import static com.aldevo.appcontrol.TestSupport.prefs;
import static com.aldevo.appcontrol.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevo.appcontrol.util.InputDialog;
import com.aldevo.autouniquesecurityalarm.R;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The remote buttons, scanning a code as the phone identity, the car number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class,
        TestSupport.RealActivityGroup.class, TestSupport.RealTabActivity.class, TestSupport.NoSdkSandbox.class})
public class ControlTest {

    private MainActivity main;
    private ControlActivity control;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneWithBluetoothOn();
    }

    /** The app as it starts: the main screen with its tabs, and the service it starts. */
    private void startApp() {
        // setup() runs create, start and resume, so the tabs and their activities exist
        // afterwards.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not run service starts by itself, so the service is built from the
        // intent MainActivity asked for.
        TestSupport.startAppService(shadowOf(app()).getNextStartedService());
        // Drains the actions queued during start-up, so nextServiceAction later sees only what a
        // test's own touches cause.
        while (nextServiceAction() != null) {
            // the starts made while the screen came up
        }
        // The control screen is the activity the main screen keeps under tab1.
        control = (ControlActivity) main.getLocalActivityManager().getActivity("tab1");
    }

    private View view(int id) {
        return control.findViewById(id);
    }

    @Test
    public void lockPressAdvertisesTheLockCodeForTheSendDuration() {
        startApp();
        View lock = view(R.id.iv_lock);

        // Taken before the press, so the 300 ms send can be measured from it.
        long pressed = SystemClock.uptimeMillis();
        // A press first tells the service to pause the auto timer, then goes on air with the lock
        // code 0x10, then reports a user operation. The asserts follow that order.
        touch(lock, MotionEvent.ACTION_DOWN);
        assertEquals(AppService.ACTION_PAUSE_DOWN_AUTO_LOCK, nextServiceAction());
        assertArrayEquals(frame(ID_OF_AB, (byte) 0x10), advertised());
        assertEquals(AppService.ACTION_OPT_FROM_USER, nextServiceAction());
        // The press also plays the lock sound, selects the signal icon and shows the light.
        assertTrue(playing(R.raw.lock));
        assertEquals(R.drawable.car10_net_sel, imageRes((ImageView) view(R.id.iv_signal)));
        assertEquals(View.VISIBLE, view(R.id.iv_light).getVisibility());

        idle(100);
        // Released after 100 ms, yet the frame stays on air for the full default 300 ms from the
        // press, so an early release does not cut it short. The light and signal icon are reset on
        // release.
        touch(lock, MotionEvent.ACTION_UP);
        assertEquals(AppService.ACTION_PAUSE_UP_AUTO_LOCK, nextServiceAction());
        TestSupport.assertAdvertisedFor(pressed, 300);
        assertEquals(View.GONE, view(R.id.iv_light).getVisibility());
        assertEquals(R.drawable.car10_net_nor, imageRes((ImageView) view(R.id.iv_signal)));
    }

    @Test
    public void eachKeySendsItsOwnCodeAndASavedCodeWins() {
        // A saved start_code, written as a 0x hex string, replaces the start key's own code.
        prefs().edit().putString("start_code", "0x2A").commit();
        startApp();
        int[] keys = {R.id.iv_lock, R.id.iv_unlock, R.id.iv_find_car, R.id.iv_taibox, R.id.iv_start};
        // Codes in key order: lock, unlock, find car, trunk, then the saved start code.
        byte[] codes = {0x10, (byte) 0x80, 0x40, 0x30, 0x2A};
        for (int i = 0; i < keys.length; i++) {
            touch(view(keys[i]), MotionEvent.ACTION_DOWN);
            assertArrayEquals("key " + i, frame(ID_OF_AB, codes[i]), advertised());
            touch(view(keys[i]), MotionEvent.ACTION_UP);
            // Waits out the 300 ms send, so the next key's frame is not dropped while this one is
            // still on air.
            idle(300);
        }
        assertTrue(playing(R.raw.unlock));
    }

    @Test
    public void aPressHeldPastTheSendDurationStopsOnRelease() {
        // The duration is saved as a string of milliseconds.
        prefs().edit().putString("send_code_duration", "1000").commit();
        startApp();
        View unlock = view(R.id.iv_unlock);

        touch(unlock, MotionEvent.ACTION_DOWN);
        // At the 1000 ms mark the frame is still on air, and only the release ends it, unlike a
        // release inside the duration.
        idle(1000);
        assertNotNull(advertised());
        touch(unlock, MotionEvent.ACTION_UP);
        assertNull(advertised());
    }

    @Test
    public void trunkSoundPlaysOnlyWhenTheKeyIsHeldTwoSeconds() {
        startApp();
        View trunk = view(R.id.iv_taibox);

        // Holding for 1999 ms and then releasing never plays the trunk sound, even a second later.
        // A hold of a full 2000 ms plays it while the key is still pressed.
        touch(trunk, MotionEvent.ACTION_DOWN);
        idle(1999);
        touch(trunk, MotionEvent.ACTION_UP);
        idle(1000);
        assertFalse(playing(R.raw.trunk));

        touch(trunk, MotionEvent.ACTION_DOWN);
        idle(2000);
        assertTrue(playing(R.raw.trunk));
    }

    @Test
    public void bluetoothIconFollowsTheAdapterAndOffAsksToEnableIt() {
        // Bluetooth is turned off before the screen is built, so the screen starts with the off
        // icon and asks for Bluetooth to be enabled.
        TestSupport.setBluetooth(false);
        ControlActivity screen = Robolectric.buildActivity(ControlActivity.class).setup().get();
        ImageView bt = screen.findViewById(R.id.iv_bt);
        assertEquals(R.drawable.bt_off, imageRes(bt));
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        TestSupport.setBluetooth(true);
        // The icon follows the adapter state broadcasts both ways.
        TestSupport.broadcastBluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(R.drawable.bt_on, imageRes(bt));
        TestSupport.broadcastBluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(R.drawable.bt_off, imageRes(bt));

        // Cancelling the enable request finishes the screen.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    /** The scanner stand-in as the user uses it: types the code and presses OK. */
    private Intent scan(String code) {
        // The scan click must have started CaptureActivity for a result.
        ShadowActivity.IntentForResult started = shadowOf(control).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The form is the content view's first child: a text field, then the OK button.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(code);
        ((Button) form.getChildAt(1)).performClick();
        // The scanner's result code and intent are handed back to the control screen as if it had
        // returned.
        shadowOf(control).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        return started.intent;
    }

    @Test
    public void scannedTenCharacterCodeBecomesThePhoneIdentity() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        startApp();

        view(R.id.iv_scan).performClick();
        // The code is saved trimmed, and the next lock frame carries its five bytes as the
        // identity.
        scan(" 0A1B2C3D4E ");
        assertEquals("0A1B2C3D4E", prefs().getString("phone_identity", null));

        touch(view(R.id.iv_lock), MotionEvent.ACTION_DOWN);
        assertArrayEquals(frame(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E}, (byte) 0x10), advertised());

        view(R.id.iv_scan).performClick();
        // A nine-character code is rejected, and the saved identity stays.
        scan("0A1B2C3D4");
        assertEquals("0A1B2C3D4E", prefs().getString("phone_identity", null));
    }

    @Test
    public void withoutTheCameraPermissionTheGrantThroughMainOpensTheScanner() {
        startApp();

        // Without the camera permission, the click makes the main screen request it. The control
        // screen shows only the permission request, and no scanner is started yet.
        view(R.id.iv_scan).performClick();
        ShadowActivity.PermissionsRequest request = ((ShadowActivity) Shadow.extract(main)).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(control).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(control).getNextStartedActivityForResult());

        // The grant is reported to the main screen, and idle(0) runs the work it posts, which
        // opens the scanner.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        scan("FFEEDDCCBB");
        assertEquals("FFEEDDCCBB", prefs().getString("phone_identity", null));
    }

    @Test
    public void carNumberIsSavedUpperCasedAndTitlesTheControlScreen() {
        // Built alone with no car_num saved, so the title is the app name.
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        TextView title = controller.get().findViewById(R.id.tv_title);
        assertEquals(app().getString(R.string.app_name), title.getText().toString());

        new InputDialog(controller.get(), "car_num").showDialog();
        // An empty number is refused with a toast naming the field.
        TestSupport.typeAndOk("");
        assertEquals(app().getString(R.string.tips_code_empty, app().getString(R.string.car_num)),
                ShadowToast.getTextOfLatestToast());
        // The number is saved upper-cased and cut to its first seven characters, so ab123cd99
        // becomes AB123CD.
        TestSupport.typeAndOk("ab123cd99");
        assertEquals("AB123CD", prefs().getString("car_num", null));

        // The title picks up the new number only when the screen resumes.
        controller.pause().resume();
        assertEquals("AB123CD", title.getText().toString());
    }
}
