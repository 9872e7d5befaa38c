/*
 * Shows one message in full. The message object arrives serialized in the launching intent under
 * the "msg" key. Its title, publish time and content are copied into three text views once, during
 * creation, and tapping the back image closes the screen.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.JMessage;
import com.aldevo.appcontrol.util.StringUtil;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.Date;

public class MessageDetailActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = MessageDetailActivity.class
			.getSimpleName();

	private JMessage message;

	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvContent;
	private TextView tvTime;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail);
		// The launching intent must carry the message under "msg", the same key the list screen
		// uses when it starts this activity.
		message = (JMessage) getIntent().getSerializableExtra("msg");
		ivBack = findViewById(R.id.iv_back);
		tvTitle = findViewById(R.id.tv_title);
		tvContent = findViewById(R.id.tv_content);
		tvTime = findViewById(R.id.tv_time);

		ivBack.setOnClickListener(this);

		// The views are filled only here, so they show the message as it was passed in. The time
		// below turns seconds into the milliseconds Date expects by multiplying in long
		// arithmetic, e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms.
		tvTitle.setText(message.getTitle());
		// publish time is stored in seconds
		tvTime.setText(StringUtil.DATE_FORMAT.format(new Date(message
				.getPublishTime() * 1000L)));
		tvContent.setText(message.getContent());
	}

	@Override
	public void onClick(final View v) {
		// The back image is the only view wired to this listener, so this identity check is all
		// that is needed to pick the close action.
		if (v == ivBack) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
