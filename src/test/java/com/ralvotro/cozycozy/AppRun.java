package com.ralvotro.cozycozy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server (stubs/server) once, points the app at it, and runs the
 * app from SplashActivity as a user opens it.
 */
public final class AppRun {

    /** The root the app is pointed at by each start. */
    static String sRoot;

    private AppRun() {
    }

    /** The stand-in server's root URL; the first call starts it on a free loopback port. */
    public static synchronized String server() throws Exception {
        if (sRoot == null) {
            sRoot = startServer();
        }
        System.setProperty("cozycozy.server", sRoot);
        return sRoot;
    }

    /** Starts a stand-in server (with another data file, if given) and returns its root URL. */
    public static String startServer(String... dataFile) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", new File("stubs/server/server.js").getAbsolutePath(), String.valueOf(port));
        builder.command().addAll(java.util.Arrays.asList(dataFile));
        Process process = builder.redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) {
            fail("stand-in server did not start: " + line);
        }
        return "http://127.0.0.1:" + port + "/";
    }

    /** What a test changes in its copy of data.json. */
    public interface DataEdit {
        void edit(JSONObject data) throws Exception;
    }

    /** Runs body with the app pointed at a new stand-in that serves data.json as edit changes it. */
    public static void withData(DataEdit edit, ThrowingRunnable body) throws Throwable {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        edit.edit(data);
        Path copy = Files.createTempFile("data", ".json");
        Files.write(copy, data.toString().getBytes(StandardCharsets.UTF_8));
        String usual = server();
        sRoot = startServer(copy.toString());
        try {
            body.run();
        } finally {
            sRoot = usual;
            server();
        }
    }

    /** Runs the main looper until the condition holds (background HTTP replies come back there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts SplashActivity with the intent and returns the MainActivity it opens. */
    public static MainActivity start(Intent intent) throws Exception {
        server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null && next[0].getComponent() != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor(() -> shown(main) != null);
        return main;
    }

    public static MainActivity start() throws Exception {
        return start(new Intent());
    }

    /** The screen fragment shown in MainActivity's container. */
    public static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Waits until a screen of the class is shown and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitShown(MainActivity main, Class<T> type) {
        waitFor(() -> type.isInstance(shown(main)) && shown(main).getView() != null);
        return (T) shown(main);
    }

    /** GET on the stand-in server, as the app's requests reach it. */
    public static String get(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + pathAndQuery).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                body.append(line);
            }
            return body.toString();
        }
    }

    /** What the web view's chrome client answers a page of origin that asks for the camera. */
    public static String permission(WebView web, String origin) {
        String[] answer = {"none"};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    public static JSONObject getJson(String pathAndQuery) throws Exception {
        String body = get(pathAndQuery);
        assertNotNull(body);
        return new JSONObject(body);
    }
}
