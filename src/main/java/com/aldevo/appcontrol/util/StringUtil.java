/*
 * Static string helpers: regex checks for phone numbers and names, removal of punctuation from
 * device names, and hex conversions between bytes and text used for identity and command bytes.
 * The date and decimal formats are shared static instances.
 */
package com.aldevo.appcontrol.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private final static String TAG = StringUtil.class.getSimpleName();
    public final static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    public final static DecimalFormat DF_P_1 = new DecimalFormat("0.0");
    public final static DecimalFormat DF_P_2 = new DecimalFormat("0.00");
    public final static DecimalFormat DF_2 = new DecimalFormat("00");
    private static final String HEX = "0123456789abcdef";

    /**
     * Returns the text after the last '/', e.g. 'a/b/c.apk' gives 'c.apk'; null or text without
     * '/' is returned unchanged, and a trailing '/' gives an empty string.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null || url.lastIndexOf("/") == -1) {
            return url;
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 验证手机格式
     * @param mobiles ：验证对象
     */
    public static boolean checkPhoneNum(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        }
        /**
         第一位：1固定
         第二位：3/4/5/6/7/8/9
         其他位：0-9
         */
        String regex = "^((1[3456789]))\\d{9}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mobiles);

        // matches() needs the whole string to fit, so 11 digits are required and a space or '+86'
        // prefix fails; e.g. '13812345678' passes and '12812345678' does not.
        return m.matches();
    }

    /**
     * 验证英文字母和连字符
     * @param str 需要验证的字符
     */
    public static boolean checkAppName(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        /**
         字符长度为1-32之间，可使用字母、连字符
         */
        String regex = "^[a-zA-Z-]{1,32}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);

        // The final '-' in the class is literal, so 'my-app' passes while digits, spaces and
        // underscores fail.
        return m.matches();
    }

    /**
     * Null stays null; otherwise each character in the class, ASCII and full-width punctuation and
     * the space among them, is removed before trimming, e.g. 'My*Car (1)' becomes 'MyCar1'.
     */
    public static String formatDeviceName(String devName){
        if (null == devName){
            return null;
        }
        //去除特殊字符如"*"
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#\uFFFD \uE009\uF8F5￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(devName);
        devName = m.replaceAll("").trim();

        return devName;
    }

    /**
     * Two uppercase hex digits per byte, masked with 0xff so negative bytes print as 80 to FF,
     * e.g. {-95, 3} gives 'A103'.
     */
    public static String formatPhoneIdentity(byte[] phoneIdentity){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < phoneIdentity.length; i++) {
            sb.append(String.format("%02X", phoneIdentity[i] & 0xff));
        }

        return sb.toString();
    }

    /**
     * Parses one hex byte with an optional '0x' or '0X' prefix; 80 to FF wrap to negative, e.g.
     * 'FF' gives -1. Text that is not hex makes Integer.valueOf throw NumberFormatException.
     */
    public static byte str2Byte(String str){
        if(str.toUpperCase().startsWith("0X")){
            str = str.substring(2);
        }

        return (byte) Integer.valueOf(str, 16).intValue();
    }

    /**
     * Position in the lowercase digit table, so 'a' gives 10; uppercase letters and other
     * characters give -1.
     */
    public static byte charToByte(char c) {
        return (byte) HEX.indexOf(c);
    }

    /**
     * Writes the first length bytes, which must not exceed bytes.length, as two lowercase hex
     * digits plus a space each, e.g. {0x0A, -1} gives '0a ff '. The & 0x0F after >> 4 removes sign
     * extension from negative bytes.
     */
    public static String bytes2Str(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n != length; n++) {
            if (	(bytes[n] & 0xF0) == 0x00) {
                sb.append("0");
                sb.append(HEX.charAt(bytes[n] & 0x0F));
            } else {
                sb.append(HEX.charAt((bytes[n] >> 4) & 0x0F));
                sb.append(HEX.charAt(bytes[n] & 0x0F));
            }
            sb.append(" ");
        }
        return sb.toString();
    }
}
