/*
 * Drives AppService under Robolectric. Each test starts it on a phone with Bluetooth on, feeds it
 * actions as further start commands, lets time pass with idle, and reads what goes on air through
 * advertised(), which is null when nothing is being sent. Preferences written before start()
 * switch on the auto unlock interval or shake unlock.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.app;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.PowerManager;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.autouniquesecurityalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** AppService's foreground start, and the timer and shake rules that auto and shake unlock rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneWithBluetoothOn();
    }

    private static ServiceController<AppService> start() {
        return TestSupport.startAppService(new Intent(app(), AppService.class));
    }

    /**
     * Delivers the action as a further start command with flags 0 and start id 2, the way a later
     * startService call reaches a running service.
     */
    private static void send(ServiceController<AppService> service, String action) {
        service.withIntent(new Intent(app(), AppService.class).setAction(action)).startCommand(0, 2);
    }

    @Test
    public void runsInTheForegroundHoldsItsWakeLockAndFollowsBluetooth() {
        ServiceController<AppService> service = start();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(100, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("channel_service", notification.getChannelId());
        String name = app().getString(R.string.app_name);
        assertEquals(name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.title_ZuoDunCarBTRunning, name),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The latest wake lock is the service's. It must be held while the service runs and
        // released by destroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        AppService.LocalBinder binder = (AppService.LocalBinder) service.get().onBind(new Intent());
        assertSame(service.get(), binder.getService());

        BleHelper helper = BleHelper.getInstance(app());
        // Bluetooth going off stops the advertisement already on air, and it refuses new sends
        // until Bluetooth comes back on.
        helper.startSend((byte) 0x10, false);
        TestSupport.broadcastBluetoothState(BluetoothAdapter.STATE_OFF);
        assertNull(advertised());
        helper.startSend((byte) 0x10, false);
        assertNull(advertised());
        TestSupport.broadcastBluetoothState(BluetoothAdapter.STATE_ON);
        helper.startSend((byte) 0x10, false);
        assertNotNull(advertised());

        // Destroying the service both releases the wake lock and ends any advertisement.
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertNull(advertised());
    }

    @Test
    public void pauseResumesOnlyARunningTimerAndAPressPushesTheNextSendAway() {
        // An interval of 2 is timed here as 2000 ms after the last user press.
        prefs().edit().putBoolean("auto_unlock", true).putInt("send_cmd_interval", 2).commit();
        ServiceController<AppService> service = start();
        idle(1500);
        // The press at 1500 ms restarts the count, so the send lands exactly 2000 ms after it:
        // nothing at 1999 ms, a frame at 2000 ms.
        send(service, AppService.ACTION_OPT_FROM_USER);
        idle(1999);
        assertNull(advertised());
        idle(1);
        assertNotNull(advertised());
        // Lets the frame's send duration run out, so the later null checks start from silence.
        idle(500);

        // While paused, five seconds pass with nothing sent. Resuming restarts the full 2000 ms
        // wait.
        send(service, AppService.ACTION_PAUSE_DOWN_AUTO_LOCK);
        idle(5000);
        assertNull(advertised());
        send(service, AppService.ACTION_PAUSE_UP_AUTO_LOCK);
        idle(2000);
        assertNotNull(advertised());
        idle(500);

        // After ACTION_AUTO_LOCK the timer is no longer running, so pausing, resuming and a press
        // all leave it stopped, and ten seconds pass with nothing sent.
        service.withIntent(new Intent(app(), AppService.class).setAction(AppService.ACTION_AUTO_LOCK)).startCommand(0, 3);
        send(service, AppService.ACTION_PAUSE_DOWN_AUTO_LOCK);
        send(service, AppService.ACTION_PAUSE_UP_AUTO_LOCK);
        send(service, AppService.ACTION_OPT_FROM_USER);
        idle(10000);
        assertNull(advertised());
    }

    @Test
    public void shakeNeedsTwoHitsOverTheLevelMoreThan100MsApartWithinOneAndAHalfSeconds() {
        prefs().edit().putBoolean("shake_lock", true).commit();
        start();
        idle(200);

        // 24.9 stays under the level and is ignored. The 25 at 400 ms is the first hit.
        TestSupport.shake(0, 24.9f);
        idle(200);
        TestSupport.shake(0, 25);
        idle(1500);
        // This hit comes exactly 1500 ms after the first, too late to pair, so nothing is sent and
        // it becomes the new first hit.
        TestSupport.shake(0, 25);
        assertNull(advertised());

        idle(100);
        // At 2000 ms the gap is exactly 100 ms, which is not enough. This hit also does not
        // replace the first one, since the next hit still pairs with the one at 1900 ms.
        TestSupport.shake(0, 25);
        assertNull(advertised());
        idle(1);
        // This hit is 101 ms after 1900 ms and inside the window, so the pair sends.
        TestSupport.shake(0, 25);
        assertNotNull(advertised());
    }
}
