/*
 * Logs through android.util.Log under one fixed tag, and can append timestamped lines to files in
 * the directory set by init.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class LogUtil {

    public static String LOG_DIR;
    public static final String TAG = "Autorus";

    /**
     * Call this before saveLog; until then LOG_DIR is null and saveLog returns false.
     */
    public static void init(Context context) {
        LOG_DIR = context.getExternalFilesDir(null) + "/Log";
    }

    /**
     * obj must not be null, since toString() is called on it.
     */
    public static void log(Object obj) {
        Log.i(TAG, obj.toString());
    }

    private static boolean saveLog(String fileName, String txt) {
        try {
            File dir = new File(LOG_DIR);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return false;
                }
            }

            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file, true);
            // Each entry is one line of the form time|text ending in CRLF, added to the end of the
            // file because the stream opens in append mode.
            fos.write((StringUtil.DATE_FORMAT.format(new Date()) + "|" + txt).getBytes());
            fos.write("\r\n".getBytes());
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
