/*
 * Runs the settings screen: it loads the entries from a preference resource and reacts to the two
 * checkboxes by asking for a number or a level in a dialog and then starting AppService with an
 * action. Two entries work by press and hold. While touched, they send a command through
 * BleHelper. A stop task is posted on the shared Handler so that each send lasts at least the
 * configured duration. Four quick taps on the version entry ask for a password. The right password
 * appends nine extra entries, and onPause takes them away again. The change listener is registered
 * in onCreate and must be unregistered in onDestroy.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.InputDialog;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.view.MyPreference;
import com.aldevo.autouniquesecurityalarm.R;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener,ActivityCompat.OnRequestPermissionsResultCallback{
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Every delayed task below is posted on this one Handler, so removeCallbacks on a task cancels
     * any pending run of it, whichever listener posted it.
     */
    private Handler handler = new Handler();
    private BleHelper bleHelper;
    /**
     * These nine entries are built only by addCodeMenu, so they stay null until the password has
     * been accepted once.
     */
    private MyPreference prefLock;
    private MyPreference prefUnlock;
    private MyPreference prefMute;
    private MyPreference prefFindCar;
    private MyPreference prefStart;
    private MyPreference prefAutoCode;
    private MyPreference prefShakeCode;
    private MyPreference prefFreq;
    private MyPreference prefSendCodeDuration;
    /**
     * Holds the most recently shown input dialog; each tap replaces it with a new one.
     */
    private InputDialog inputDialog = null;
    /**
     * Counts taps on the version entry; clearCounterTask resets it three seconds after the last
     * tap.
     */
    private int appVerClickCount = 0;
    private int freqCodeClickCount = 0;
    /**
     * Becomes true as soon as the password dialog opens, so further taps cannot open a second one.
     * It stays true while the extra entries are shown and returns to false on cancel, on a wrong
     * password, or in removeCodeMenu.
     */
    private boolean showCodeMenu = false;
    private CheckBoxPreference autoUnlockPre;
    private CheckBoxPreference shakePre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleHelper = BleHelper.getInstance(this);
        addPreferencesFromResource(R.layout.activity_setting);
        PreferenceScreen pScreen = getPreferenceScreen();
        // Without this registration, toggling the two checkboxes would never reach AppService;
        // onDestroy removes it again.
        pScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The casts rely on the resource declaring these keys with these types; a missing key
        // makes findPreference return null and the later calls throw.
        autoUnlockPre = (CheckBoxPreference) findPreference("auto_unlock");
        shakePre = (CheckBoxPreference) findPreference("shake_lock");

        MyPreference studyCodePre = (MyPreference) findPreference("study_code");
        // A touch listener is used instead of a click listener because the command is sent only
        // for as long as the finger stays down.
        studyCodePre.setOnTouchListener(studyCodeOnTouch);
        studyCodePre.setTitleColor(Color.RED);

        MyPreference indentityPre = (MyPreference) findPreference("phone_identity");
        indentityPre.setOnTouchListener(indentityCodeOnTouch);
        findPreference("brand_logo").setOnPreferenceClickListener(this);
        Preference prefAppVersion = findPreference("app_ver");
        // The summary is the version name followed by a beta or release label, chosen by
        // Constant.isTestVersion.
        String strVerName = PhoneUtil.getAppVersionName(this) + " " + getString(Constant.isTestVersion ? R.string.app_ver_beat : R.string.app_ver_release);
        prefAppVersion.setSummary(strVerName);
        prefAppVersion.setOnPreferenceClickListener(this);
        int divHei = getResources().getDimensionPixelSize(R.dimen.divider_height);
        // A colour resource read as a drawable serves as the list divider, with its height taken
        // from divider_height.
        Drawable divDrawable = getResources().getDrawable(R.color.white_30);
        getListView().setBackgroundResource(R.drawable.setting_bg);
        getListView().setDivider(divDrawable);
        getListView().setDividerHeight(divHei);
        LogUtil.log(TAG + " onCreate----------pScreen:" + pScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(TAG + " onResume----------");
    }

    /**
     * Appends nine entries after the ones from the resource. It is called only after the right
     * password. Every entry except the frequency one sends its click to onPreferenceClick, which
     * opens an InputDialog for the entry's key, so each key here must match what InputDialog
     * expects.
     */
    private void addCodeMenu() {

        PreferenceScreen pScreen = getPreferenceScreen();
        prefSendCodeDuration = new MyPreference(this);
        prefSendCodeDuration.setKey("send_code_duration");
        prefSendCodeDuration.setTitle(R.string.send_code_duration);
        prefSendCodeDuration.setSummary(R.string.send_code_duration_desc);
        prefSendCodeDuration.setOnPreferenceClickListener(this);
        prefSendCodeDuration.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefSendCodeDuration);


        prefLock = new MyPreference(this);
        prefLock.setKey("lock_code");
        prefLock.setTitle(R.string.lock_code);
        // Fills the click_set_code_ format with the entry's own title, so each summary names the
        // code it sets.
        String strLockSummary = getString(R.string.click_set_code_, getString(R.string.lock_code));
        prefLock.setSummary(strLockSummary);
        prefLock.setOnPreferenceClickListener(this);
        prefLock.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefLock);

        prefUnlock = new MyPreference(this);
        prefUnlock.setKey("unlock_code");
        prefUnlock.setTitle(R.string.unlock_code);
        String strUnlockSummary = getString(R.string.click_set_code_, getString(R.string.unlock_code));
        prefUnlock.setSummary(strUnlockSummary);
        prefUnlock.setOnPreferenceClickListener(this);
        prefUnlock.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefUnlock);

        prefMute = new MyPreference(this);
        prefMute.setKey("mute_code");
        prefMute.setTitle(R.string.mute_code);
        prefMute.setSummary(R.string.mute_code_desc);
        prefMute.setOnPreferenceClickListener(this);
        prefMute.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefMute);

        prefFindCar = new MyPreference(this);
        prefFindCar.setKey("find_car_code");
        prefFindCar.setTitle(R.string.find_car_code);
        String strFindCarSummary = getString(R.string.click_set_code_, getString(R.string.find_car_code));
        prefFindCar.setSummary(strFindCarSummary);
        prefFindCar.setOnPreferenceClickListener(this);
        prefFindCar.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefFindCar);

        // The title string is read once and reused, both as the title and as the argument of the
        // summary format.
        prefStart = new MyPreference(this);
        prefStart.setKey("start_code");
        String strStartTitle = getString(R.string.start_code);
        prefStart.setTitle(strStartTitle);
        String strStartSummary = getString(R.string.click_set_code_, strStartTitle);
        prefStart.setSummary(strStartSummary);
        prefStart.setOnPreferenceClickListener(this);
        prefStart.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefStart);

        prefFreq = new MyPreference(this);
        prefFreq.setKey("freq_code");
        prefFreq.setTitle(R.string.freq_code);
        prefFreq.setSummary(R.string.freq_code_desc);
        // The frequency entry takes a touch listener instead of a click listener, so a press sends
        // the frequency command, and only the fourth quick press opens its dialog.
        prefFreq.setOnTouchListener(freqCodeOnTouch);
        prefFreq.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefFreq);


        prefAutoCode = new MyPreference(this);
        prefAutoCode.setKey("auto_code");
        prefAutoCode.setTitle(R.string.auto_code);
        prefAutoCode.setSummary(R.string.auto_code_desc);
        prefAutoCode.setOnPreferenceClickListener(this);
        prefAutoCode.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefAutoCode);

        prefShakeCode = new MyPreference(this);
        prefShakeCode.setKey("shake_code");
        prefShakeCode.setTitle(R.string.shake_code);
        prefShakeCode.setSummary(R.string.shake_code_desc);
        prefShakeCode.setOnPreferenceClickListener(this);
        prefShakeCode.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefShakeCode);

    }

    /**
     * Runs on every pause, so the code menu is hidden again and the password is needed the next
     * time. The flag is also set while the password dialog is up, so the entries are removed only
     * once they have been made.
     */
    private void removeCodeMenu() {
        if (showCodeMenu && prefSendCodeDuration != null) {
            // Clearing the flag before the removals also lets four new taps on the version entry
            // ask for the password again.
            showCodeMenu = false;
            PreferenceScreen pScreen = getPreferenceScreen();
            pScreen.removePreference(prefSendCodeDuration);
            pScreen.removePreference(prefLock);
            pScreen.removePreference(prefUnlock);
            pScreen.removePreference(prefMute);
            pScreen.removePreference(prefFindCar);
            pScreen.removePreference(prefStart);
            pScreen.removePreference(prefFreq);
            pScreen.removePreference(prefAutoCode);
            pScreen.removePreference(prefShakeCode);
        }
    }

    /**
     * Holding the study entry sends the study command. Releasing it stops the send, either at once
     * or after the remaining time of the minimum duration.
     */
    private View.OnTouchListener studyCodeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.list_item_press);
                    // The press start is recorded so that the release can work out how long the
                    // command has been sent.
                    studyCodeStartTouchTime = System.currentTimeMillis();
                    // Cancels a stop that an earlier release posted, so that it cannot cut off the
                    // send started by this press.
                    handler.removeCallbacks(stopSendTask);

                    byte cmd = PhoneUtil.getCmd("study_code");
                    LogUtil.log(TAG + " studyCode down----------cmd:" + cmd);
                    bleHelper.startSend(cmd,true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.log(TAG + " studyCode up--------");
                    v.setBackgroundResource(R.drawable.transparent);
                    // keep sending for at least the configured duration
                    long sendCodeDuration = Constant.getSendCodeDuration(SettingActivity.this);
                    long now = System.currentTimeMillis();
                    long studyCodeSendDuration = now - studyCodeStartTouchTime;
                    // For example, with a configured duration of 1500 ms and a release after 400
                    // ms, stopSendTask runs 1100 ms later. With a release after 2000 ms, the send
                    // stops at once.
                    if (studyCodeSendDuration < sendCodeDuration) {
                        handler.postDelayed(stopSendTask, sendCodeDuration - studyCodeSendDuration);
                    } else {
                        bleHelper.stopSend();
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so the view's own click handling never runs for
            // this entry.
            return true;
        }
    };

    private long identityCodeStartTouchTime = 0;
    private View identityCodeItemView = null;
    // short tap opens the input dialog, long press shows the identity as a QR code
    private View.OnTouchListener indentityCodeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log(TAG + " indentityCode down----------");
                    v.setBackgroundResource(R.drawable.list_item_press);
                    identityCodeStartTouchTime = System.currentTimeMillis();
                    // Kept so that the delayed QR task can reset this row's pressed background.
                    identityCodeItemView = v;
                    handler.removeCallbacks(showQRCodeTask);
                    // If the finger stays down, the QR code appears one second after the press.
                    handler.postDelayed(showQRCodeTask, 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundResource(R.drawable.transparent);
                    // A release within 900 ms cancels the QR task and opens the input dialog
                    // instead. A release at, say, 950 ms opens nothing and leaves the task
                    // pending, so the QR code still appears at 1000 ms.
                    if (System.currentTimeMillis() - identityCodeStartTouchTime < 900) {
                        handler.removeCallbacks(showQRCodeTask);
                        inputDialog = new InputDialog(SettingActivity.this, "phone_identity");
                        inputDialog.showDialog();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private Runnable showQRCodeTask = new Runnable() {
        @Override
        public void run() {
            // The view is set only by ACTION_DOWN, so this check covers a run before any press.
            if (null != identityCodeItemView) {
                identityCodeItemView.setBackgroundResource(R.drawable.transparent);
            }
            String phoneIdentityStr = PhoneUtil.getPhoneIdentityStr();
            LogUtil.log(TAG + " indentityCode long press phoneIdentity:" + phoneIdentityStr);
            int imgMarginHor = PhoneUtil.dp2px(45);
            // The QR image is square and as wide as the screen minus a 45 dp margin on each side.
            // If dp2px(45) gives 135 px on a 1080 px screen, the image is 810 by 810.
            int imgWei = PhoneUtil.getScreenWidth() - 2 * imgMarginHor;
            int imgHei = imgWei;
            Bitmap qrcodeBitmap = PhoneUtil.createQRCodeBitmap(phoneIdentityStr, imgWei, imgHei, "UTF-8",
                    null, 1, Color.BLACK, Color.WHITE);

            ImageView imgQR = new ImageView(SettingActivity.this);
            imgQR.setImageBitmap(qrcodeBitmap);
            imgQR.setPadding(0, 0, 0, PhoneUtil.dp2px(20));

            new AlertDialog.Builder(SettingActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.qrcode)
                    .setView(imgQR).setNegativeButton(android.R.string.cancel, null).create().show();

        }
    };

    /**
     * Both hold listeners share this task; each of their ACTION_DOWN events removes a pending run
     * before starting a new send.
     */
    private Runnable stopSendTask = new Runnable() {
        @Override
        public void run() {
            bleHelper.stopSend();
        }
    };

    /**
     * Start time of the current study-code press, read on release.
     */
    private long studyCodeStartTouchTime = 0;


    private long freqCodeStartTouchTime = 0;
    private View.OnTouchListener freqCodeOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log(TAG + " freqCode down----------");
                    v.setBackgroundResource(R.drawable.list_item_press);
                    freqCodeStartTouchTime = System.currentTimeMillis();

                    // Both cancellations keep presses in a quick series counting. The stop from
                    // the last release must not end the new send, and the counter must not reset
                    // in the middle of the series.
                    handler.removeCallbacks(stopSendTask);
                    handler.removeCallbacks(clearCounterTask);

                    // four quick presses open the input dialog instead of sending
                    freqCodeClickCount++;
                    if (freqCodeClickCount >= 4) {
                        freqCodeClickCount = 0;
                        inputDialog = new InputDialog(SettingActivity.this, "freq_code");
                        inputDialog.showDialog();
                    } else {
                        byte cmd = PhoneUtil.getCmd("freq_code");
                        bleHelper.startSend(cmd,true);
                    }
                    // Each press reschedules the reset to one second later. Presses at 0, 0.5, 0.9
                    // and 1.3 s therefore reach four, while any gap longer than one second starts
                    // the count again at zero.
                    handler.postDelayed(clearCounterTask, 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.log(TAG + " freqCode up--------");
                    v.setBackgroundResource(R.drawable.transparent);
                    long sendCodeDuration = Constant.getSendCodeDuration(SettingActivity.this);
                    long now = System.currentTimeMillis();
                    // The fourth press starts no send, yet its release still calls stopSend or
                    // posts the delayed stop.
                    long freqCodeSendDuration = now - freqCodeStartTouchTime;
                    if (freqCodeSendDuration < sendCodeDuration) {
                        handler.postDelayed(stopSendTask, sendCodeDuration - freqCodeSendDuration);
                    } else {
                        bleHelper.stopSend();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Shared by both counters, so a reset posted for one also zeroes the other, and removing it in
     * either handler cancels the reset for both.
     */
    private Runnable clearCounterTask = new Runnable() {
        @Override
        public void run() {
            appVerClickCount = 0;
            freqCodeClickCount = 0;
        }
    };

    /**
     * Called for every key written to these preferences, including the putInt writes made here.
     * Those keys match neither branch and are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.log(TAG + " onSharedPreferenceChanged key:" + key);
        if ("auto_unlock".equals(key)) {
            boolean autoLock = sharedPreferences.getBoolean(key, false);
            LogUtil.log(TAG + " onSharedPreferenceChanged autoLock:" + autoLock + ",key:" + key);
            // Keeps the checkbox in line with the stored value, because the value can also change
            // through setChecked in the shake branch.
            autoUnlockPre.setChecked(autoLock);
            if (autoLock) {
                // The dialog is shown only while the activity is alive. Otherwise nothing is sent
                // to AppService when the option is switched on.
                if (ActivityUtil.isActivityAlive(this)) {
                    SharedPreferences defSP = PreferenceManager.getDefaultSharedPreferences(this);
                    int sendCodeInterval = defSP.getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
                    final EditText et = new EditText(this);
                    et.setText(String.valueOf(sendCodeInterval));
                    et.setMaxLines(1);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Number input limited to two characters, which allows whole numbers from 0 to
                    // 99.
                    InputFilter[] filters = {new InputFilter.LengthFilter(2)};
                    et.setFilters(filters);
                    et.setSelection(et.length());
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.summ_auto_unlock)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(et)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null).create();

                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The button listeners are replaced after show(), because getButton returns
                    // null before then. Replacing them also stops the default handler from closing
                    // the dialog when the field is empty.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String strText = et.getText().toString();
                                    if (!TextUtils.isEmpty(strText)) {
                                        dialog.dismiss();
                                        // If shake was on, unchecking it writes false, which calls
                                        // this method again through the shake branch and tells
                                        // AppService to turn shake off.
                                        shakePre.setChecked(false);// 取消摇一摇点火
                                        // Parses at most two digits, so "15" gives 15 and "00"
                                        // gives 0.
                                        int senCmdInterval = Integer.valueOf(strText);
                                        PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit()
                                                .putInt("send_cmd_interval", senCmdInterval).commit();

                                        // AppService learns that the option is on only after an
                                        // interval has been saved.
                                        Intent intent = new Intent(SettingActivity.this,AppService.class);
                                        intent.setAction("action_auto_lock");
                                        intent.putExtra("auto_unlock",autoUnlockPre.isChecked());
                                        startService(intent);
                                    } else {
                                        Toast.makeText(SettingActivity.this,
                                                getString(R.string.send_cmd_interval_err), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Unchecking writes false, which comes back through this
                                    // method with autoLock false and sends action_auto_lock to
                                    // AppService.
                                    autoUnlockPre.setChecked(false);
                                }
                            });
                }
            } else {
                // Switching the option off needs no dialog; AppService is told at once.
                Intent intent = new Intent(this,AppService.class);
                intent.setAction("action_auto_lock");
                intent.putExtra("auto_unlock",autoUnlockPre.isChecked());
                startService(intent);
            }
        } else if ("shake_lock".equals(key)) {
            boolean shakeLock = sharedPreferences.getBoolean(key, false);
            if (shakeLock) {
                // If auto unlock was on, this call brings the auto_unlock branch back round with
                // false, so AppService is told to turn that option off.
                autoUnlockPre.setChecked(false);// 取消自动解锁点火
                if (ActivityUtil.isActivityAlive(this)) {
                    // The saved index preselects the current level in the list.
                    int levelIndex = sharedPreferences.getInt("shake_level_index", Constant.DEF_SHAKE_LEVEL_INDEX);
                    String[] strLevelArray = getResources().getStringArray(R.array.shake_level);
                    AlertDialog shakeLockLevelDialog = new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(R.string.title_shake_dialog)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setSingleChoiceItems(strLevelArray, levelIndex
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This write fires the change listener again under
                                            // shake_level_index, which matches no branch.
                                            sharedPreferences.edit().putInt("shake_level_index", which)
                                                    .commit();
                                            dialog.dismiss();
                                            Intent intent = new Intent(SettingActivity.this,AppService.class);
                                            intent.setAction("action_shake_lock");
                                            intent.putExtra("shake_lock",shakePre.isChecked());
                                            startService(intent);
                                        }
                                    }).create();
                    // The dialog cannot be dismissed without a choice, so AppService receives
                    // action_shake_lock only once a level has been picked.
                    shakeLockLevelDialog.setCancelable(false);
                    shakeLockLevelDialog.setCanceledOnTouchOutside(false);
                    shakeLockLevelDialog.show();
                }
            } else {
                Intent intent = new Intent(this,AppService.class);
                intent.setAction("action_shake_lock");
                intent.putExtra("shake_lock",shakePre.isChecked());
                startService(intent);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        String key = preference.getKey();
        if ("app_ver".equals(key)) {
            // four quick taps on the version entry ask for the admin password
            handler.removeCallbacks(clearCounterTask);
            appVerClickCount++;
            LogUtil.log(TAG + " onPreferenceClick appver count:" + appVerClickCount + ",showCodeMenu:" + showCodeMenu);
            // The check on the flag stops a second password dialog while one is open or while the
            // extra entries are shown.
            if (appVerClickCount >= 4 && !showCodeMenu) {
                showCodeMenu = true;
                appVerClickCount = 0;

                final EditText et = new EditText(this);
                et.setText("");
                et.setHint(R.string.hint_pwd);
                et.setMaxLines(1);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et.setTransformationMethod(new PasswordTransformationMethod());
                // The password field accepts at most six characters.
                InputFilter[] filters = {new InputFilter.LengthFilter(6)};
                et.setFilters(filters);
                et.setSelection(et.length());
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.admin_dialog_title)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(et)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null).create();

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Replacing the listener after show() keeps the dialog open after a wrong
                // password, so the user can try again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String code = et.getText().toString();
                                if (Constant.ADMIN_PWD.equals(code)) {
                                    showCodeMenu = true;
                                    dialog.dismiss();
                                    addCodeMenu();
                                } else {
                                    // A wrong password clears the flag but leaves the dialog open,
                                    // so four more taps can open another dialog on top of it.
                                    showCodeMenu = false;
                                    Toast.makeText(SettingActivity.this, getString(R.string.tips_pwd_err),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showCodeMenu = false;
                            }
                        });
            }

            // The count resets three seconds after the last tap. Taps one second apart therefore
            // still reach four.
            handler.postDelayed(clearCounterTask, 3000);
        } else {
            // Every other clickable entry lands here, including the brand logo and the code
            // entries from addCodeMenu; its key is passed to InputDialog.
            inputDialog = new InputDialog(this, key);
            inputDialog.showDialog();

        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log(TAG + " onPause----------");
        // Removing the entries on every pause means that leaving the screen hides them again.
        removeCodeMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        LogUtil.log(TAG + " onDestroy----------");
    }

}
