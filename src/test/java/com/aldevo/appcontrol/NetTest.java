/*
 * Tests NetUtils and UploadUserInfoTask against real HTTP over loopback: a JDK HttpServer built in
 * setUp on a free port, plus a UserServer for the user upload. The echo path returns what the
 * client sent, so encoding and multipart layout can be checked from the reply body. The other
 * paths give fixed-length, chunked, cut-off and missing responses for download progress and
 * errors. Each test gets a fresh server, stopped in tearDown.
 */
package com.aldevo.appcontrol;

import static com.aldevo.appcontrol.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.aldevo.appcontrol.bean.PhoneArea;
import com.aldevo.appcontrol.bean.RequestResult;
import com.aldevo.appcontrol.bean.User;
import com.aldevo.appcontrol.util.NetUtils;
import com.aldevo.appcontrol.util.UploadUserInfoTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import userserver.UserServer;

/** NetUtils and the user upload, against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    /**
     * Answers /echo with what it was sent (the query, or else the body), /file with 30000 bytes,
     * /chunked with them and no length, /broken with a cut-off part of them, /blank with a space, others 404.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/echo")) {
                String query = exchange.getRequestURI().getRawQuery();
                // GET carries params in the query and POST in the body, so echoing whichever is
                // present lets one path check both.
                body = query != null ? query.getBytes(StandardCharsets.UTF_8) : read(exchange.getRequestBody());
            } else if (path.equals("/file")) {
                body = new byte[30000];
            } else if (path.equals("/chunked") || path.equals("/broken")) {
                // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[30000]);
                out.flush();
                if (path.equals("/broken")) {
                    // Throwing after the write cuts the chunked reply off before its final chunk.
                    throw new IOException("connection lost");
                }
                out.close();
                return;
            } else if (path.equals("/blank")) {
                body = " ".getBytes(StandardCharsets.UTF_8);
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the whole request body up to end of stream.
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    @Test
    public void postAndGetSendTheirParamsAndReturnTheBodyOnlyOn200() {
        // LinkedHashMap keeps the parameter order that the expected string relies on.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "a b&c");
        params.put("none", null);
        // A space becomes +, & becomes %26, and a null value is sent as an empty one.
        assertEquals("name=a+b%26c&none=", NetUtils.doPost(base + "/echo", params));
        assertEquals("name=a+b%26c&none=", NetUtils.doGet(base + "/echo", params));
        // Any status other than 200 gives null, for POST and for GET, with params or with null
        // params.
        assertNull(NetUtils.doPost(base + "/missing", params));
        assertNull(NetUtils.doGet(base + "/missing", null));
    }

    @Test
    public void uploadSendsTheFieldsAndTheFileAsMultipart() throws Exception {
        File png = folder.newFile("logo.png");
        Files.write(png.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));

        // The echoed reply is the multipart body itself.
        String body = NetUtils.uploadFile(base + "/echo", png, Collections.singletonMap("user", "li"));

        // Each field part is text/plain, and the file part takes its type from the .png name. Both
        // are declared UTF-8.
        assertTrue(body, body.contains("name=\"user\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nli\r\n"));
        assertTrue(body, body.contains("filename=\"logo.png\"\r\nContent-Type: image/png; charset=UTF-8\r\n\r\nPNGDATA\r\n"));
        // The body ends with the closing boundary.
        assertTrue(body, body.endsWith("--\r\n"));
    }

    @Test
    public void downloadWritesTheFileReportingRisingProgressAndMinusOneOnFailure() throws Exception {
        // The directory does not exist yet, so downloadFile must create it.
        String dir = new File(folder.getRoot(), "new/dir").getPath();
        List<Integer> progress = new ArrayList<>();
        // A null name saves the file under the URL's last path segment, file.
        NetUtils.downloadFile(base + "/file", null, dir, progress::add);
        assertEquals(30000, new File(dir, "file").length());
        // Progress rises strictly and ends at 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }

        progress.clear();
        // A 404 reports -1 once and nothing else.
        NetUtils.downloadFile(base + "/missing", "x", dir, progress::add);
        assertEquals(Collections.singletonList(-1), progress);

        // Without a length, progress is reported as -1 and then 100 at the end, and the file is
        // still written whole.
        NetUtils.downloadFile(base + "/chunked", "y", dir, progress::add);
        assertEquals(30000, new File(dir, "y").length());
        assertEquals(Arrays.asList(-1, 100), progress);
        // The cut-off transfer adds a single -1 and never reaches 100.
        NetUtils.downloadFile(base + "/broken", "z", dir, progress::add);
        assertEquals(Arrays.asList(-1, 100, -1), progress);
    }

    @Test
    public void encodingHashingAndTheNetworkState() {
        // Null and empty input both encode to an empty string.
        assertEquals("", NetUtils.toURLEncoded(null));
        assertEquals("", NetUtils.toURLEncoded(""));
        // md5 returns lower-case hex, checked against the usual MD5 test values.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", NetUtils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NetUtils.md5("abc"));

        // Robolectric's default connectivity has an active network, and removing it makes the
        // check false.
        assertTrue(NetUtils.isNetworkAvailable(app()));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetUtils.isNetworkAvailable(app()));
    }

    @Test
    public void uploadUserPostsTheUserToTheUserServer() throws Exception {
        // Also started on port 0. The upload URL is read from user_server_url in preferences.
        UserServer users = UserServer.start(0);
        try {
            TestSupport.prefs().edit()
                    .putString("user_server_url", "http://127.0.0.1:" + users.getPort() + "/zuoduncar/user").commit();
            User user = new Gson().fromJson("{\"userName\":\"Li\",\"phoneNum\":\"13812345678\",\"phoneImei\":\"id1\"}",
                    User.class);
            assertTrue(UploadUserInfoTask.uploadUserSync(user));
            // The async task reports the same outcome through its Future, which is waited on for
            // at most ten seconds.
            assertTrue(new UploadUserInfoTask(app(), user).execute().get(10, TimeUnit.SECONDS));

            assertFalse(UploadUserInfoTask.uploadUserSync(null));
            // A null user and a user with every field null are both refused.
            assertFalse(UploadUserInfoTask.uploadUserSync(new User()));
        } finally {
            users.stop();
        }
        // With the server stopped, the upload fails instead of throwing.
        assertFalse(UploadUserInfoTask.uploadUserSync(new Gson().fromJson("{\"phoneImei\":\"id1\"}", User.class)));

        // a reply that is not JSON, or blank, is a failed upload
        User user = new Gson().fromJson("{\"phoneImei\":\"id1\"}", User.class);
        TestSupport.prefs().edit().putString("user_server_url", base + "/echo").commit();
        // Both replies arrive with status 200, so only their content decides the result.
        assertFalse(UploadUserInfoTask.uploadUserSync(user));
        TestSupport.prefs().edit().putString("user_server_url", base + "/blank").commit();
        assertFalse(UploadUserInfoTask.uploadUserSync(user));
    }

    @Test
    public void requestResultReadsThePhoneAreaReplyShape() {
        // The TypeToken keeps the PhoneArea type argument, so Gson fills data as a PhoneArea
        // rather than a map.
        RequestResult<PhoneArea> ok = new Gson().fromJson("{\"code\":0,\"data\":{\"province\":\"Guangdong\",\"city\":\"Shenzhen\"}}",
                new TypeToken<RequestResult<PhoneArea>>() {}.getType());
        assertTrue(ok.isSuccess());
        assertEquals("Guangdong", ok.getData().getProvince());
        assertEquals("Shenzhen", ok.getData().getCity());
        RequestResult<PhoneArea> failed = new Gson().fromJson("{\"code\":1}",
                new TypeToken<RequestResult<PhoneArea>>() {}.getType());
        // A reply with a nonzero code and no data counts as failed.
        assertFalse(failed.isSuccess());
    }
}
