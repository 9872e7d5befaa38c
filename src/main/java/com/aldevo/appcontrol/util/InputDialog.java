/*
 * Shows a one-field settings dialog. The constructor's type string decides how the field is set
 * up, how the input is checked and where it is saved. showDialog fills the field from the stored
 * or current value and saves accepted input to the default shared preferences. Empty or rejected
 * input shows a toast and leaves the dialog open. For the phone identity type, saving also starts
 * a send through BleHelper, and a timer stops that send after the configured duration. The text
 * read on the last OK press is kept for getInputVal.
 */
package com.aldevo.appcontrol.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.autouniquesecurityalarm.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance serves one type. Every showDialog call builds a new dialog, but all of them write
 * the same inputVal.
 */
public class InputDialog {

    private static final String TAG = InputDialog.class.getSimpleName();

    private Context context;
    /**
     * Holds the trimmed text from the latest OK press, even when validation then rejects it, and
     * is null until OK is first pressed. For car numbers it keeps the text as typed, before
     * upper-casing.
     */
    private String inputVal;
    /**
     * Picks the branch in showDialog and in its OK handler. Apart from the four named types, it
     * must be the name of a string resource, and it is also the preferences key.
     */
    private String type;
    private int changePwdStep;

    private BleHelper bleHelper;

    public InputDialog(Context context, String type) {
        this.context = context;
        this.type = type;
        bleHelper = BleHelper.getInstance(context);
    }

    /**
     * Builds the field for the type, shows the dialog and then replaces the OK handler; Cancel
     * keeps its default dismiss.
     */
    public void showDialog() {
        final EditText et = new EditText(context);
        et.setMaxLines(1);
        String code = "";
        String title = "";
        int codeResId;
        // content view of the dialog; the phone identity dialog wraps the input in a layout
        View view = et;
        // Starts from the current app name and is capped at 32 characters.
        if (type.equals("brand_logo")) {
            et.setText(PhoneUtil.getAppName());
            et.setHint(R.string.hint_brand_logo);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(32);
            et.setFilters(filters);
            et.setSelection(et.length());
            title = context.getString(R.string.brand_logo);
        } else if (type.equals("car_num")) {
            // Shows the stored plate text, or an empty field on first use, and allows at most 7
            // characters.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String carNum = pref.getString("car_num", "");
            et.setText(carNum);
            et.setHint(R.string.hint_car_num);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(7);
            et.setFilters(filters);

            et.setSelection(et.length());
            title = context.getString(R.string.hint_car_num);
        } else if (type.equals("phone_identity")) {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            // The label shows the formatted current identity, while the field starts from
            // PhoneUtil's unformatted identity string.
            String cur = StringUtil.formatPhoneIdentity(PhoneUtil.getIdentifyId());
            TextView t = new TextView(context);
            t.setText(context.getString(R.string.cur_phone_identity, cur));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            t.setPadding(PhoneUtil.dp2px(10),
                PhoneUtil.dp2px(10), PhoneUtil.dp2px(10),
                PhoneUtil.dp2px(10));
            ll.addView(t);

            String identity = PhoneUtil.getPhoneIdentityStr();
            LogUtil.log(TAG + " curPhoneIdentity:" + cur + ",phoneIdentity:" + identity);
            et.setText(identity);
            et.setSelection(et.length());
            title = context.getString(R.string.hint_phone_identity);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(10);
            et.setFilters(filters);

            // Only hex digits can be typed, and the filter caps the text at 10 of them. OK accepts
            // exactly 10, e.g. 0A1b2C3d4E.
            et.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefABCDEF"));

            ll.addView(et);
            view = ll;
        } else if (type.equals("send_code_duration")) {
            // The title names the setting through the string resource whose name equals the type.
            // The field takes only digits, up to 4, so 0 to 9999 can be typed, and OK accepts 50
            // to 1000.
            codeResId = context.getResources().getIdentifier(type, "string",
                context.getPackageName());
            code = context.getString(codeResId);
            String defVal = Constant.DEFAULT_CODE.get(type);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String val = pref.getString(type, defVal);
            et.setText(val);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(4);
            et.setFilters(filters);
            et.setSelection(et.length());
            title = context.getString(R.string.hint_, code);
        } else {
            // The type must name an existing string resource, because getIdentifier returns 0
            // otherwise and getString then throws. The field starts from the stored value or the
            // default from Constant.DEFAULT_CODE and is capped at 4 characters.
            codeResId = context.getResources().getIdentifier(type, "string", context.getPackageName());
            code = context.getString(codeResId);
            String defVal = Constant.DEFAULT_CODE.get(type);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String val = pref.getString(type, defVal);
            et.setText(val);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(4);
            et.setFilters(filters);
            et.setSelection(et.length());
            title = context.getString(R.string.hint_code_, code);
        }


        // The OK button gets a null listener here so that the builder's automatic dismiss is not
        // used; its real handler is set after show().
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
            .setIcon(android.R.drawable.ic_dialog_info).setView(view)
            .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();

        // getButton returns the button only once the dialog has been shown, so this must come
        // after show(). The dialog now closes only where dismiss() is called, so rejected input
        // stays open for correction.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputVal = et.getText().toString().trim();
                if (!TextUtils.isEmpty(inputVal)) {
                    if (type.equals("car_num")) {
                        dialog.dismiss();
                        // The text is upper-cased before saving, e.g. ab123 is stored as AB123.
                        String carnum = inputVal.toUpperCase();
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("car_num", carnum).commit();
                    } else if (type.equals("send_code_duration")) {
                        // The number input type limits this to digits. For example, 30 or 1200
                        // shows the error toast, while 500 is stored as the string 500.
                        int time = Integer.valueOf(inputVal);
                        if (time >= 50 && time <= 1000) {
                            dialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("send_code_duration", inputVal).commit();
                        } else {
                            Toast.makeText(context,
                                context.getString(R.string.send_code_duration_err), Toast.LENGTH_SHORT).show();
                        }
                    } else if (type.equals("brand_logo")) {
                        dialog.dismiss();
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("brand_logo", inputVal).commit();
                    } else if (type.equals("phone_identity")) {
                        if (inputVal.length() != 10) {
                            Toast.makeText(context, R.string.tips_phone_identity_err, Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();

                            // The old value is read before it is overwritten, so isChanged
                            // compares against the previous identity. The result is only logged,
                            // and the send below runs whether or not the value changed.
                            String indentity = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(type, "");
                            boolean isChanged = !inputVal.equals(indentity);

                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(type, inputVal).commit();

                            LogUtil.log(TAG + " indentity:" + indentity + ",inputVal:" + inputVal +",isChanged:" + isChanged);

                            // Starts sending the identity update. The timer stops it after
                            // Constant.getSendCodeDuration milliseconds on the timer's own thread,
                            // and cancel() then ends that thread.
                            bleHelper.startSend(Constant.UPDATE_INDENTITY,true);

                            long duration = Constant.getSendCodeDuration(context);
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    LogUtil.log(TAG + " indentity delay---111---");
                                    bleHelper.stopSend();
                                    t.cancel();
                                }
                            }, duration);
                        }
                    } else {
                        // Any other code is saved as typed, with the type as its key.
                        dialog.dismiss();
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(type, inputVal).commit();
                    }
                } else {
                    // Empty or whitespace-only input keeps the dialog open, and the toast names
                    // the missing field.
                    if (type.equals("car_num")) {
                        Toast.makeText(context, context.getString(R.string.tips_code_empty,
                            context.getString(R.string.car_num)), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("phone_identity")) {
                        Toast.makeText(context, context.getString(R.string.tips_code_empty,
                            context.getString(R.string.phone_identity)), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("brand_logo")){
                        Toast.makeText(context, context.getString(R.string.tips_code_empty,
                                context.getString(R.string.brand_logo)), Toast.LENGTH_SHORT).show();
                    } else {
                        int codeResId = context.getResources().getIdentifier(type, "string", context.getPackageName());
                        String code = context.getString(codeResId);
                        Toast.makeText(context, context.getString(R.string.tips_code_empty, code),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Posts an editUser form with the four given fields from a background thread and only logs the
     * reply. doInBackground returns null, so onPostExecute gets no result.
     */
    class EditTask extends AsyncTask<Void, Void, Void> {
        String username;
        String phone;
        String imei;
        String carnum;

        EditTask(String username, String phone, String imei, String carnum) {
            this.username = username;
            this.phone = phone;
            this.imei = imei;
            this.carnum = carnum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Map<String, Object> args = new HashMap<>();
            args.put("action", "editUser");
            args.put("username", username);
            args.put("phone", phone);
            args.put("imei", imei);
            args.put("carnum", carnum);
            String res = NetUtils.doPost("http://203.0.113.10/example/user", args);
            LogUtil.log(TAG + " edit user args:" + args + ",res:" + res);
            return null;
        }
    }

    /**
     * showDialog returns right after show(), so this holds the user's text only after OK has been
     * pressed.
     */
    public String getInputVal() {
        return inputVal;
    }

}
