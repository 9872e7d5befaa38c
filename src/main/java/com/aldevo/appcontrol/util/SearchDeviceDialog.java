/*
 * Shows BLE devices in a ListView backed by the inner BleAdapter, which keeps one entry per
 * address. Tapping a row dismisses the dialog and then passes that BleDevice to the
 * IDeviceSelectedListener given to the public constructor. Views, the adapter and the BleHelper
 * instance are only set in onCreate, so they stay null until the dialog is first created.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.BleDevice;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceDialog extends Dialog {

    /**
     * Held as an Activity; onCreate passes it to BleHelper.getInstance, and the inflater used for
     * rows is built from it.
     */
    private Activity context;
    private LayoutInflater inflater;

    private TextView tvTitle;
    private ProgressBar pb;
    private Button btnScan;
    private ListView listView;
    private BleAdapter adapter;

    private BleHelper bleHelper;
    private IDeviceSelectedListener deviceSelectedListener;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };


    /**
     * Private, so every instance gets the searchDeviceDialog theme through the public constructor.
     */
    private SearchDeviceDialog(Activity context, int themeResId) {
        super(context, themeResId);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public SearchDeviceDialog(Activity context, IDeviceSelectedListener listener) {
        this(context, R.style.searchDeviceDialog);

        deviceSelectedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list);

        bleHelper = BleHelper.getInstance(context);

        tvTitle = findViewById(R.id.tv_title);
        pb = findViewById(R.id.pb);
        btnScan = findViewById(R.id.button_scan);
        listView = findViewById(R.id.list);

        adapter = new BleAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        btnScan.setOnClickListener(onClickListener);

        // Touches outside the dialog do not close it; a row tap dismisses it.
        setCanceledOnTouchOutside(false);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Dismissed before the listener runs, so the dialog is already closing when the
            // callback fires; a null listener is simply skipped.
            dismiss();

            // getItemAtPosition reaches BleAdapter.getItem, so this is the device shown at
            // position i.
            BleDevice item = (BleDevice) adapterView.getItemAtPosition(i);

            if (deviceSelectedListener != null) {
                deviceSelectedListener.onDeviceSelected(item);
            }
        }
    };


    /**
     * Neither addBleDevice nor clearData calls notifyDataSetChanged, so the caller has to do so
     * before the list redraws.
     */
    class BleAdapter extends BaseAdapter {
        private List<BleDevice> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart; the click handler works by
            // position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row when one is passed in; otherwise inflates list_device_item and
            // stores its two TextViews in a ViewHolder set as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_device_item, null);
                holder = new ViewHolder();
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvMac = convertView.findViewById(R.id.tv_mac);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BleDevice item = getItem(position);
            holder.tvName.setText(item.deviceName);
            holder.tvMac.setText(item.address);

            return convertView;
        }

        /**
         * Adds the device only if no listed device has an equal address string, so a repeated scan
         * result for the same address is dropped; the return value tells whether it was added.
         */
        public boolean addBleDevice(BleDevice device) {
            boolean addable = true;
            for (BleDevice temp : list) {
                if (temp.address.equals(device.address)) {
                    addable = false;
                    break;
                }
            }
            if (addable) {
                list.add(device);
                return true;
            }
            return false;
        }

        /**
         * Returns the live list rather than a copy; changes made through it skip the address
         * check.
         */
        public List<BleDevice> getData() {
            return list;
        }

        public void clearData() {
            list.clear();
        }

        class ViewHolder {
            TextView tvName;
            TextView tvMac;
        }
    }

    /**
     * Receives the tapped device after the dialog has been dismissed.
     */
    public interface IDeviceSelectedListener {
        void onDeviceSelected(BleDevice device);
    }
}
