/*
 * Exercises BleHelper directly, without the service. It covers listener callbacks while Bluetooth
 * is off, the shake-origin flag, the reset done by disconnect, and the one-at-a-time advertising
 * lifecycle. What goes on air is compared with frames that TestSupport.frame builds from an
 * identity and a command byte. BLEUtil.main is checked only for what it prints.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.app;
import static com.aldevo.appcontrol.TestSupport.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.CallbackType;
import com.aldevo.appcontrol.bluetooth.DataPacket;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.BLEUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** BleHelper and the BLE frame. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Byte form of the hex phone_identity saved in setUp. A saved identity takes precedence over
     * the Android ID one, so every frame here carries these bytes.
     */
    private static final byte[] IDENTITY = {0x01, 0x02, 0x03, 0x04, 0x05};

    /**
     * Collects every data callback in order of arrival. State changes are ignored.
     */
    private final List<CallbackData> received = new ArrayList<>();
    private final IBaseCallback listener = new IBaseCallback() {
        @Override
        public void onDataCallback(CallbackData data) {
            received.add(data);
        }

        @Override
        public void onBleStateChanged(CONNECTION_STATE state) {
        }
    };
    private BleHelper helper;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset helper, so registrations and flags from another test do
        // not carry over.
        TestSupport.resetBleHelper();
        TestSupport.setAndroidId("ab");
        helper = BleHelper.getInstance(app());
        TestSupport.prefs().edit().putString("phone_identity", "0102030405").commit();
    }

    @Test
    public void listenersRegisterOnceAndHearBluetoothOffWithStatusFour() {
        // Registering the same listener again is refused, so it is never called twice for one
        // event.
        assertTrue(helper.registListener(listener));
        assertFalse(helper.registListener(listener));

        // Bluetooth is left off here, so the command fails at once with a callback of the
        // command's own type and status 4.
        helper.controlCar(DataPacket.Command.UNLOCK);
        assertEquals(1, received.size());
        assertEquals(CallbackType.TYPE_UNLOCK, received.get(0).getType());
        assertEquals(4, received.get(0).getStatus());

        assertTrue(helper.unRegistListener(listener));
        // Once the listener is unregistered, the failing LOCK reaches nobody and the count stays
        // at 1.
        helper.controlCar(DataPacket.Command.LOCK);
        assertEquals(1, received.size());
    }

    @Test
    public void withBluetoothOnOnlyLockAndUnlockKeepTheShakeOrigin() {
        TestSupport.setBluetooth(true);
        helper.registListener(listener);

        // The true flag marks a command as coming from a shake. Only LOCK and UNLOCK keep it,
        // while START and a plain UNLOCK clear it. With Bluetooth on, no failure callback arrives.
        helper.controlCar(DataPacket.Command.LOCK, true);
        assertTrue(helper.isFromShake());
        helper.controlCar(DataPacket.Command.START, true);
        assertFalse(helper.isFromShake());
        helper.controlCar(DataPacket.Command.UNLOCK, true);
        assertTrue(helper.isFromShake());
        helper.controlCar(DataPacket.Command.UNLOCK);
        assertFalse(helper.isFromShake());
        assertTrue(received.isEmpty());
    }

    @Test
    public void disconnectResetsTheLockStatusAndFlags() {
        helper.setFromShake(true);
        helper.setAutoOpenLockValid(false);

        // disconnect restores the unknown lock status and the default flags, whatever they were
        // before.
        helper.disconnect(true, false);

        assertEquals(DataPacket.LockStatus.UNKNOWN, helper.getLockStatus());
        assertFalse(helper.isFromShake());
        assertTrue(helper.isAutoOpenLockValid());
    }

    @Test
    public void oneAdvertisementAtATimeAndReleaseStopsIt() {
        TestSupport.setBluetooth(true);
        helper.initBleAdvertise();
        helper.startSend((byte) 0x10, false);
        // A second send while the first is still on air is dropped, so the lock frame stays.
        helper.startSend((byte) 0x80, false);
        assertArrayEquals(frame(IDENTITY, (byte) 0x10), advertised());

        // After release nothing is on air, and sends are ignored until initBleAdvertise is called
        // again.
        helper.release();
        assertNull(advertised());
        helper.startSend((byte) 0x80, false);
        assertNull(advertised());

        helper.initBleAdvertise();
        helper.startSend((byte) 0x80, false);
        assertArrayEquals(frame(IDENTITY, (byte) 0x80), advertised());
    }

    @Test
    public void mainPrintsTheExampleFrame() {
        // System.out is swapped for a buffer and restored in finally, so later output goes to the
        // console even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            BLEUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Sixteen bytes, each as two upper-case hex digits followed by a comma, the last one
        // included.
        assertEquals("6D,B6,43,4F,9E,0F,87,91,F5,63,17,C7,39,EA,02,F3,", printed.toString());
    }
}
