/*
 * Lists stored messages and opens one in the detail screen when it is tapped. The list is reloaded
 * from the message service on every resume. That way a message marked read just before the detail
 * screen opened shows as read on return. The inner adapter holds the current list and gives unread
 * rows a new-marker and the brighter colour pair. It also shows the tips view only when there are
 * no rows. Long presses are consumed without any action.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.JMessage;
import com.aldevo.appcontrol.db.JMessageService;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.StringUtil;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.ArrayList;
import java.util.Date;

public class MessageListActivity extends Activity {

	private static final String TAG = MessageListActivity.class
			.getSimpleName();

	private ListView listView;
	private MsgAdapter adapter;
	private JMessageService msgService;

	private TextView tvTips;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			// The parent asks the adapter for the item, so this is the JMessage stored at that
			// row.
			JMessage msg = (JMessage) parent.getItemAtPosition(position);
			// The read flag is saved by id before the detail screen opens. The row on screen is
			// restyled only when onResume reloads the list.
			msgService.updateReadStatus(msg.getId(), true);
			Intent it = new Intent(MessageListActivity.this,
					MessageDetailActivity.class);
			// The detail screen reads this extra back under the same "msg" key, so the two strings
			// must match.
			it.putExtra("msg", msg);
			startActivity(it);
		}
	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent,
				final View view, final int position, final long id) {
			// Returning true marks the long press as handled, so the click listener does not also
			// run and open the message.
			return true;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list);
		msgService = new JMessageService(this);
		listView = findViewById(R.id.list);
		tvTips = findViewById(R.id.tv_tips);
		adapter = new MsgAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(longClickListener);
		LogUtil.log(TAG + " onCreate----------");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume rather than once in onCreate picks up read states changed while the
		// detail screen was in front.
		ArrayList<JMessage> msgs = msgService.getAllMessage();
		adapter.refreshData(msgs);
		LogUtil.log(TAG + " onResume----------");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log(TAG + " onPause----------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy----------");
	}

	class MsgAdapter extends BaseAdapter {

		private ArrayList<JMessage> list;
		private LayoutInflater inflater;

		private int unReadTitleColor;
		private int unReadContentColor;
		private int readTitleColor;
		private int readContentColor;

		/**
		 * Colours are resolved once. Unread rows use white for titles and white_60 for content and
		 * time, while read rows step each of these down one shade.
		 */
		MsgAdapter() {
			inflater = LayoutInflater.from(getApplicationContext());
			unReadTitleColor = MessageListActivity.this.getResources().getColor(
					R.color.white);
			unReadContentColor = MessageListActivity.this.getResources()
					.getColor(R.color.white_60);
			readTitleColor = MessageListActivity.this.getResources().getColor(
					R.color.white_60);
			readContentColor = MessageListActivity.this.getResources().getColor(
					R.color.white_30);
		}

		MsgAdapter(final ArrayList<JMessage> list) {
			this();
			this.list = list;
		}

		/**
		 * Replaces the whole list reference, then uses the new row count to choose the tips
		 * visibility. A null or empty list shows the tips view and hides nothing else.
		 */
		private void refreshData(final ArrayList<JMessage> list) {
			this.list = list;
			notifyDataSetChanged();
			if (getCount() > 0) {
				tvTips.setVisibility(View.GONE);
			} else {
				tvTips.setVisibility(View.VISIBLE);
			}
		}

		private void delItem(final JMessage msg) {
			if (list != null) {
				list.remove(msg);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the adapter can be attached in onCreate before
			// onResume supplies any data.
			return list == null ? 0 : list.size();
		}

		@Override
		public JMessage getItem(final int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Every row reports id 0, so the listeners rely on the position argument rather than
			// the id.
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// A row is inflated only when no recycled view is offered. Its child views are cached
			// in a ViewHolder tag so that recycled rows skip the lookups.
			if (v == null) {
				v = inflater.inflate(R.layout.list_msg_item, null);
				holder = new ViewHolder();
				holder.ivNew = v.findViewById(R.id.iv_new);
				holder.tvTitle = v.findViewById(R.id.tv_title);
				holder.tvContent = v.findViewById(R.id.tv_content);
				holder.tvTime = v.findViewById(R.id.tv_time);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			JMessage msg = getItem(position);

			// Both branches set the marker and all three colours, because a recycled row may still
			// carry the other state's styling.
			if (msg.isRead()) {
				holder.ivNew.setVisibility(View.INVISIBLE);
				holder.tvTitle.setTextColor(readTitleColor);
				holder.tvContent.setTextColor(readContentColor);
				holder.tvTime.setTextColor(readContentColor);
			} else {
				holder.ivNew.setVisibility(View.VISIBLE);
				holder.tvTitle.setTextColor(unReadTitleColor);
				holder.tvContent.setTextColor(unReadContentColor);
				holder.tvTime.setTextColor(unReadContentColor);
			}

			holder.tvTitle.setText(msg.getTitle());
			holder.tvContent.setText(msg.getContent());
			// This uses the same seconds-to-milliseconds conversion as the detail screen but the
			// shorter date format.
			holder.tvTime.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date(
					msg.getPublishTime() * 1000L)));

			return v;
		}

		class ViewHolder {
			ImageView ivNew;
			TextView tvTitle;
			TextView tvContent;
			TextView tvTime;
		}
	}
}
