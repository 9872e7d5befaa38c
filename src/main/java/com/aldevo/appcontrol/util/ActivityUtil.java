package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.content.res.Resources;

public class ActivityUtil {

    /**
     * false once the activity is finishing or destroyed
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 系统 id，如 "title" 对应 android.R.id.title
     */
    public static int getSystemId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }
}
