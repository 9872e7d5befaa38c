/*
 * Posts a User's profile and phone fields as an 'addUser' request to the URL in preference
 * 'user_server_url', which has a built-in fallback. uploadUserSync makes the blocking request and
 * counts only a parsed RequestResult with isSuccess true as success. The AsyncTask runs it on a
 * worker thread through doInBackground and hands the Boolean result to onPostExecute.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.aldevo.appcontrol.ZuoDunCarApp;
import com.aldevo.appcontrol.bean.RequestResult;
import com.aldevo.appcontrol.bean.User;

import java.util.HashMap;
import java.util.Map;

public class UploadUserInfoTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = UploadUserInfoTask.class.getSimpleName();
    private Context context;
    private User user;

    public UploadUserInfoTask(Context context, User user) {
        this.context = context;
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread; the returned Boolean is delivered to onPostExecute
        // on the main thread.
        return uploadUserSync(user);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * A null user, an empty response, unparseable JSON or a result that is not successful all
     * return false. It blocks until NetUtils.doPost returns, so callers run it off the main
     * thread, as doInBackground does.
     */
    public static boolean uploadUserSync(User user) {
        boolean success = false;
        if (user != null) {
            // These keys are the form field names sent to the server with the user's values.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("action", "addUser");
            parameters.put("username", user.getUserName());
            parameters.put("phone", user.getPhoneNum());
            parameters.put("city", user.getCity());
            parameters.put("carnum", user.getCarNum());
            parameters.put("imei", user.getPhoneImei());
            parameters.put("brand", user.getPhoneBrand());
            parameters.put("model", user.getPhoneModel());
            parameters.put("version", user.getPhoneSysVer());

            String url = PreferenceManager.getDefaultSharedPreferences(ZuoDunCarApp.getInstance())
                    .getString("user_server_url", "http://203.0.113.10/zuoduncar/user");

            // synchronous request
            String res = NetUtils.doPost(url, parameters);
            LogUtil.log(TAG + " upload res:" + res);
            if (!TextUtils.isEmpty(res)) {
                // a body that is not JSON, or a blank one (null), is a failed upload
                try {
                    RequestResult<User> result = new Gson().fromJson(res, new TypeToken<RequestResult<User>>() {}.getType());
                    if (result != null && result.isSuccess()) {
                        success = true;
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }
}
