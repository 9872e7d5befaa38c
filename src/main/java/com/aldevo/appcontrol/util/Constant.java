/*
 * Holds SharedPreferences key names, frame constants and default command codes as strings. The
 * static block fills DEFAULT_CODE with a default for each command key plus a minimum send
 * duration. getSendCodeDuration reads that duration from the default SharedPreferences and falls
 * back to the map entry.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * <p>常量类</p>
 */
public class Constant {
    public static boolean isTestVersion = false;
    public static final String ADMIN_PWD = "112233";
    public static final String KEY_APP_VER = "app_ver";
    public static final String KEY_STUDY_CODE = "study_code";
    public static final String KEY_LOCK_CODE = "lock_code";
    public static final String KEY_UNLOCK_CODE = "unlock_code";
    public static final String KEY_START_CODE = "start_code";
    public static final String KEY_MUTE_CODE = "mute_code";
    public static final String KEY_TAILBOX_CODE = "tailbox_code";
    public static final String KEY_FIND_CAR_CODE = "find_car_code";
    public static final String KEY_FREQ_CODE = "freq_code";

    public static final String KEY_AUTO_CODE = "auto_code";
    public static final String KEY_SHAKE_CODE = "shake_code";
    //手机身份标识
    public static final String KEY_PHONE_IDENTITY = "phone_identity";

    //是否开启声音震动
    public static final String KEY_APP_VITERATE = "app_viberate";
    /**
     * Its value is stored as a decimal string, which getSendCodeDuration parses.
     */
    public static final String KEY_SEND_CODE_DURATION = "send_code_duration";

    public static final String KEY_CAR_NUM = "car_num";
    public static final String KEY_BRAND_LOGO = "brand_logo";

    //启动页保存展示使用
    public static final String KEY_APP_SPLASH = "app_splash";

    public static final String KEY_SHAKE_LOCK = "shake_lock";
    public static final String KEY_AUTO_UNLOCK = "auto_unlock";

    public static final String KEY_SHAKE_LEVEL_INDEX = "shake_level_index";

    public static final String KEY_AUTO_INDEX = "auto_index";

    //身份标识长度，单位 B
    public static final byte IDENTITY_LENGTH = 5;
    //身份标识偏移，单位 B
    public static final byte IDENTITY_OFFSET = 0;
    //自动解锁身份补齐标识
    public static final byte UPDATE_INDENTITY = 0x14;

    /**
     * A separate key from KEY_SEND_CODE_DURATION, with no entry in DEFAULT_CODE.
     */
    public static final String KEY_SEND_CMD_INTERVAL = "send_cmd_interval";

    //锁门
    public static final String DEFAULT_LOCK_CODE = "0x10";
    //解锁
    public static final String DEFAULT_UNLOCK_CODE = "0x80";
    //启动引擎
    public static final String DEFAULT_START_CODE = "0x20";
    //尾箱
    public static final String DEFAULT_TAILBOX_CODE = "0x30";
    //找车
    public static final String DEFAULT_FIND_CAR_CODE = "0x40";
    //切换频率
    public static final String DEFAULT_FREQ_CODE = "0x14";
    //学习
    public static final String STUDY_CODE = "0x18";

    //mute
    public static final String DEFAULT_MUTE_CODE = "0x10";

    //自动解锁
    public static final String DEFAULT_AUTO_CODE = "0xE0";
    //震动解锁
    public static final String DEFAULT_SHAKE_CODE = "0xD0";
    //发送指令间隔
    public static final int DEF_SEND_CMD_INTERVAL = 3;
    //抖动解锁默认挡位栏，仅访问数组
    public static final int DEF_SHAKE_LEVEL_INDEX = 1;
    //自动解锁默认距离标，仅访问数组
    public static final int DEF_AUTO_DISTANCE_INDEX = 2;

    /**
     * Holds eleven entries: ten command keys mapped to strings in 0x form, and
     * KEY_SEND_CODE_DURATION mapped to "300". Any other key, such as KEY_APP_VER, gets null from
     * get. Because this is a public HashMap, a put elsewhere changes these defaults for every
     * later reader.
     */
    public static final HashMap<String, String> DEFAULT_CODE = new HashMap<>();
    //最小发送间隔 300ms
    private static final int MIN_DURATION_OF_SEND_CMD = 300;
    static {
        DEFAULT_CODE.put(KEY_LOCK_CODE, DEFAULT_LOCK_CODE);
        DEFAULT_CODE.put(KEY_UNLOCK_CODE, DEFAULT_UNLOCK_CODE);
        DEFAULT_CODE.put(KEY_START_CODE, DEFAULT_START_CODE);
        DEFAULT_CODE.put(KEY_MUTE_CODE, DEFAULT_MUTE_CODE);
        DEFAULT_CODE.put(KEY_TAILBOX_CODE, DEFAULT_TAILBOX_CODE);
        DEFAULT_CODE.put(KEY_FIND_CAR_CODE, DEFAULT_FIND_CAR_CODE);
        DEFAULT_CODE.put(KEY_FREQ_CODE, DEFAULT_FREQ_CODE);
        DEFAULT_CODE.put(KEY_STUDY_CODE, STUDY_CODE);
        DEFAULT_CODE.put(KEY_AUTO_CODE, DEFAULT_AUTO_CODE);
        DEFAULT_CODE.put(KEY_SHAKE_CODE, DEFAULT_SHAKE_CODE);
        // Stored as the string "300" so the duration fits the String map; getSendCodeDuration
        // turns it back into an int.
        DEFAULT_CODE.put(KEY_SEND_CODE_DURATION, String.valueOf(MIN_DURATION_OF_SEND_CMD));
    }


    /**
     * Reads a string value, so the stored setting must be a decimal string: a non-numeric value
     * throws NumberFormatException, and a value saved under this key with another type makes
     * getString throw ClassCastException. With nothing stored, the result is 300, in milliseconds
     * per MIN_DURATION_OF_SEND_CMD.
     */
    public static int getSendCodeDuration(Context activity) {
        String defaultValue = DEFAULT_CODE.get(Constant.KEY_SEND_CODE_DURATION);
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(Constant.KEY_SEND_CODE_DURATION, defaultValue));
    }


}
