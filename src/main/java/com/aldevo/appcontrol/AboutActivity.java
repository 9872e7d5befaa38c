/*
 * Shows the about screen from the activity_about layout and logs each lifecycle step (create,
 * resume, pause, destroy) through LogUtil, prefixing every entry with the class name.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.autouniquesecurityalarm.R;

public class AboutActivity extends Activity implements View.OnClickListener {
    /**
     * The simple class name is the log prefix, so an entry reads like "AboutActivity
     * onResume----------".
     */
    private static final String TAG = AboutActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        LogUtil.log(TAG+" onCreate----------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(TAG+" onResume----------");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log(TAG+" onPause----------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.log(TAG+" onDestroy----------");
    }

    @Override
    public void onClick(View view) {

    }
}
