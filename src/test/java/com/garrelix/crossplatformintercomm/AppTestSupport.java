/*
 * Starts the app the way a user would and fills in what Robolectric's phone lacks. setUpPhone must
 * run before launch. launch and open return the activities they start, driving the main looper
 * through waitFor while background threads run. get and FakeChild play the other unit over real
 * HTTP on this machine.
 */
package com.garrelix.crossplatformintercomm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import Controller.CommManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does and supplies what the host lacks: WiFi, cameras, battery, media. */
public class AppTestSupport {

    /** What Robolectric's phone lacks: a WiFi address on this machine, two cameras, a battery, playable media. */
    public static void setUpPhone(boolean wifi) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (wifi)
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // facing equals the id, so camera 0 faces back and camera 1 faces front, the two
            // cameras the child switches between.
            cameraInfo.facing = id;
            ShadowCamera.addCameraInfo(id, cameraInfo);
        }
        // A sticky broadcast stays available to later receivers, so the battery reads 45 of 100,
        // which the child reports as 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Every data source reads as playable media lasting 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Launches LoadingActivity and returns the mode selector that it opens after its splash. */
    public static ModeSelectorActivity launch() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // LoadingActivity opens the mode selector by itself after its splash, so the test waits
        // for that intent.
        Intent next = waitForStart(loading);
        return Robolectric.buildActivity(ModeSelectorActivity.class, next).setup().get();
    }

    /** Taps a button and starts the activity that it asks for. */
    public static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        return Robolectric.buildActivity(type, waitForStart(from)).setup().get();
    }

    public static Intent waitForStart(Activity from) {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        waitFor("an activity start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 20 s deadline, measured with nanoTime so wall-clock changes do not shorten or stretch
        // it.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // Runs work posted to the main thread, such as results that background threads hand
            // over.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                // Yields 20 ms to background threads between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
        fail("timed out waiting for " + what);
    }

    /** GET on this machine: the status code, then the body. */
    public static String[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // For codes of 400 and up the body is in the error stream, which may be null. Either body
        // is decoded with the platform charset.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes())};
        }
    }

    /** A child's web server that answers set bodies and keeps the paths asked for. */
    public static class FakeChild implements AutoCloseable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final Map<String, String> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        public FakeChild() throws Exception {
            // Binds the child's port, so it cannot run while a real child web server holds that
            // port.
            server = HttpServer.create(new InetSocketAddress(CommManager.CHILD_PORT), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                // Answers are keyed by path without the query, while requests records the full URI
                // including the query.
                String body = answers.get(exchange.getRequestURI().getPath());
                byte[] bytes = (body == null ? "" : body).getBytes();
                // With no answer set, the reply is a 404 with an empty body; a length of 0 makes
                // the JDK server send the body chunked.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    public static int drawableOf(android.widget.ImageView view) {
        assertNotNull(view.getDrawable());
        // Returns the resource id the drawable came from, so tests can compare it with R.drawable
        // constants; a missing drawable fails the assertion first.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
