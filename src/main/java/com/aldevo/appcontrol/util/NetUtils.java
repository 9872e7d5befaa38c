/*
 * Wraps HttpURLConnection for blocking HTTP calls. It offers a form-encoded POST and GET that
 * return the body of a 200 reply or null, a multipart upload of one file with text fields, and a
 * download to disk that reports percent progress. All of them open connections through
 * getConnection, share the two timeouts and read replies through readStream. getParams and
 * toURLEncoded build the form strings. queryCity retries a GET up to three times and parses the
 * JSON reply with Gson, and md5 returns a lowercase hex digest.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.aldevo.appcontrol.bean.PhoneArea;
import com.aldevo.appcontrol.bean.RequestResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 描述：网络访问工具类
 */
public class NetUtils {

    /**
     * Prefix for this class's log lines.
     */
    private static final String TAG = NetUtils.class.getSimpleName();

    // 链接超时
    public static final int CONNECT_TIMEOUT = 5 * 1000;
    // 读取超时
    public static final int READ_TIMEOUT = 6 * 1000;

    /**
     * downloadFile calls this on its own thread, synchronously, each time the whole-number percent
     * rises.
     */
    public interface IProgressListener {
        /**
         * 文件传输进度回调
         *
         * @param progress 进度百分比，失败时为 -1
         */
        void onProgressChanged(int progress);
    }

    /**
     * 判断网络连接是否可用（WIFI/移动网络）
     */
    public static boolean isNetworkAvailable(Context context) {
        // Reports only whether an active network exists and is marked available; it sends no
        // request.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * @param strUrlPath 访问地址URL
     * @param params     POST请求提交的数据
     * @return 返回数据，失败时为 null
     * @说明 提交内容
     */
    public static String doPost(String strUrlPath, Map<String, Object> params) {
        // Runs on the calling thread and blocks until the reply has been read or a timeout fires.
        // An empty URL, a status other than 200 or any exception gives null; exceptions are
        // printed and not rethrown.
        String strResult = null;
        try {
            HttpURLConnection conn = getConnection(strUrlPath);
            if (conn == null) {
                return null;
            }
            String strParams = getParams(params);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");
            // Content-Length is counted from the same getBytes() form that is written below, so
            // the header matches the body.
            conn.setRequestProperty("Content-Length", String.valueOf(strParams.getBytes().length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(strParams.getBytes());
            outputStream.flush();
            outputStream.close();
            // Only 200 counts as success, so other 2xx replies such as 201 also return null.
            if (conn.getResponseCode() == 200) {
                // 返回数据
                strResult = readStream(conn.getInputStream());
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * @param strUrlPath 访问地址URL
     * @param params     GET请求的参数
     * @return 返回数据，失败时为 null
     * @description get提交内容
     */
    public static String doGet(String strUrlPath, Map<String, Object> params) {
        // Same result rules as doPost, but the parameters go into the query string.
        String strResult = null;
        try {
            String strParams = "";
            if (params != null && params.size() > 0) {
                // The question mark is added only when there are parameters, so an empty or null
                // map leaves the URL unchanged.
                strParams = "?" + getParams(params);
            }
            // For an empty URL, getConnection returns null, the next call throws, and the catch
            // turns that into a null result plus a log line.
            HttpURLConnection conn = getConnection(strUrlPath + strParams);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // output stays off: with it on, the connection sends the GET as a POST
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");
            setConnectionParam(conn);
            if (conn.getResponseCode() == 200) {
                // 返回数据
                strResult = readStream(conn.getInputStream());
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(TAG + " get exception------------");
        }
        return strResult;
    }

    // 拼装HttpURLConnection
    private static HttpURLConnection getConnection(String strUrlPath) throws IOException {
        if (!TextUtils.isEmpty(strUrlPath)) {
            URL url = new URL(strUrlPath);
            return (HttpURLConnection) url.openConnection();
        }
        return null;
    }

    // 拼装请求参数
    private static String getParams(Map<String, Object> params) {
        // Builds key=value pairs joined by ampersands, in the map's iteration order. Values are
        // URL-encoded and keys are used as given, and a null value becomes empty. For example, a
        // map of a to "x y" and b to null gives a=x+y&b=. A null or empty map gives an empty
        // string.
        String strParams = "";
        if (params != null && params.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
            StringBuilder stringBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> mapEntity = iterator.next();
                stringBuilder.append(mapEntity.getKey());
                // 把URL中的中文转码
                Object obj = mapEntity.getValue();
                String strVal = (obj != null) ? obj.toString() : "";
                strVal = toURLEncoded(strVal);
                stringBuilder.append("=").append(strVal);
                stringBuilder.append("&");
            }
            // The last ampersand is always the one appended after the final pair, so removing it
            // drops just the trailing separator.
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("&"));
            strParams = stringBuilder.toString();
        }
        return strParams;
    }

    // 读取返回数据
    private static String readStream(InputStream in) throws IOException {
        // Reads to the end in 10 KB chunks, then closes the stream and decodes the bytes at once, so
        // a character split between chunks stays whole. A null stream returns an empty string.
        ByteArrayOutputStream strResult = new ByteArrayOutputStream();
        if (in == null) {
            return strResult.toString();
        }
        int num = 10 * 1024;
        byte[] buf = new byte[num];
        int len;
        while ((len = in.read(buf)) != -1) {
            strResult.write(buf, 0, len);
        }
        // 关闭输入流
        in.close();
        // toString() decodes with the platform default charset.
        return strResult.toString();
    }

    /**
     * 上传文件
     *
     * @param strUrlPath 上传地址
     * @param file       文件
     * @param params     表单参数
     * @throws IOException
     * @return string
     */
    public static String uploadFile(String strUrlPath, File file, Map<String, String> params)
        throws IOException {
        // The body is each text field in its own boundary-delimited part, then the file part's
        // header, the raw file bytes, a CRLF and the closing --boundary-- line. Unlike doPost, IO
        // errors propagate to the caller; only a 200 reply returns a body.
        String strResult = null;
        // A random UUID is 36 characters, which makes a match inside the field or file content
        // unlikely.
        String boundary = UUID.randomUUID().toString(); // 边界标识 随机生成
        HttpURLConnection conn = getConnection(strUrlPath);
        if (conn == null) {
            return strResult;
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoInput(true);// 允许输入流
        conn.setDoOutput(true);// 允许输出流
        conn.setUseCaches(false);// 不允许使用缓存
        conn.setRequestMethod("POST"); // 请求方式
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        setConnectionParam(conn);
        // * 1.正文
        StringBuilder strParams = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                strParams.append("--");
                strParams.append(boundary);
                strParams.append("\r\n");
                strParams.append("Content-Disposition: form-data; name=\""
                    + entry.getKey() + "\"\r\n");
                strParams.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
                strParams.append("\r\n");
                strParams.append(entry.getValue());
                strParams.append("\r\n");
            }
        }
        // Any name ending in png in any case, e.g. A.PNG, is sent as image/png. Every other name,
        // e.g. b.gif, is sent as image/jpg.
        String contentType = "image/jpg";
        if (file.getName().toLowerCase().endsWith("png")) {
            contentType = "image/png";
        }
        StringBuffer strHead = new StringBuffer();
        strHead.append("--");
        strHead.append(boundary);
        strHead.append("\r\n");
        strHead.append(
            "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
        strHead.append("Content-Type: " + contentType + "; charset=UTF-8\r\n");
        strHead.append("\r\n");
        byte[] bot = ("--" + boundary + "--" + "\r\n").getBytes();
        // * 2.文件内容
        InputStream in = new FileInputStream(file);
        // available() on the freshly opened stream supplies the file byte count used in
        // Content-Length.
        int length = in.available();
        // The sum covers fields, file header, file bytes, closing line and the CRLF written before
        // it. With 100 field bytes, a 150-byte header and a 2000-byte file, the closing line is
        // 2+36+2+2 = 42 bytes, so the total is 100+150+2000+42+2 = 2294.
        conn.setRequestProperty("Content-Length", String.valueOf(
            strParams.toString().getBytes().length + strHead.toString().getBytes().length + length
                + bot.length + "\r\n".length()));

        // 上传内容
        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
        outStream.write(strParams.toString().getBytes());
        outStream.write(strHead.toString().getBytes());
        int len;
        int num = 10 * 1024;
        byte[] buf = new byte[num];
        while ((len = in.read(buf)) != -1) {
            outStream.write(buf, 0, len);
        }
        in.close();
        outStream.write("\r\n".getBytes());
        outStream.write(bot);
        outStream.flush();
        outStream.close();
        if (conn.getResponseCode() == 200) {
            // 返回数据
            strResult = readStream(conn.getInputStream());
        }
        conn.disconnect();
        return strResult;
    }

    /**
     * Returns an empty string for null, empty input or any encoding error. Otherwise it applies
     * form encoding, where a space becomes + and e.g. a&b becomes a%26b.
     */
    public static String toURLEncoded(String str) {
        String tmp, res;
        res = "";
        if (str == null || str.equals("")) {
            return "";
        }
        try {
            // Turns the string into platform-default bytes and decodes them as UTF-8 before
            // encoding.
            tmp = new String(str.getBytes(), "UTF-8");
            res = URLEncoder.encode(tmp, "UTF-8");
        } catch (Exception e) {
            res = "";
        }
        return res;
    }

    /**
     * 下载文件，保存为本地文件
     *
     * @param urlStr   下载地址
     * @param fileName 文件名，为 null 时从地址中获取
     * @param savePath 保存目录
     * @param callback 进度回调
     * @throws MalformedURLException
     * @throws IOException
     */
    public static void downloadFile(String urlStr, String fileName, String savePath,
        IProgressListener callback) throws MalformedURLException, IOException {
        // The callback gets -1 for an empty URL, a non-200 status or an exception after
        // connecting.
        HttpURLConnection connection = getConnection(urlStr);
        if (connection == null) {
            if (callback != null) {
                callback.onProgressChanged(-1);
            }
            return;
        }
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int respCode = connection.getResponseCode();
            LogUtil.log(TAG + " downloadFile respCode:" + respCode);
            if (respCode == HttpURLConnection.HTTP_OK) {
                // A null fileName is taken from the URL.
                if (fileName == null) {
                    fileName = StringUtil.getFileNameFromUrl(urlStr); // 获取文件名称
                }

                // The target file comes from FileUtil.createFile in savePath; the stream below
                // opens it without append, so it is written from the start.
                File file = FileUtil.createFile(savePath, fileName);
                FileOutputStream out = new FileOutputStream(file); // 创建写入文件内存流
                InputStream br = connection.getInputStream();
                // This is -1 when the server sends no length.
                int size = connection.getContentLength();

                int len, progress, oldProgress = -1;
                int progressSize = 0;
                byte[] buf = new byte[10 * 1024];
                while ((len = br.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    progressSize += len;
                    // The percent comes from bytes so far over the total, e.g. 1024000 of 2048000
                    // bytes gives 50. The callback fires only when this value rises above the last
                    // one reported, so each percent is reported at most once.
                    progress = (int) ((float) progressSize / size * 100);
                    if (progress > oldProgress) {
                        if (callback != null) {
                            callback.onProgressChanged(progress);
                        }
                        oldProgress = progress;
                    }
                }
                // Without a Content-Length no percent can be counted; completion is reported.
                if (size <= 0 && callback != null) {
                    callback.onProgressChanged(100);
                }
                out.flush();
                br.close();
                out.close();
            } else {
                if (callback != null) {
                    callback.onProgressChanged(-1);
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onProgressChanged(-1);
            }
        }
    }

    /**
     * Returns 32 lowercase hex characters computed over the UTF-8 bytes of s, which must not be
     * null.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                int h = aMessageDigest & 0xFF;
                // Pads single-digit values so every byte takes two characters, e.g. 0x0A becomes
                // 0a and not a.
                if (h < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Blocks while it makes up to three GET attempts and stops at the first non-empty reply. On
     * success it returns the province and city joined with no separator; otherwise it returns an
     * empty string.
     */
    public static String queryCity(String num) {
        String strUrlPath = "https://cx.shouji.360.cn/phonearea.php";
        Map<String, Object> params = new HashMap<>();
        params.put("number", num);
        String strResult = null;
        for (int i = 0; i < 3; i++) {
            strResult = doGet(strUrlPath, params);
            if (!TextUtils.isEmpty(strResult)) {
                break;
            }
        }
        if (!TextUtils.isEmpty(strResult)) {
            try {
                // Gson's syntax errors extend JsonParseException, so a malformed reply falls
                // through to the empty result.
                RequestResult<PhoneArea> data = new Gson().fromJson(strResult,
                    new TypeToken<RequestResult<PhoneArea>>() {
                    }.getType());
                if (data != null && data.isSuccess() && data.getData() != null) {
                    return data.getData().getProvince() + data.getData().getCity();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Adds nothing to the connection. doGet and uploadFile both call it after setting their own
     * headers.
     */
    private static void setConnectionParam(HttpURLConnection conn) {
    }
}
