package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the ZBar QR scanner screen, which drives the camera (a device not here). It takes
 * the text the user types instead of a scanned code and hands it back as the scanner does:
 * RESULT_OK with the text in the extra "code".
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etCode = new EditText(this);
        Button btnOk = new Button(this);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("code", etCode.getText().toString()));
                finish();
            }
        });
        layout.addView(etCode);
        layout.addView(btnOk);
        setContentView(layout);
    }
}
