/*
 * Checks the static helpers under Robolectric, which supplies the Context, shared preferences, the
 * vibrator shadow and the log. AES is checked both for strings, which pass through hex, and for
 * files, whose output must match encrypting the same bytes in memory. The PhoneUtil checks tie
 * back to the control screen: the saved phone identity and the command codes are what key presses
 * send. Each test gets fresh preferences and a fresh temporary folder.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.app;
import static com.aldevo.appcontrol.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;

import com.aldevo.appcontrol.util.AESHelper;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.StringUtil;
import com.aldevo.appcontrol.util.VibrateHelper;
import com.aldevo.autouniquesecurityalarm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** AESHelper, StringUtil and PhoneUtil, VibrateHelper and LogUtil. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aesTextRoundTripAndNonHexGivesEmpty() {
        String hex = AESHelper.encrypt("key", "车 remote 123");
        // The cipher text comes back as upper-case hex and differs from the plain text's own hex,
        // so the text really is encrypted.
        assertTrue(hex.matches("[0-9A-F]+"));
        assertNotEquals(AESHelper.toHex("车 remote 123"), hex);
        assertEquals("车 remote 123", AESHelper.decrypt("key", hex));
        // Input that is not hex decrypts to an empty string instead of throwing.
        assertEquals("", AESHelper.decrypt("key", "zz"));

        assertEquals("414243", AESHelper.toHex("ABC"));
        assertEquals("ABC", AESHelper.fromHex("414243"));
        // toByte accepts lower-case hex digits.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, AESHelper.toByte("0aff"));
        assertEquals("", AESHelper.toHex((byte[]) null));
    }

    @Test
    public void aesFileRoundTripDeletesEachSource() throws Exception {
        // 250 KiB from a fixed seed, so the data is the same on every run.
        byte[] data = new byte[250 * 1024];
        new Random(1).nextBytes(data);
        File plain = folder.newFile("plain");
        File secret = new File(folder.getRoot(), "secret");
        File back = new File(folder.getRoot(), "back");
        Files.write(plain.toPath(), data);

        // back is pre-filled with 300 KiB, more than the result. A decrypt that wrote over the old
        // bytes without truncating would leave a tail and fail the final comparison.
        Files.write(back.toPath(), new byte[300 * 1024]);

        assertTrue(AESHelper.encryptFile(plain, secret, "pw"));
        // The source file is deleted once it has been encrypted.
        assertFalse(plain.exists());
        // one cipher stream over the whole file, as the bytes would be encrypted at once
        assertArrayEquals(AESHelper.encrypt(data, "pw"), Files.readAllBytes(secret.toPath()));
        assertTrue(AESHelper.decryptFile(secret, back, "pw"));
        assertFalse(secret.exists());
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void stringChecksAndConversions() {
        // Eleven digits starting with 13 pass, while a leading 12 or only ten digits fail.
        assertTrue(StringUtil.checkPhoneNum("13912345678"));
        assertFalse(StringUtil.checkPhoneNum("12912345678"));
        assertFalse(StringUtil.checkPhoneNum("1391234567"));
        assertFalse(StringUtil.checkPhoneNum(null));
        assertTrue(StringUtil.checkAppName("Brand-X"));
        // 32 letters pass and 33 fail. A hyphen is allowed, a space is not.
        assertTrue(StringUtil.checkAppName("abcdefghijklmnopqrstuvwxyzABCDEF"));
        assertFalse(StringUtil.checkAppName("abcdefghijklmnopqrstuvwxyzABCDEFG"));
        assertFalse(StringUtil.checkAppName("Brand X1"));
        // Spaces, * and # are removed.
        assertEquals("CarKey1", StringUtil.formatDeviceName(" Car*Key #1 "));
        assertNull(StringUtil.formatDeviceName(null));
        // Upper-case hex, two digits per byte, with no separators.
        assertEquals("0AFF10", StringUtil.formatPhoneIdentity(new byte[] {0x0A, (byte) 0xFF, 0x10}));
        // The 0x prefix is optional, and lower-case digits are read too.
        assertEquals(0x1F, StringUtil.str2Byte("0x1F"));
        assertEquals((byte) 0xE0, StringUtil.str2Byte("e0"));
        // Only the first 2 bytes are written, lower-case, each followed by a space.
        assertEquals("0a f0 ", StringUtil.bytes2Str(new byte[] {0x0A, (byte) 0xF0, 0x01}, 2));
        // Gives the name after the last slash, or the whole string when there is no slash.
        assertEquals("app.apk", StringUtil.getFileNameFromUrl("http://host/dir/app.apk"));
        assertEquals("plain", StringUtil.getFileNameFromUrl("plain"));
    }

    @Test
    public void accountListKeepsOneEntryPerAddress() {
        PhoneUtil.addAccount(app(), "AA:01", "111");
        PhoneUtil.addAccount(app(), "AA:02", "222");
        // The second add for AA:01 is ignored, so the list keeps one entry per address, in
        // first-added order, with the first password.
        PhoneUtil.addAccount(app(), "AA:01", "999");
        assertArrayEquals(new String[] {"AA:01", "AA:02"}, PhoneUtil.getAddress(app()));
        assertEquals("111", PhoneUtil.getPassword(app(), "AA:01"));

        PhoneUtil.updateAccount(app(), "AA:01", "333");
        assertEquals("333", PhoneUtil.getPassword(app(), "AA:01"));
        PhoneUtil.delAccount(app(), "AA:01");
        assertArrayEquals(new String[] {"AA:02"}, PhoneUtil.getAddress(app()));
        // A deleted or unknown address reads back as an empty password.
        assertEquals("", PhoneUtil.getPassword(app(), "AA:01"));
    }

    @Test
    public void phoneIdentityCodesAndAppFacts() {
        // With no user saved, getUser gives null. Once a user JSON is saved, it is parsed.
        assertNull(PhoneUtil.getUser(app()));
        prefs().edit().putString("", "{\"userName\":\"Li\",\"carNum\":\"A1\"}").commit();
        assertEquals("Li", PhoneUtil.getUser(app()).getUserName());

        TestSupport.setAndroidId("ab");
        // While no phone_identity is saved, the identity comes from the Android ID.
        assertArrayEquals(TestSupport.ID_OF_AB, PhoneUtil.getIdentifyId());
        assertEquals("C36C3B6303", PhoneUtil.getPhoneIdentityStr());
        // Once saved, the hex identity and a 0x command code are read back as bytes.
        prefs().edit().putString("phone_identity", "0102030405").putString("lock_code", "0x7F").commit();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, PhoneUtil.getPhoneIdentity());
        assertEquals(0x7F, PhoneUtil.getCmd("lock_code"));
        // An unsaved code falls back to a default: 0x40 for find car, the same code the find car
        // key sends.
        assertEquals(0x40, PhoneUtil.getCmd("find_car_code"));
        // With no car number saved, the app name is returned, the same title the control screen
        // shows.
        assertEquals(app().getString(R.string.app_name), PhoneUtil.getCarNum());

        assertEquals((byte) 0xF3, PhoneUtil.getFn(3));
        assertEquals((byte) 0xFF, PhoneUtil.getFn(5));
        assertEquals(0, PhoneUtil.getFn(6));
        assertEquals(100, PhoneUtil.getAppVersionCode(app()));
        assertEquals("1.0.0", PhoneUtil.getAppVersionName(app()));
        // Nothing has started AppService in this test.
        assertFalse(PhoneUtil.isServiceRunning(app(), AppService.class.getName()));

        // Empty content gives no bitmap.
        assertNull(PhoneUtil.createQRCodeBitmap("", 10, 10, "UTF-8", null, 1, Color.BLACK, Color.WHITE));
        Bitmap qr = PhoneUtil.createQRCodeBitmap("C36C3B6303", 100, 100, "UTF-8", null, 1, Color.BLACK, Color.WHITE);
        assertEquals(100, qr.getWidth());
        // The requested size is kept, the corner has the background colour, and (10,10) falls on a
        // dark module.
        assertEquals(Color.WHITE, qr.getPixel(0, 0));
        assertEquals(Color.BLACK, qr.getPixel(10, 10));
    }

    @Test
    public void vibrateStopAndLog() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // vSimple vibrates for the given milliseconds, and stop ends it.
        VibrateHelper.vSimple(app(), 250);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        VibrateHelper.stop();
        assertFalse(shadowOf(vibrator).isVibrating());

        // log writes at INFO under LogUtil.TAG.
        LogUtil.log("hello");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(LogUtil.TAG).get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("hello", item.msg);
    }
}
