/*
 * Robolectric tests for the settings screen and the frames AppService advertises when those
 * settings change. Each test turns Bluetooth on, starts AppService and sets up SettingActivity; a
 * setting is changed by clicking or touching its row, deliver hands the change to the service,
 * idle advances the clock, and advertised returns the frame being advertised or null when none is.
 * Rows are found by matching the root adapter's items against findPreference, so the helpers keep
 * working as the code menu adds or removes rows.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.ID_OF_AB;
import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.app;
import static com.aldevo.appcontrol.TestSupport.deliver;
import static com.aldevo.appcontrol.TestSupport.frame;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.prefs;
import static com.aldevo.appcontrol.TestSupport.touch;
import static com.aldevo.appcontrol.TestSupport.typeAndOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.view.LogoPreference2;
import com.aldevo.autouniquesecurityalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Setting tab and what AppService does for it. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Kept across each test so changes can be delivered to the running service and the settings
     * screen can be paused and resumed.
     */
    private ServiceController<AppService> service;
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneWithBluetoothOn();
        service = TestSupport.startAppService(new Intent(app(), AppService.class));
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
    }

    /**
     * Returns the index of the adapter item that is the very preference with this key; fails when
     * that row is not listed, such as a code-menu key before the admin password has been entered.
     */
    private int position(String key) {
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The row as the list shows it. */
    private View row(String key) {
        return settings.getPreferenceScreen().getRootAdapter().getView(position(key), null, settings.getListView());
    }

    private void click(String key) {
        int position = position(key);
        // The row's own view and position mimic a list tap; idle(0) is called with no added time
        // so work queued by the click can run before the checks.
        settings.getListView().performItemClick(row(key), position, position);
        idle(0);
    }

    /**
     * Down, clock advanced by millis, then up: press(row, 100) is a short tap and press(row, 0)
     * releases at once.
     */
    private void press(View row, long millis) {
        touch(row, MotionEvent.ACTION_DOWN);
        idle(millis);
        touch(row, MotionEvent.ACTION_UP);
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void autoUnlockSendsTheAutoCodeEveryInterval() {
        // The interval field starts at 3; an empty entry gets the error toast and the dialog stays
        // open.
        click("auto_unlock");
        assertEquals("3", TestSupport.dialogField().getText().toString());
        typeAndOk("");
        assertEquals(app().getString(R.string.send_cmd_interval_err), toast());
        assertTrue(dialog().isShowing());

        typeAndOk("4");
        assertFalse(dialog().isShowing());
        assertEquals(4, prefs().getInt("send_cmd_interval", 0));
        // Turning auto unlock on leaves shake unlock off.
        assertFalse(checked("shake_lock"));
        deliver(service);

        // With interval 4, nothing is sent until 4000 ms: null at 3999, the frame with 0xE0 one ms
        // later, gone by 4500, and a frame again by 8000.
        idle(3999);
        assertNull(advertised());
        idle(1);
        assertArrayEquals(frame(ID_OF_AB, (byte) 0xE0), advertised());
        idle(500);
        assertNull(advertised());
        idle(3500);
        assertNotNull(advertised());

        // A second click unchecks auto unlock; once delivered, sending stops at once and stays off
        // for ten seconds.
        click("auto_unlock");
        deliver(service);
        assertNull(advertised());
        idle(10000);
        assertNull(advertised());
    }

    @Test
    public void cancellingTheIntervalUnchecksAutoUnlock() {
        click("auto_unlock");
        // Cancelling the interval dialog unchecks auto unlock, so the service never starts
        // sending.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(checked("auto_unlock"));
        deliver(service);
        idle(10000);
        assertNull(advertised());
    }

    @Test
    public void shakeUnlockSendsTheShakeCodeOnTwoHits() {
        // Auto unlock is preset so the click can be seen to clear it.
        prefs().edit().putBoolean("auto_unlock", true).commit();
        click("shake_lock");
        assertFalse(checked("auto_unlock"));
        ShadowAlertDialog level = shadowOf(dialog());
        assertEquals(3, level.getItems().length);
        // Three levels with index 1 preselected; choosing 0 saves it as shake_level_index.
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        level.clickOnItem(0);
        assertEquals(0, prefs().getInt("shake_level_index", -1));
        deliver(service);

        // Swings of 21 and -21 around a 0 reading, 150 ms apart each: the first swing and the rest
        // send nothing, the second sends the frame with 0xD0, vibrates 300 ms and plays
        // R.raw.yaoyiyao.
        TestSupport.shake(21, 0);
        idle(150);
        TestSupport.shake(0, 0);
        assertNull(advertised());
        idle(150);
        TestSupport.shake(-21, 0);
        assertArrayEquals(frame(ID_OF_AB, (byte) 0xD0), advertised());
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertTrue(TestSupport.playing(R.raw.yaoyiyao));
        // The shake frame lasts 1500 ms: present at 1499, gone one ms later.
        idle(1499);
        assertNotNull(advertised());
        idle(1);
        assertNull(advertised());
    }

    @Test
    public void studyCodeRowSendsTheStudyCodeForTheSendDuration() {
        View row = row("study_code");
        assertEquals(Color.RED, ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());
        // Taken before the touch so assertAdvertisedFor can measure the default 300 ms send
        // duration from it.
        long pressed = SystemClock.uptimeMillis();
        // Sending starts on touch down, not on release.
        touch(row, MotionEvent.ACTION_DOWN);
        assertArrayEquals(frame(ID_OF_AB, (byte) 0x18), advertised());
        touch(row, MotionEvent.ACTION_UP);
        TestSupport.assertAdvertisedFor(pressed, 300);
    }

    @Test
    public void phoneIdentityTapSavesTenHexDigitsAndSendsThem() throws Exception {
        // A 100 ms press counts as a tap and opens the edit dialog; holding for 1000 ms opens the
        // QR code instead, as the next test shows.
        press(row("phone_identity"), 100);
        assertEquals("C36C3B6303", TestSupport.dialogField().getText().toString());
        typeAndOk("");
        assertEquals(app().getString(R.string.tips_code_empty, app().getString(R.string.phone_identity)), toast());
        // Nine hex digits are rejected; exactly ten are needed.
        typeAndOk("0a1b2c3d4");
        assertEquals(app().getString(R.string.tips_phone_identity_err), toast());

        typeAndOk("0a1b2c3d4e");
        assertEquals("0a1b2c3d4e", prefs().getString("phone_identity", null));
        // The ten saved digits are read in pairs as five bytes, 0a 1b 2c 3d 4e, and take the place
        // of ID_OF_AB in the frame sent with 0x14.
        byte[] identity = {0x0A, 0x1B, 0x2C, 0x3D, 0x4E};
        assertArrayEquals(frame(identity, (byte) 0x14), advertised());
        // This send is awaited in real time, polling every 100 ms for up to 5 s, instead of by
        // advancing the clock.
        for (int i = 0; i < 50 && advertised() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(advertised());
    }

    @Test
    public void phoneIdentityLongPressShowsItAsQrCode() {
        View row = row("phone_identity");
        // Held down 1000 ms without release, the row opens a dialog titled with the qrcode string
        // whose view is an image holding a bitmap.
        touch(row, MotionEvent.ACTION_DOWN);
        idle(1000);
        assertEquals(app().getString(R.string.qrcode), shadowOf(dialog()).getTitle().toString());
        ImageView qr = (ImageView) shadowOf(dialog()).getView();
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void brandNameIsSavedAndBecomesTheAppName() {
        // The field starts with app_name; the saved text then comes back from
        // PhoneUtil.getAppName.
        click("brand_logo");
        assertEquals(app().getString(R.string.app_name), TestSupport.dialogField().getText().toString());
        typeAndOk("Brand-X");
        assertEquals("Brand-X", PhoneUtil.getAppName());
    }

    /**
     * Four quick clicks on the version row open the admin password dialog, and 112233 is accepted,
     * adding the code rows.
     */
    private void openCodeMenu() {
        for (int i = 0; i < 4; i++) {
            click("app_ver");
        }
        typeAndOk("112233");
    }

    @Test
    public void versionRowAndTheAdminPasswordOpenTheCodeMenuUntilPause() {
        assertEquals("1.0.0 " + app().getString(R.string.app_ver_release),
                settings.findPreference("app_ver").getSummary().toString());
        // Three clicks, then a 3000 ms gap, restart the count, so the fourth click opens no
        // dialog.
        for (int i = 0; i < 3; i++) {
            click("app_ver");
        }
        idle(3000);
        click("app_ver");
        assertNull(dialog());
        for (int i = 0; i < 3; i++) {
            click("app_ver");
        }
        // A wrong password gives a toast and keeps the dialog; cancelling leaves the six standard
        // rows.
        typeAndOk("123456");
        assertEquals(app().getString(R.string.tips_pwd_err), toast());
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());

        for (int i = 0; i < 4; i++) {
            click("app_ver");
        }
        // Pausing and resuming between the clicks and the password leaves the dialog usable; the
        // right password shows 15 rows, and the next pause drops back to 6.
        controller.pause().resume();
        typeAndOk("112233");
        assertEquals(15, settings.getPreferenceScreen().getPreferenceCount());
        controller.pause();
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void logoRowMadeInCodeShowsItsLayout() {
        // Built in code, without XML, the logo preference still returns an ImageView as its row.
        assertTrue(new LogoPreference2(settings).getView(null, settings.getListView()) instanceof ImageView);
    }

    @Test
    public void codeMenuRowsSaveTheirCodes() {
        openCodeMenu();
        String[] keys = {"lock_code", "unlock_code", "mute_code", "find_car_code", "start_code", "auto_code",
                "shake_code"};
        // For each code row, an empty entry gives the empty-code toast with that row's title, then
        // 0x50, 0x51 and so on are saved as strings under the row's key.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            click(key);
            typeAndOk("");
            assertEquals(key, app().getString(R.string.tips_code_empty, settings.findPreference(key).getTitle()),
                    toast());
            typeAndOk("0x5" + i);
            assertEquals("0x5" + i, prefs().getString(key, null));
        }
    }

    @Test
    public void sendDurationTakesOnly50To1000AndSetsHowLongAPressSends() {
        openCodeMenu();
        // Range is 50 to 1000 inclusive, default 300: 49 gives a toast, 1001 keeps the dialog
        // open, 1000 closes it.
        click("send_code_duration");
        assertEquals("300", TestSupport.dialogField().getText().toString());
        typeAndOk("49");
        assertEquals(app().getString(R.string.send_code_duration_err), toast());
        typeAndOk("1001");
        assertTrue(dialog().isShowing());
        typeAndOk("1000");
        assertFalse(dialog().isShowing());

        View study = row("study_code");
        long pressed = SystemClock.uptimeMillis();
        // A touch released at once still sends for the whole send duration, now 1000 ms.
        touch(study, MotionEvent.ACTION_DOWN);
        touch(study, MotionEvent.ACTION_UP);
        TestSupport.assertAdvertisedFor(pressed, 1000);
    }

    @Test
    public void frequencyRowSendsOnATouchAndOpensItsDialogOnTheFourthQuickTouch() {
        openCodeMenu();
        View freq = row("freq_code");
        // With no freq_code saved yet, touch down sends the frame with 0x14.
        touch(freq, MotionEvent.ACTION_DOWN);
        assertArrayEquals(frame(ID_OF_AB, (byte) 0x14), advertised());
        touch(freq, MotionEvent.ACTION_UP);
        // Kept so the check below can tell a new dialog from the one openCodeMenu left last.
        AlertDialog menuDialog = dialog();
        // Three more presses 300 ms apart make four quick touches in all, which opens the
        // frequency dialog.
        for (int i = 0; i < 3; i++) {
            idle(300);
            press(freq, 0);
        }
        assertTrue(dialog() != menuDialog && dialog().isShowing());
        typeAndOk("0x77");
        assertEquals("0x77", prefs().getString("freq_code", null));
        // After 1000 ms a press sends the saved 0x77 in place of 0x14.
        idle(1000);
        press(freq, 0);
        assertArrayEquals(frame(ID_OF_AB, (byte) 0x77), advertised());
    }
}
