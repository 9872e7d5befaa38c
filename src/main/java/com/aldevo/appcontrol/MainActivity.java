/*
 * Hosts the app's two tabs, the control screen and the settings screen, as child activities of a
 * TabActivity, and starts AppService when created. The "tabIndex" intent extra picks the tab on
 * create and on each new intent, and tab changes write the index back. A static reference to the
 * running instance lets ControlActivity request the camera permission through it, and the result
 * returns to ControlActivity as an ACTION_SCAN_CODE broadcast. It registers a connection listener
 * with the shared BleHelper and removes it on destroy. The back key asks for confirmation before
 * stopping the service and finishing.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.Arrays;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener,ActivityCompat.OnRequestPermissionsResultCallback{
	private static final String TAG = MainActivity.class.getSimpleName();
	public static final String ACTION_RECEIVE_NEWS = "action_receive_news";
	public static final String ACTION_UPDATE_CARNUM = "action_update_carnum";
	public static final int TAB_CONTROL = 0;
	public static final int TAB_SETTING = 1;
	public TabHost tabHost;
	private SharedPreferences mSetting;
	private BleHelper bleHelper;
	private int tabIndex;
	private boolean fromUser = false;
	private AlertDialog newsTipsDialog;
	/**
	 * Registered for ACTION_RECEIVE_NEWS in onCreate and unregistered in onDestroy; onReceive
	 * ignores every broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};
	/**
	 * ControlActivity passes this code when it asks for the camera. It equals
	 * REQUEST_CODE_WRITE_PERMISSION, so camera results are handled in the same branch as storage
	 * results.
	 */
	public static final int REQUEST_CODE_PERMISSION = 1;
	private IBaseCallback callback = new IBaseCallback() {
		@Override
		public void onDataCallback(CallbackData data) {
		}

		@Override
		public void onBleStateChanged(final CONNECTION_STATE state) {
			LogUtil.log(TAG+" onBleStateChanged-------------state:"+state+",alive:"+ActivityUtil.isActivityAlive(MainActivity.this));
			// Returns early once the activity is no longer alive; otherwise the work moves to the
			// UI thread through runOnUiThread.
			if(!ActivityUtil.isActivityAlive(MainActivity.this)){
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(state==CONNECTION_STATE.CONNECTED){
						String name = mSetting.getString("unlock_code", "");
						// the code itself stays out of the log
						LogUtil.log(TAG+" connect dname set:"+!TextUtils.isEmpty(name));
					}else if(state==CONNECTION_STATE.CONNECTING){
					}
				}
			});
		};
	};
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
	 * newer MainActivity keeps its reference. It is null when no instance exists.
	 */
	private static MainActivity mainActivity;
	public static MainActivity getMainActivity(){
		return mainActivity;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		setContentView(R.layout.activity_main);
		// The service runs apart from the tabs, and the back-key dialog is what stops it.
		startService(new Intent(this, AppService.class));
		// Falls back to the control tab when the launching intent has no tabIndex extra.
		tabIndex = getIntent().getIntExtra("tabIndex", TAB_CONTROL);
		LogUtil.log(TAG+" onCreate-------------tabIndex:"+tabIndex);
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		bleHelper = BleHelper.getInstance(this);
		// Paired with unRegistListener in onDestroy.
		bleHelper.registListener(callback);
		fromUser = false;
		IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECEIVE_NEWS);
        registerReceiver(receiver, filter);

	      this.tabHost = findViewById(android.R.id.tabhost);
	      this.tabHost.setup();
	      int[] tvId={R.string.controller,R.string.setting};
	      int[] imgId={R.drawable.ic_tab_control,R.drawable.ic_tab_setting};
	      // Tab i gets the tag "tab" + (i + 1), giving tab1 and tab2, and onTabChanged depends on
	      // that form to recover the index.
	      Class[] activitys=new Class[]{ControlActivity.class,SettingActivity.class}; 
	      for (int i = 0; i < 2; i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
				TextView tv = view.findViewById(R.id.tv_tab);
				tv.setText(tvId[i]);
				// The negative padding pulls the label closer to the icon above it.
				tv.setCompoundDrawablePadding(-20);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, imgId[i], 0,0);
				tabHost.addTab(tabHost.newTabSpec("tab" + (i + 1))
		                .setIndicator(view)
		                .setContent(new Intent(this, activitys[i])));
			}
	      // Registered after the tabs are added: adding the first tab selects it, and the listener
	      // would overwrite tabIndex before it is applied.
	      tabHost.setOnTabChangedListener(this);
	      tabHost.setCurrentTab(tabIndex);
	      bleHelper.isBluetoothOpen();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtil.log(TAG+" onResume-------------");
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause-------------");
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A relaunch carrying tabIndex 1 switches straight to the settings tab, and one without
		// the extra returns to the control tab.
		tabIndex = intent.getIntExtra("tabIndex", TAB_CONTROL);
		LogUtil.log(TAG+" onNewIntent-------------tabIndex:"+tabIndex);
		tabHost.setCurrentTab(tabIndex);
	}
	private static final int REQUEST_CODE_WRITE_PERMISSION = 1;  
    /**
     * On API 23 and above, asks for write access to external storage when it is not yet granted;
     * otherwise it only logs. It returns false on every path.
     */
    private boolean checkPermission() {  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);  
            if (result != PackageManager.PERMISSION_GRANTED) {// 如果没有写sd卡权限  
                LogUtil.log(TAG+" checkPermission not grant-------------");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_PERMISSION);  
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){  
                    LogUtil.log(TAG+" checkPermission tips-------------");
                }  
            }else{
                LogUtil.log(TAG+" checkPermission ok-------------");
            }  
        }else {
        	LogUtil.log(TAG+" checkPermission low system-------------");
		}  
      return false;  
    } 
    @Override  
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {  
        super.onRequestPermissionsResult(requestCode, permission, grantResults);  
        LogUtil.log(TAG+" onRequestPermissionsResult permissions:"+Arrays.toString(permission)+",grantResults:"+Arrays.toString(grantResults));
        // Because both request codes are 1, this branch also receives the camera request made by
        // ControlActivity. Each permission is matched with its result by index, and a granted
        // camera permission sends the broadcast that makes ControlActivity open the scanner. A
        // granted storage permission needs nothing here.
        if(requestCode==REQUEST_CODE_WRITE_PERMISSION){  
        	 int len = permission==null?0:permission.length;
        	 if (len > 0) {
        		 for (int i = 0; i < len; i++) {
        			 if(permission[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)&&grantResults[i]==PackageManager.PERMISSION_GRANTED){
                     }else if(permission[i].equals(Manifest.permission.CAMERA)&&grantResults[i]==PackageManager.PERMISSION_GRANTED){
                         LogUtil.log(TAG+" onRequestPermissionsResult sendBroadcast----");
                         sendBroadcast(new Intent(ControlActivity.ACTION_SCAN_CODE));
                     }
				}
			}
        }  
    }  
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is caught, and returning true consumes it, so the default
		// back handling never finishes the activity directly. The up event and all other keys pass
		// to the superclass.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.tips_exist);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming stops AppService and then finishes the activity;
							// cancelling only closes the dialog.
							fromUser = true;
							Intent intent = new Intent(MainActivity.this, AppService.class);
							MainActivity.this.stopService(intent);
							MainActivity.this.finish();
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void onTabChanged(String tabId) {
		// Turns the tag back into an index: "tab2" becomes 2 and then 1, which is TAB_SETTING.
		int id = Integer.valueOf(tabId.replace("tab", ""));
        tabIndex = id - 1;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG+" onDestroy------"+"fromUser:"+fromUser+",serviceRunning:"+PhoneUtil.isServiceRunning(this, AppService.class.getName()));
		bleHelper.unRegistListener(callback);
		unregisterReceiver(receiver);
		if (mainActivity == this) {
			mainActivity = null;
		}
	}

	/**
	 * Builds a form with name, phone and car-number fields; the back key and touches outside
	 * cannot dismiss it.
	 */
	private void showRegistDialog(){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.dp15);
		layout.setPadding(pad, pad, pad, pad);
		final EditText etName = new EditText(this);
		etName.setHint(R.string.username);
		etName.setLines(1);
		layout.addView(etName);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = pad;
		final EditText etPhone = new EditText(this);
		etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		etPhone.setHint(R.string.phone);
		etPhone.setLines(1);
		layout.addView(etPhone, params);
		final EditText etCarNum = new EditText(this);
		etCarNum.setHint(R.string.car_num);
		etCarNum.setLines(1);
		layout.addView(etCarNum, params);
		// The positive button is created with a null listener, and its click handler is replaced
		// after show(). getButton returns the button only once the dialog is shown, and the
		// replaced handler does not close the dialog on its own, so failed validation keeps it
		// open.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(android.R.string.ok, null).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = etName.getText().toString().trim();
				String phone = etPhone.getText().toString().trim();
				String num = etCarNum.getText().toString().trim();
				// Fields are checked in the order name, phone, car number. The first empty one
				// shows its toast and leaves the dialog open.
				if(TextUtils.isEmpty(name)){
					Toast.makeText(MainActivity.this, R.string.tips_name_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(phone)){
					Toast.makeText(MainActivity.this, R.string.tips_phone_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(num)){
					Toast.makeText(MainActivity.this, R.string.tips_carnum_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Dismissed only once all three trimmed fields are non-empty.
				dialog.dismiss();
				boolean opened = bleHelper.isBluetoothOpen();
				if(!opened){
					
					
				}else{
					switch (tabIndex) {
					case TAB_CONTROL:
						
						break;
					case TAB_SETTING:
						
						break;

					default:
						break;
					}
				}
			}
		});
	}
}
