package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class ActivityUtil {

    /**
     * false once the activity is finishing or destroyed
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * 系统 id，如 "title" 对应 android.R.id.title
     */
    public static int getSystemId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }
}
