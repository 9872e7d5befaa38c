/*
 * Static helpers over Android system services and the app's default SharedPreferences: brand and
 * model checks, package version lookup, running-service and process lookup, a stored account list,
 * a 5-byte phone identity, configurable command bytes and QR code bitmaps. The account methods
 * share one preference string of entries in the form 'address#password|'. getAccountInfo splits
 * that string, and addAccount, delAccount and updateAccount rewrite it with commit. The identity
 * comes from preference 'phone_identity' as hex text, or else is derived from ANDROID_ID by
 * getIdentifyId and hex-encoded by StringUtil. Several methods take their Context from
 * ZuoDunCarApp.getInstance(), so that instance must exist before they are called.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.aldevo.appcontrol.ZuoDunCarApp;
import com.aldevo.appcontrol.bean.User;
import com.aldevo.autouniquesecurityalarm.R;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class PhoneUtil {
    private static final String TAG = PhoneUtil.class.getSimpleName();

    /**
     * Brand match is a case-insensitive substring and the model match is a case-insensitive
     * prefix, e.g. brand 'Samsung' with model 'sm-n9005' gives true; the two checks below follow
     * the same pattern.
     */
    public static boolean isSamsungNote3() {
        return Build.BRAND.toLowerCase().indexOf("samsung") != -1 &&
                Build.MODEL.toUpperCase().startsWith("SM-N9");
    }

    public static boolean isGioneeF5() {
        return Build.BRAND.toLowerCase().indexOf("gionee") != -1 &&
                Build.MODEL.toUpperCase().startsWith("F5");
    }

    public static boolean isHonorCAM() {
        return Build.BRAND.toLowerCase().indexOf("honor") != -1 &&
                Build.MODEL.toUpperCase().startsWith("CAM");
    }

    /**
     * Returns the Settings.Secure ANDROID_ID value after logging it; no telephony data is read
     * here.
     */
    public static String getPhoneIMEI(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        LogUtil.log("Autorus getImei androidId:" + androidId);
        return androidId;
    }

    /**
     * Returns TelephonyManager's line-1 number, which the platform may report as null or empty.
     */
    public static String getPhoneNum1(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Looks up this app's own package; any exception is logged and gives -1.
     */
    public static int getAppVersionCode(Context ctx) {
        int res = -1;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            res = packageInfo.versionCode;
        } catch (Exception e) {
            LogUtil.log(TAG + " getAppVersionCode err:" + e.getMessage());
        }
        return res;
    }

    /**
     * Same lookup as getAppVersionCode but returns versionName, falling back to an empty string on
     * any exception.
     */
    public static String getAppVersionName(Context ctx) {
        String res = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            res = packageInfo.versionName;
        } catch (Exception e) {
            LogUtil.log(TAG + " getAppVersionName err:" + e.getMessage());
        }
        return res;
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isServiceRunning(Context context, String className) {
            // A null or empty class name returns false before ActivityManager is queried.
            if (TextUtils.isEmpty(className))
                return false;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 100 running services are checked, each by exact fully qualified class
            // name.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
            if (serviceList == null) {
                return false;
            }
            int size = serviceList.size();
            for (int i = 0; i < size; i++) {
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
            return false;
    }

    /**
     * String.split drops trailing empty strings, so the '|' that ends every entry leaves no empty
     * last element, e.g. 'a#1|b#2|' gives ['a#1', 'b#2']; nothing stored gives an empty array.
     */
    public static String[] getAccountInfo(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accounts = sharedPreferences.getString("", "");
        if (!TextUtils.isEmpty(accounts)) {
            return accounts.split("\\|");
        } else {
            return new String[0];
        }
    }

    /**
     * Keeps the text before the first '#' of each entry, in stored order, e.g. 'a#1' gives 'a'.
     */
    public static String[] getAddress(Context context) {
        String[] accounts = getAccountInfo(context);
        if (accounts.length > 0) {
            String[] account = new String[accounts.length];
            for (int i = 0; i < account.length; i++) {
                account[i] = accounts[i].split("#")[0];
            }
            return account;
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the password of the first entry whose address matches exactly, or an empty string.
     * The limit -1 keeps a trailing empty field, so 'a#' yields '' where a plain split would give
     * one element and index 1 would throw.
     */
    public static String getPassword(Context context, String address) {
        String[] accounts = getAccountInfo(context);
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].split("#")[0].equals(address)) {
                return accounts[i].split("#", -1)[1];
            }
        }
        return "";
    }

    /**
     * Appends only when no stored address is equal, so adding an address a second time changes
     * nothing, including its password; updateAccount replaces it. commit writes synchronously.
     */
    public static void addAccount(Context context, String address, String password) {
        String[] addresses = getAddress(context);
        boolean isExist = false;
        for (String add : addresses) {
            if (add.equals(address)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String accounts = sp.getString("", "");
            accounts += buildAccount(address, password);
            sp.edit().putString("", accounts).commit();
        }
    }

    /**
     * Entry format shared by add, delete and update; the closing '|' is what getAccountInfo splits
     * on.
     */
    private static String buildAccount(String address, String password) {
        return address + "#" + password + "|";
    }

    public static void delAccount(Context context, String address) {
        // Rebuilds the exact stored text of the entry, e.g. store 'a#1|ba#2|' deleting 'a' becomes
        // '|a#1|ba#2|', replacing '|a#1|' with '|' gives '|ba#2|', and substring(1) leaves
        // 'ba#2|'.
        String account = buildAccount(address, getPassword(context, address));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String accounts = sp.getString("", "");
        // matched from its "|" on, so another address that ends with this one stays whole
        accounts = ("|" + accounts).replace("|" + account, "|").substring(1);
        sp.edit().putString("", accounts).commit();
    }

    /**
     * Swaps the whole entry for one with the new password, anchored on '|' as in delAccount; if
     * the address is not stored nothing matches and the string is written back unchanged.
     */
    public static void updateAccount(Context context, String address, String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String source = buildAccount(address, getPassword(context, address));
        String target = buildAccount(address, password);
        String accounts = sp.getString("", "");
        accounts = ("|" + accounts).replace("|" + source, "|" + target).substring(1);
        sp.edit().putString("", accounts).commit();
    }

    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Parses JSON from default preferences into a User with Gson; returns null when the stored
     * text is empty.
     */
    public static User getUser(Context context) {
        User user = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String content = sp.getString("", "");
        if (!TextUtils.isEmpty(content)) {
            user = new Gson().fromJson(content, User.class);
        }
        return user;
    }

    /**
     * 获取当前进程名
     *
     * @param context
     * @return 进程名
     */
    public static String getProcessName(Context context) {
        // Returns the name of the entry whose pid is this process's pid; gives null when the list
        // is unavailable or no named entry matches.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                if (processInfo.processName != null) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * 根据 ANDROID_ID 的字节计算 5 字节手机标识：
     * 累加、累乘(对127取模)、取反累加、按位或、按位异或
     */
    public static byte[] getIdentifyId(){
        Context context = ZuoDunCarApp.getInstance();
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Five slots are written below, so Constant.IDENTITY_LENGTH must be at least 5.
        byte[] phoneIdentity = new byte[Constant.IDENTITY_LENGTH];
        // All five accumulators are bytes, so each compound assignment wraps modulo 256; e.g. for
        // bytes 49 and 50 the results are add 99, multiply 37, reverse -101, or 51, xor 3.
        byte add = 0, multiply = 1, reverse = 0, or = 0, xor = 0;
        byte[] bytes = androidId.getBytes();
        for(int i = 0, len = bytes.length; i < len; i++) {
            add += bytes[i];

            // The product is taken in int, then reduced with % 127, which keeps the sign, so the
            // value stays within -126..126 before narrowing; e.g. 49 * 50 = 2450 and 2450 % 127 =
            // 37. A byte equal to 0 or 127 makes it 0 from then on.
            multiply = (byte)(multiply * bytes[i] % 127);

            // ~b equals -b - 1, so each step adds -(b + 1), e.g. ~49 is -50.
            reverse += ~bytes[i] ;

            or |= bytes[i] ;

            xor ^= bytes[i] ;
        }
        phoneIdentity[0] = add;
        phoneIdentity[1] = multiply;
        phoneIdentity[2] = reverse;
        phoneIdentity[3] = or;
        phoneIdentity[4] = xor;

        LogUtil.log(TAG + " getIdentifyId str:" + androidId + ",data:" + Arrays.toString(phoneIdentity));
        return phoneIdentity;
    }

    /**
     * A non-empty 'phone_identity' preference is returned as stored; otherwise the identity is
     * derived again on each call, as two uppercase hex digits per byte, and is not saved.
     */
    public static String getPhoneIdentityStr(){
        Context context = ZuoDunCarApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String identity = sp.getString("phone_identity", "");

        if (TextUtils.isEmpty(identity)) {
            identity = StringUtil.formatPhoneIdentity(getIdentifyId());
        }
        return identity;
    }

    public static byte[] getPhoneIdentity(){
        getIdentifyId();
        String tempStr = getPhoneIdentityStr();
        // Decodes two hex characters per byte; an odd-length string loses its last character, e.g.
        // 'A1FF' gives {-95, -1}.
        byte[] dataToSend = new byte[tempStr.length()/2];
        for(int i = 0, len = tempStr.length() / 2; i < len; i++) {
            dataToSend[i] = StringUtil.str2Byte(tempStr.substring(i * 2, i * 2 + 2));
        }

        return dataToSend;
    }

    /**
     * Reads a hex command byte under key, falling back to Constant.DEFAULT_CODE's value for that
     * key; str2Byte accepts a '0x' prefix, so '0xF1' gives (byte) 0xF1, which is -15.
     */
    public static byte getCmd(String key){
        Context context = ZuoDunCarApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String str = sp.getString(key, Constant.DEFAULT_CODE.get(key));
        LogUtil.log(TAG + " getCmd key:" + key + ",str:" + str);
        return StringUtil.str2Byte(str);
    }

    /**
     * Preference 'brand_logo' when set, else the app_name string resource.
     */
    public static String getAppName(){
        Context context = ZuoDunCarApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("brand_logo", context.getString(R.string.app_name));
    }

    /**
     * Preference 'car_num', also falling back to the app_name string resource.
     */
    public static String getCarNum(){
        Context context = ZuoDunCarApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("car_num", context.getString(R.string.app_name));
    }

    /**
     * Returns null for empty content, a negative size or a WriterException; otherwise a width by
     * height ARGB_8888 bitmap. A blank character set or error correction level is left out of the
     * hints so ZXing applies its defaults.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction, int margin,
                                            int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 空白边距设置
            hints.put(EncodeHintType.MARGIN, margin);
      /* 将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            /** 2.根据BitMatrix(位矩阵)设置每个像素的颜色 */
            int[] pixels = new int[width * height];
            // 循环检测
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            /** 3.创建Bitmap对象,根据BitMatrix(位矩阵)进行像素设置,最后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride is width because pixels was filled row by row, with pixel (x, y) at y *
            // width + x.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Rounds dp times the display density, e.g. 10 dp at density 2.75 is 27.5, which rounds to 28.
     */
    public static int dp2px(int dp) {
        float density = ZuoDunCarApp.getInstance().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Current display width in pixels from the application's resources.
     */
    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = ZuoDunCarApp.getInstance().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * 1 to 4 map to 0xF1 to 0xF4 and 5 maps to 0xFF; any other value gives 0x00.
     */
    public static byte getFn(int fn){
        byte val = 0x00;
        switch (fn) {
            case 1:
                val = (byte)0xF1;
                break;
            case 2:
                val = (byte)0xF2;
                break;
            case 3:
                val = (byte)0xF3;
                break;
            case 4:
                val = (byte)0xF4;
                break;
            case 5:
                val = (byte)0xFF;
                break;
        }

        return val;
    }
}
