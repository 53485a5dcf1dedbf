/*
 * Carries every HTTP request that both units make. The child registers its WiFi address with the
 * registration server, and the parent looks the child up there and then calls the child's web
 * server. All requests go through GetBytes, which runs a blocking GET on a pooled thread with
 * fixed timeouts and turns any failure or non-200 answer into null. The public methods map that
 * null to false or null, or compare the trimmed body with "OK". The instance is a lazy singleton
 * that takes its Context from MainController, so MainController must already be built.
 */
package Controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garrelix.crossplatformintercomm.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All HTTP of both units: plain GETs to the registration server and to the child's web server.
 * Every call answers false or null on any failure, since the child's keep-alive runs on a
 * scheduler that one exception would end.
 */
public class CommManager {
    private static final String TAG = "CommManager";
    public static final int CHILD_PORT = 8080;
    /**
     * In the worst case a request takes 2 s to connect, plus up to 3 s for each stalled read.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;
    private static CommManager m_pCommManager;
    // Requests run here, never on the calling thread, which may be the UI thread.
    private final ExecutorService m_pRequestExecutor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that two threads asking at the same moment cannot build two instances.
     */
    public static synchronized CommManager GetImpl() {
        if (m_pCommManager == null)
            m_pCommManager = new CommManager();
        return m_pCommManager;
    }

    private Context GetContext() {
        return MainController.GetImpl().GetContext();
    }

    /**
     * This phone's WiFi address, dotted, or null without WiFi.
     */
    public String GetOwnIp() {
        WifiManager wifiManager = (WifiManager) GetContext().getSystemService(Context.WIFI_SERVICE);
        // Android packs the address little-endian, with the first octet in the lowest byte; 0
        // means there is no address.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0)
            return null;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    private String ServerUrl() {
        // Paths are appended directly to this value, so the resource must end with a slash.
        return GetContext().getString(R.string.server_url);
    }

    private String ChildUrl(String childIp, String path) {
        return "http://" + childIp + ":" + CHILD_PORT + "/" + path;
    }

    /**
     * The body of a 200 answer, or null.
     */
    private byte[] GetBytes(final String url) {
        try {
            // The caller still blocks on get(), but the network work runs on a pool thread, as
            // Android requires when the caller is the UI thread. Exceptions thrown inside call()
            // reach the catch wrapped in ExecutionException.
            return m_pRequestExecutor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    try {
                        // Any code other than 200 gives null without reading the body.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            return null;
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // With a non-empty buffer, read returns 0 never and -1 at end of stream,
                        // so the loop ends only at the end.
                        for (int n; (n = in.read(buffer)) > 0; )
                            body.write(buffer, 0, n);
                        return body.toByteArray();
                    } finally {
                        // Runs on every path, including the non-200 return and read errors.
                        connection.disconnect();
                    }
                }
            }).get();
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    private String Get(String url) {
        byte[] body = GetBytes(url);
        // Trimmed so that whitespace around "OK" does not break the equality checks below; the
        // bytes are decoded with the platform charset.
        return body == null ? null : new String(body).trim();
    }

    public boolean RegisterChildOnServer() {
        String ip = GetOwnIp();
        if (ip == null)
            return false;
        // Any 200 answer counts as registered, and its body is ignored.
        return Get(ServerUrl() + "register?ip=" + ip) != null;
    }

    public String GetChildIpFromServer() {
        return Get(ServerUrl() + "child");
    }

    public boolean HandShake(String childIp) {
        // Only an exact "OK" body counts; a 200 with any other text fails the handshake.
        return "OK".equals(Get(ChildUrl(childIp, "handshake")));
    }

    public String GetChildStatus(String childIp) {
        return Get(ChildUrl(childIp, "status"));
    }

    public Map<String, String> GetChildConfig(String childIp) {
        String body = Get(ChildUrl(childIp, "config"));
        if (body == null)
            return null;
        try {
            JSONObject json = new JSONObject(body);
            Map<String, String> config = new HashMap<String, String>();
            // {"PRO_UPGRADE":"1"} becomes a one-entry map from PRO_UPGRADE to "1"; getString turns
            // values that are not strings into their text.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, json.getString(key));
            }
            return config;
        } catch (Exception e) {
            // Unparsable JSON is logged and treated the same as no answer.
            Log.e(TAG, "Bad config from child: " + body);
            return null;
        }
    }

    public Drawable GetImageFromServer(String childIp) {
        byte[] jpeg = GetBytes(ChildUrl(childIp, "image"));
        if (jpeg == null)
            return null;
        // decodeByteArray returns null for bytes that are not an image, so a bad frame ends like a
        // failed request.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap == null ? null : new BitmapDrawable(GetContext().getResources(), bitmap);
    }

    public boolean SetFlash(boolean on, String childIp) {
        return "OK".equals(Get(ChildUrl(childIp, "flash?on=" + (on ? "1" : "0"))));
    }

    public boolean PlayMp3(String fileName, String childIp) {
        try {
            // Encoded so that names containing spaces, & or = stay one query value.
            return "OK".equals(Get(ChildUrl(childIp, "play?file=" + URLEncoder.encode(fileName, "UTF-8"))));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean StopMp3(String childIp) {
        return "OK".equals(Get(ChildUrl(childIp, "stop")));
    }
}
