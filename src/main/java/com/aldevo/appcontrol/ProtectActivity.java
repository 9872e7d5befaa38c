/*
 * Opens a fully transparent 1x1-pixel activity that may also show over the lock screen, then
 * finishes it again. Both are done through two static methods. The instance is stored in a static
 * field when it is created, so closeProtect can finish it from any caller, and onDestroy clears
 * that field.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.aldevo.appcontrol.util.LogUtil;

public class ProtectActivity extends Activity {

	private static ProtectActivity instance = null;

	private static final String TAG = ProtectActivity.class.getSimpleName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Only the latest created instance is kept, so if two are open, closeProtect finishes just
		// that one.
		instance = this;
		// shrink the window to an invisible 1x1 pixel in the bottom-left corner
		Window window = this.getWindow();
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0f;
		lp.x = 0;
		lp.y = 0;
		lp.height = 1;
		lp.width = 1;
		window.setAttributes(lp);
		LogUtil.log(TAG + " onCreate--------------");
	}

	public static void openProtect() {
		Intent it = new Intent(ZuoDunCarApp.getInstance()
				.getApplicationContext(), ProtectActivity.class);
		// The application context is not an activity, so the new-task flag is needed to start an
		// activity from it.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ZuoDunCarApp.getInstance().getApplicationContext().startActivity(it);
	}

	public static void closeProtect() {
		// When no instance is alive, closing does nothing.
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		LogUtil.log(TAG + " onDestroy--------------");
	}
}
