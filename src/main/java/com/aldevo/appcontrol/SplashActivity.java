/*
 * Shows the start screen and makes sure Bluetooth is on first, asking the system to turn it on if
 * it is off. Once Bluetooth is on, the screen opens MainActivity at once if AppService is already
 * running. Otherwise it shows the splash layout, starts AppService and opens MainActivity two
 * seconds later. The outcome of the Bluetooth request is handled in onActivityResult.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.autouniquesecurityalarm.R;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final int MSG_GO = 1;
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 256;
    private MediaPlayer mediaPlayer;
    /**
     * Any message leads to MainActivity; the check on whether the activity is alive stops a late
     * message from opening MainActivity after this screen has gone.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ActivityUtil.isActivityAlive(SplashActivity.this)) {
                go2Main();
            }
        }
    };

    private void go2Main() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleHelper bleHelper = BleHelper.getInstance(this);
        if (!bleHelper.isBluetoothOpen()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // No layout is set here; it is set once the result of the request arrives.
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
        } else {
            boolean serviceRunning = PhoneUtil.isServiceRunning(this, AppService.class.getName());
            LogUtil.log(TAG + " serviceRunning:" + serviceRunning + ",brand:" + Build.BRAND + ",model:" + Build.MODEL
                    + ",sdkLevel:" + Build.VERSION.SDK_INT + ",release:" + Build.VERSION.RELEASE + ",appVerCode:"
                    + PhoneUtil.getAppVersionCode(this) + ",appVerName:" + PhoneUtil.getAppVersionName(this));
            if (serviceRunning) {
                go2Main();
            } else {
                setContentView(R.layout.activity_splash);
                welcome();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK leads to the welcome delay, and any other result closes the screen apart from the
        // device case below.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            setContentView(R.layout.activity_splash);
            // the Samsung Note 3 reports cancel even when Bluetooth was enabled
            if (PhoneUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
                welcome();
            } else if (resultCode == Activity.RESULT_OK) {
                welcome();
            } else {
                // Refusing to turn on Bluetooth closes the app's entry screen.
                finish();
            }
        }
    }

    private void welcome() {
        startService(new Intent(this, AppService.class));
        // The splash layout stays visible for two seconds before MainActivity opens.
        handler.sendEmptyMessageDelayed(MSG_GO, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
