package Controller;

import static com.garrelix.crossplatformintercomm.AppTestSupport.drawableOf;
import static com.garrelix.crossplatformintercomm.AppTestSupport.get;
import static com.garrelix.crossplatformintercomm.AppTestSupport.launch;
import static com.garrelix.crossplatformintercomm.AppTestSupport.open;
import static com.garrelix.crossplatformintercomm.AppTestSupport.setUpPhone;
import static com.garrelix.crossplatformintercomm.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrelix.crossplatformintercomm.AppTestSupport;
import com.garrelix.crossplatformintercomm.CameraPreview;
import com.garrelix.crossplatformintercomm.ChildActivity;
import com.garrelix.crossplatformintercomm.LoadingActivity;
import com.garrelix.crossplatformintercomm.MessageActivity;
import com.garrelix.crossplatformintercomm.R;
import com.garrelix.crossplatformintercomm.ShadowJpegYuvImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import server.RegistrationServer;

/** The child unit, opened from the mode selector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegYuvImage.class)
public class ChildTest {
    private static final String CHILD = "http://127.0.0.1:" + CommManager.CHILD_PORT + "/";
    private RegistrationServer registration;

    /**
     * wifi=false leaves the WiFi without an address; server=false skips the registration server,
     * so registration cannot succeed.
     */
    private ChildActivity startChild(boolean wifi, boolean server) throws Exception {
        setUpPhone(wifi);
        if (server) {
            registration = new RegistrationServer(8090);
            registration.start();
        }
        return open(launch(), R.id.ibChild, ChildActivity.class);
    }

    @After
    public void tearDown() {
        LoadingActivity.stopstreaming();
        // Releases port 8080 so the next test's child can start its own web server.
        MainController.GetImpl().StopWebServer();
        if (registration != null)
            registration.stop();
    }

    @Test
    public void startOpensTheCameraShowsConnectingAndRegisters() throws Exception {
        ChildActivity child = startChild(true, true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((FrameLayout) child.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        assertTrue(((AnimationDrawable) child.findViewById(R.id.ivconnecting).getBackground()).isRunning());
        assertEquals(R.drawable.green_button_off, drawableOf(child.findViewById(R.id.ivGreenConnectionStatus)));
        assertEquals(R.drawable.red_button_on, drawableOf(child.findViewById(R.id.ivRedConnectionStatus)));
        // Registration runs in the background, so the test polls /child until it returns the
        // child's loopback address; an exception while polling just means not yet.
        waitFor("registration", () -> {
            try {
                return get("http://localhost:8090/child")[1].equals("127.0.0.1");
            } catch (Exception e) {
                return false;
            }
        });
        // A 200 from /config shows the child's web server is up as well.
        assertEquals("200", get(CHILD + "config")[0]);
        assertFalse(child.isFinishing());
    }

    private static void assertNoWifiMessage(ChildActivity child) {
        // The child closes on its own after a delay, so the test waits instead of checking at
        // once.
        waitFor("the child to close", child::isFinishing);
        Intent message = shadowOf(child).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertTrue(message.getStringExtra("msgKeyName").startsWith("No WiFi found"));
        // Nothing listens on the child port any more, so the connection itself fails.
        assertThrows(Exception.class, () -> get(CHILD + "status"));
    }

    @Test
    public void withoutWifiOrRegistrationServerTheChildStopsWithTheNoWifiMessage() throws Exception {
        assertNoWifiMessage(startChild(false, true));
        // Stopped and cleared here so the second run has no server, and tearDown does not stop it
        // twice.
        registration.stop();
        registration = null;
        assertNoWifiMessage(startChild(true, false));
    }

    @Test
    public void previewFramesAreServedAsJpegAndTheCameraCanBeSwitchedAndPaused() throws Exception {
        ChildActivity child = startChild(true, true);
        // No frame has been cached yet, so /image answers 404.
        assertEquals("404", get(CHILD + "image")[0]);
        Camera camera = child.get_camera_instance();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame sized as YUV 4:2:0, a full luma plane plus two quarter-size chroma
        // planes; at 640x480 that is 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        File cache = MainController.GetImpl().getPrivateStorageDir(child, "ImageCache");
        // After one frame, the cache holds exactly the file that the web server reads.
        assertArrayEquals(new String[] {"IMG_1.jpg"}, cache.list());
        String[] image = get(CHILD + "image");
        assertEquals("200", image[0]);
        // Read as text, the binary JPEG bytes turn into replacement characters, and that is all
        // this check looks for.
        assertTrue(image[1].startsWith("\ufffd\ufffd"));

        // Each tap swaps between cameras 0 and 1 and releases the old camera.
        child.findViewById(R.id.switch_cam).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        child.findViewById(R.id.switch_cam).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The video button toggles: the first tap stops the preview and sets video_on to 0, and a
        // second tap restarts both.
        child.findViewById(R.id.child_stop_video).performClick();
        assertEquals(0, child.video_on);
        assertFalse(shadowOf(child.get_camera_instance()).isPreviewing());
        assertEquals(R.drawable.video_off, drawableOf(child.findViewById(R.id.child_stop_video)));
        child.findViewById(R.id.child_stop_video).performClick();
        assertEquals(1, child.video_on);
        assertTrue(shadowOf(child.get_camera_instance()).isPreviewing());
    }

    /** The front camera is held by another app: opening it fails, as Camera.open does on a phone. */
    @Implements(Camera.class)
    public static class ShadowBusyFrontCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only the front camera, id 1, fails; id 0 opens as usual.
            if (cameraId == 1)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowBusyFrontCamera.class)
    public void switchingToACameraThatCannotBeOpenedKeepsTheChildRunning() throws Exception {
        ChildActivity child = startChild(true, true);
        child.findViewById(R.id.switch_cam).performClick();
        // The failed open leaves no camera, but the activity stays up and the next tap reopens
        // camera 0.
        assertNull(child.get_camera_instance());
        child.findViewById(R.id.switch_cam).performClick();
        assertFalse(shadowOf(child.get_camera_instance()).isReleased());
        assertFalse(child.isFinishing());
    }

    @Test
    public void statusAndConfigAnswerBatteryVideoAndProUpgrade() throws Exception {
        ChildActivity child = startChild(true, true);
        // 0.45 is the level of 45 on a scale of 100 that setUpPhone broadcasts; VIDEO is 1 while
        // the preview runs.
        assertEquals("{\"BATTERY\":\"0.45\",\"VIDEO\":\"1\"}", get(CHILD + "status")[1]);
        child.findViewById(R.id.child_stop_video).performClick();
        assertEquals("{\"BATTERY\":\"0.45\",\"VIDEO\":\"0\"}", get(CHILD + "status")[1]);
        assertEquals("{\"PRO_UPGRADE\":\"0\"}", get(CHILD + "config")[1]);
        // Marks the purchase on the shared billing helper, so /config flips to 1 without
        // restarting the child.
        MainController.GetImpl().GetIAB().markPurchasedForTest("pro_upgrade");
        assertEquals("{\"PRO_UPGRADE\":\"1\"}", get(CHILD + "config")[1]);
    }

    /** Robolectric's shadow camera lists no flash modes unless told. */
    private static Camera cameraWithTorch(ChildActivity child) {
        Camera camera = child.get_camera_instance();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // getParameters returns a copy, so the added flash modes take effect only once they are
        // written back.
        camera.setParameters(parameters);
        return camera;
    }

    private static DataSource asset(String name) throws Exception {
        // With the transform set in the test, a descriptor's data source is named by its start
        // offset alone. A source built here from a null descriptor therefore equals the player's
        // source for the same asset.
        return DataSource.toDataSource(null, RuntimeEnvironment.getApplication().getAssets().openFd(name).getStartOffset(), 0);
    }

    @Test
    public void remoteCommandsDriveTheTorchAndTheLullabies() throws Exception {
        // Set before the child starts so the players' data sources use the same naming as asset().
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ChildActivity child = startChild(true, true);
        Camera camera = cameraWithTorch(child);
        assertEquals("OK", get(CHILD + "flash?on=1")[1]);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals("OK", get(CHILD + "flash?on=0")[1]);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        device_services services = MainController.GetImpl().getM_pDevice_services();
        List<MediaPlayer> players = new ArrayList<>();
        // Each play request replaces the current player, and the list keeps every player so the
        // test can check that all of them ended.
        for (String name : Arrays.asList("carride.m4a", "heartbeat.m4a", "doppler.m4a", "lullaby.m4a")) {
            assertEquals("OK", get(CHILD + "play?file=" + name)[1]);
            assertTrue(services.mPlayer.isPlaying());
            assertTrue(services.mPlayer.isLooping());
            // lullaby.m4a is the one name served from a different asset, car.mp3; every other name
            // plays the asset of the same name.
            assertEquals(asset(name.equals("lullaby.m4a") ? "car.mp3" : name), shadowOf(services.mPlayer).getDataSource());
            players.add(services.mPlayer);
        }
        assertEquals("OK", get(CHILD + "stop")[1]);
        assertNull(services.mPlayer);
        for (MediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("404", get(CHILD + "unknown")[0]);
    }

    @Test
    public void handshakeTurnsTheStatusGreenAndStreamsSoundToTheParent() throws Exception {
        ChildActivity child = startChild(true, true);
        // The parent's sound port is bound before the handshake so the first packets are not lost.
        try (DatagramSocket parent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50005))) {
            parent.setSoTimeout(5000);
            assertEquals("OK", get(CHILD + "handshake")[1]);
            waitFor("green status", () -> drawableOf(child.findViewById(R.id.ivGreenConnectionStatus)) == R.drawable.green_button_on);
            assertEquals(R.drawable.red_button_off, drawableOf(child.findViewById(R.id.ivRedConnectionStatus)));
            assertFalse(((AnimationDrawable) child.findViewById(R.id.ivconnecting).getBackground()).isRunning());
            assertTrue(child.getIsConnected());
            // Passes once any datagram arrives within 5 s; a timeout fails the test.
            parent.receive(new DatagramPacket(new byte[1024], 1024));
        }
    }

    @Test
    public void stopEndsMusicTorchServerStreamingAndCamera() throws Exception {
        ChildActivity child = startChild(true, true);
        Camera camera = cameraWithTorch(child);
        try (DatagramSocket parent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50005))) {
            get(CHILD + "handshake");
            get(CHILD + "flash?on=1");
            get(CHILD + "play?file=heartbeat.m4a");
            parent.setSoTimeout(5000);
            parent.receive(new DatagramPacket(new byte[1024], 1024));

            child.findViewById(R.id.StopButton).performClick();
            assertTrue(child.isFinishing());
            assertNull(MainController.GetImpl().getM_pDevice_services().mPlayer);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isReleased());
            // The keep-alive scheduler is private, so the test reads it through reflection.
            Field alive = ChildActivity.class.getDeclaredField("SendAliveScheduler");
            alive.setAccessible(true);
            assertTrue(((ExecutorService) alive.get(child)).isShutdown());
            assertThrows(Exception.class, () -> get(CHILD + "status"));
            // Gives packets already in flight time to arrive before checking for silence.
            Thread.sleep(200);
            parent.setSoTimeout(500);
            // The loop drains any queued packets and ends only when 500 ms pass with none, which
            // throws the expected timeout.
            assertThrows(Exception.class, () -> {
                while (true)
                    parent.receive(new DatagramPacket(new byte[1024], 1024));
            });
        }
    }
}
