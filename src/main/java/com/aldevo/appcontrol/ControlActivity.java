/*
 * Shows the car remote-control screen. The lock, unlock, find-car, trunk and start buttons each
 * send a command byte through the shared BleHelper while held, with a sound where one is set and a
 * short light flash. Pressing a button asks AppService to pause its auto-lock, and releasing it
 * resumes the auto-lock. Sending lasts at least the configured send duration, counted from the
 * press, even on a short tap. A receiver keeps the Bluetooth and signal icons in step with
 * broadcasts and opens the code scanner on request, scanned codes of ten characters are saved to
 * default preferences, and one MediaPlayer plays every sound, guarded by a list holding the sound
 * in progress.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.ArrayList;

public class ControlActivity extends Activity{
	private static final String TAG = ControlActivity.class.getSimpleName();
	private BleHelper bleHelper;
	private ImageView ivSignal,ivScan,ivBtState;
	private ImageView ivFindCar,ivWeiXiang,ivLock,ivUnlock,ivStart;
	private TextView tvTitle;
	private MediaPlayer mediaPlayer;
	private SharedPreferences mSetting;
	private View vLight;
	/**
	 * Broadcast action that makes this screen open the scanner. MainActivity sends it after the
	 * camera permission is granted, because the permission request goes through that activity.
	 */
	public static final String ACTION_SCAN_CODE = "action_scan_code";
	/**
	 * Registered in onCreate and unregistered in onDestroy. A Bluetooth state other than on or off
	 * changes nothing, and that includes the default 0 used when the extra is missing.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.log(TAG+" onReceive action:"+action);
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					initBtState(true);
					LogUtil.log(TAG+" onReceive bluetooth on---------------");
					break;
				case BluetoothAdapter.STATE_OFF:
					initBtState(false);
					LogUtil.log(TAG+" onReceive bluetooth off-------------");
					break;

				default:
					break;
				}
			}else if("action_start_send".equals(action)){
				// The selected signal icon marks a command being sent, and the normal icon comes
				// back once sending stops.
				initSignalView(R.drawable.car10_net_sel);
			}else if("action_stop_send".equals(action)){
				initSignalView(R.drawable.car10_net_nor);
			}else if(ACTION_SCAN_CODE.equals(action)){
				goScan();
			}
		}
	};
	private int engineClickCount = 0;
	private Runnable counterTask = new Runnable() {
		
		@Override
		public void run() {
			engineClickCount = 0;
		}
	};
	/**
	 * Time of the latest ACTION_DOWN, used on release to work out how long the button was held.
	 */
	private long startTouchTime = 0;
	/**
	 * Shared by all five command buttons. It returns false so the view still handles the event
	 * itself and its click listener can fire.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Intent intentPause = new Intent(ControlActivity.this,AppService.class);
				intentPause.setAction("pause_down_auto_lock");
				startService(intentPause);
				startTouchTime = System.currentTimeMillis();
				// Any stop still pending from the previous release is cancelled and the current
				// send is stopped first. A new press is then never cut short by an older timer,
				// and only one command is sent at a time.
				handler.removeCallbacks(stopSendTask);
				bleHelper.stopSend();
				if(v==ivLock){
					// Each button maps to a command byte looked up by key through PhoneUtil, and
					// every startSend call here passes true as its second argument.
					byte scmd = PhoneUtil.getCmd("lock_code");
					bleHelper.startSend(scmd, true);
					playSound(R.raw.lock, 1, 1);
					splashLight();
					restoreCarBg();
				}else if(v==ivUnlock){
					byte scmd = PhoneUtil.getCmd("unlock_code");
					bleHelper.startSend(scmd, true);
					playSound(R.raw.unlock, 1, 1);
					splashLight();
					restoreCarBg();
				}else if(v==ivFindCar){
					byte scmd = PhoneUtil.getCmd("find_car_code");
					bleHelper.startSend(scmd, true);
					splashLight();
					restoreCarBg();
				}else if(v==ivWeiXiang){
					byte scmd = PhoneUtil.getCmd("tailbox_code");
					bleHelper.startSend(scmd, true);
					splashLight();
					restoreCarBg();
					// The command starts sending at once, but the trunk sound waits 2000 ms and is
					// cancelled on release, so it plays only when the button is held at least two
					// seconds.
					handler.removeCallbacks(playWeiXiangSoundTask);
					handler.postDelayed(playWeiXiangSoundTask, 2000);
				}else if(v==ivStart){
					byte scmd = PhoneUtil.getCmd("start_code");
					bleHelper.startSend(scmd, true);
					splashLight();
					restoreCarBg();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Intent intent = new Intent(ControlActivity.this, AppService.class);
				intent.setAction("pause_up_auto_lock");
				startService(intent);
				LogUtil.log(TAG+" onTouch up------");
				if(v==ivWeiXiang){
					handler.removeCallbacks(playWeiXiangSoundTask);
				}
				// Works out how much of the minimum send time is left. With a delay of 1000 ms and
				// a 300 ms press, stopSendTask runs 700 ms after release; with a 1500 ms press,
				// sending stops at once.
				long delay = Constant.getSendCodeDuration(ControlActivity.this);
				long pressTime = System.currentTimeMillis() - startTouchTime;
				if (pressTime < delay) {
					handler.postDelayed(stopSendTask,
							delay - pressTime);
				} else {
					bleHelper.stopSend();
				}
				break;

			default:
				break;
			}
			return false;
		}
	};
	/**
	 * Request code that routes the scanner's result back to onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 2019;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==ivScan){
				// On API 23 and above without the camera permission, the request is made on
				// MainActivity instead of here. A grant there broadcasts ACTION_SCAN_CODE, and
				// this activity's receiver then starts the scan.
				if (Build.VERSION.SDK_INT >= 23) {
					int ret = ContextCompat.checkSelfPermission(ControlActivity.this, Manifest.permission.CAMERA);
					if (ret != PackageManager.PERMISSION_GRANTED) {
						LogUtil.log(TAG+" request camera permission----------");
						ActivityCompat.requestPermissions(MainActivity.getMainActivity(), new String[] { Manifest.permission.CAMERA }, MainActivity.REQUEST_CODE_PERMISSION);
					}else{
						LogUtil.log(TAG+" start scan----------");
						goScan();
					}
				}else{
					LogUtil.log(TAG+" start scan----------");
					goScan();
				}
			}
		}
	};
	/**
	 * Main-thread handler used only for delayed runnables; it handles no messages of its own.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	private Runnable stopSendTask = new Runnable() {
		
		@Override
		public void run() {
			bleHelper.stopSend();
		}
	};
	private Runnable playWeiXiangSoundTask = new Runnable() {
		
		@Override
		public void run() {
			playSound(R.raw.trunk, 1, 1);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		// One MediaPlayer is reused for every sound and released in onDestroy.
		mediaPlayer = new MediaPlayer();
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		bleHelper = BleHelper.getInstance(this);
		tvTitle = findViewById(R.id.tv_title);
		ivSignal = findViewById(R.id.iv_signal);
		ivBtState = findViewById(R.id.iv_bt);
		ivScan = findViewById(R.id.iv_scan);
		vLight = findViewById(R.id.iv_light);
		ivFindCar = findViewById(R.id.iv_find_car);
		ivWeiXiang = findViewById(R.id.iv_taibox);
		ivLock = findViewById(R.id.iv_lock);
		ivUnlock = findViewById(R.id.iv_unlock);
		ivStart = findViewById(R.id.iv_start);
		// ivScan has only a click listener. The five command buttons have both listeners, and
		// their work is done in the touch listener.
		ivScan.setOnClickListener(onClickListener);
		ivFindCar.setOnClickListener(onClickListener);
		ivWeiXiang.setOnClickListener(onClickListener);
		ivLock.setOnClickListener(onClickListener);
		ivUnlock.setOnClickListener(onClickListener);
		ivStart.setOnClickListener(onClickListener);
		ivFindCar.setOnTouchListener(touchListener);
		ivWeiXiang.setOnTouchListener(touchListener);
		ivLock.setOnTouchListener(touchListener);
		ivUnlock.setOnTouchListener(touchListener);
		ivStart.setOnTouchListener(touchListener);
		LogUtil.log(TAG+" onCreate----------");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("action_start_send");
		filter.addAction("action_stop_send");
		filter.addAction(ACTION_SCAN_CODE);
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume. When Bluetooth is off, the icon is set to off and the system
		// enable dialog opens; its answer comes back to onActivityResult with REQCODE_OPEN_BT.
		if(!bleHelper.isBluetoothOpen()){
			initBtState(false);
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, BleHelper.REQCODE_OPEN_BT);
		}else{
			initBtState(true);
		}
		String carNum = PhoneUtil.getCarNum();
		tvTitle.setText(carNum);
		LogUtil.log(TAG+" onResume-----------");
	}

	private void startAnim() {

	}

	private void startCarAnim() {
	}

	private void restoreCarBg() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==BleHelper.REQCODE_OPEN_BT){
			// Declining to turn Bluetooth on closes this screen, but a cancelled result on a
			// Samsung Note 3 counts as success.
			if((PhoneUtil.isSamsungNote3() && resultCode==RESULT_CANCELED)||resultCode==RESULT_OK){
				
			}else{
				finish();
			}
		}else if(requestCode==REQUEST_CODE_SCAN&&resultCode==RESULT_OK){
			// A code is saved only when it is non-empty and exactly ten characters long after
			// trimming. For example, " ABC1234567 " is stored as "ABC1234567", while a
			// nine-character code is ignored.
			String content = data.getStringExtra("code");
			LogUtil.log(TAG+" onActivityResult content:"+content);
			if(!TextUtils.isEmpty(content)){
				if(content.trim().length()==10){
					PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putString("phone_identity", content.trim()).commit();
				}
			}
		}
	}
	
	private void initBtState(boolean enable){
		ivBtState.setImageResource(enable ? R.drawable.bt_on : R.drawable.bt_off);
	}
	/** 汽车遮光效果闪动 */
	private void splashLight(){
		// Shows the overlay for 200 ms. The hide step is skipped if the activity is no longer
		// alive by then.
		vLight.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(ActivityUtil.isActivityAlive(ControlActivity.this)){
					vLight.setVisibility(View.GONE);
				}
			}
		}, 200);
	}
	
	private void goScan(){
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}
	private void initSignalView(int resId){
		ivSignal.setImageResource(resId);
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause-----------");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player created in onCreate and drops the reference before the receiver is
		// removed.
		mediaPlayer.release();
		mediaPlayer = null;
		unregisterReceiver(receiver);
		LogUtil.log(TAG+" onDestroy-----------");
	}

	/** 当前播放的声音(点击模式阻止其他声音) */
	private ArrayList<Integer> cacheSound = new ArrayList<Integer>();
	/**
	 * count is the play number within the current sequence, starting at 1, and repeatCount is the
	 * total. For example, playSound(x, 1, 3) plays x three times, each completion calling back
	 * with count + 1, and the last completion clears cacheSound. A call with count 1 and a new
	 * resId stops any current sound first. A follow-up call whose resId has left cacheSound, for
	 * example through stopPlaySound, returns without playing, which ends the chain.
	 */
	private void playSound(final int resId, final int count, final int repeatCount) {
		try {
			if (count == 1 && !cacheSound.contains(resId)) {
				stopPlaySound();
				cacheSound.add(resId);
			} else if (count > 1 && !cacheSound.contains(resId)) {
				return;
			}
			LogUtil.log(TAG + " playSound resId:" + resId + ",count:" + count + ",repeat:" + repeatCount);
			// reset comes before setDataSource so the same player can be reused after an earlier
			// prepare or stop.
			mediaPlayer.reset();
			// The raw resource is reached through an android.resource URI built from the package
			// name and the resource id.
			mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// If another sound has taken over and cleared the list, this completion does
					// nothing.
					if (!cacheSound.contains(resId)) return;
					if (count + 1 <= repeatCount) {
						playSound(resId, count + 1, repeatCount);
					} else {
						cacheSound.clear();
					}
				}
			});
			// prepare runs synchronously. A failure here or above is caught and logged, and that
			// sound is skipped.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log(TAG + " playSound err-------------:" + e.getMessage());
		}
	}

	/** 停止播放 */
	private void stopPlaySound() {
		LogUtil.log(TAG + " stopPlaySound-------------");
		// The list is cleared only while something is playing; a call made while idle leaves
		// cacheSound as it is.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			cacheSound.clear();
		}
	}
}
