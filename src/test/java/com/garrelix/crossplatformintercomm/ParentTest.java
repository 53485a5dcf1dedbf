package com.garrelix.crossplatformintercomm;

import static com.garrelix.crossplatformintercomm.AppTestSupport.drawableOf;
import static com.garrelix.crossplatformintercomm.AppTestSupport.get;
import static com.garrelix.crossplatformintercomm.AppTestSupport.launch;
import static com.garrelix.crossplatformintercomm.AppTestSupport.open;
import static com.garrelix.crossplatformintercomm.AppTestSupport.setUpPhone;
import static com.garrelix.crossplatformintercomm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import Controller.MainController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import server.RegistrationServer;

/** The parent unit, opened from the mode selector, with a child on the same WiFi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegYuvImage.class)
public class ParentTest {
    /**
     * Battery 0.45 shows as buttery_3. A later 0.95 gives buttery_6 and an fbattery of 9.5, ten
     * times the reported value.
     */
    private static final String STATUS = "{\"BATTERY\":\"0.45\",\"VIDEO\":\"1\"}";
    private RegistrationServer registration;
    private ParentActivity parent;
    private AppTestSupport.FakeChild fakeChild;

    /**
     * Every test passes through here, so registration is always set when tearDown stops it.
     */
    private ModeSelectorActivity startPhones(boolean wifi) throws Exception {
        setUpPhone(wifi);
        registration = new RegistrationServer(8090);
        registration.start();
        return launch();
    }

    /**
     * Being connected is judged by ChildIp holding the address registered for the child.
     */
    private void waitForConnection() {
        waitFor("the connection", () -> "127.0.0.1".equals(parent.ChildIp));
    }

    /** A child that answers as the tests set it, registered as a child phone would. */
    private ParentActivity connectToFakeChild(String proUpgrade) throws Exception {
        ModeSelectorActivity selector = startPhones(true);
        fakeChild = new AppTestSupport.FakeChild();
        // These are answers for the paths the parent calls while connecting and polling; tests add
        // /flash, /play and /stop later.
        fakeChild.answers.put("/handshake", "OK");
        fakeChild.answers.put("/status", STATUS);
        // PRO_UPGRADE 1 marks the child as upgraded, which hides the evaluation timer; 0 leaves
        // the countdown running.
        fakeChild.answers.put("/config", "{\"PRO_UPGRADE\":\"" + proUpgrade + "\"}");
        get("http://localhost:8090/register?ip=127.0.0.1");
        // The registration just made is keyed by the test's own address, the same one the parent
        // asks from, so the parent's lookup returns 127.0.0.1.
        parent = open(selector, R.id.ibParent, ParentActivity.class);
        waitForConnection();
        Thread.sleep(300); // the sound receiver starts on its own thread, as before a user's first tap
        return parent;
    }

    @After
    public void tearDown() throws Exception {
        if (parent != null && !parent.isFinishing()) {
            // The thread is taken before the click so it can be joined after the parent has
            // closed.
            Thread audio = parent.AudioRecieveThread;
            parent.findViewById(R.id.ParentStopButton).performClick();
            waitFor("the parent to close", parent::isFinishing);
            // A parent that never started sound has no thread to wait for.
            if (audio != null)
                audio.join(1000); // the receiver frees its port within its receive timeout
        }
        // These statics outlive the activity, so they are stopped here whether or not a test
        // closed the parent itself.
        LoadingActivity.stopstreaming();
        LoadingActivity.stopReciveWav();
        MainController.GetImpl().StopWebServer();
        // Frees port 8090 for the next test's server.
        registration.stop();
        if (fakeChild != null)
            fakeChild.close();
        // Only some tests write the mic file; deleting a missing file just returns false.
        AudioTest.MIC.delete();
    }

    @Test
    public void connectsToTheChildAndShowsItsVideoSoundAndBattery() throws Exception {
        ModeSelectorActivity selector = startPhones(true);
        // Two full-scale samples, sent on by the child, drive the parent's level meter to
        // volium_bites_r3.
        AudioTest.writeMic((short) 32000, (short) -32000);
        ChildActivity child = open(selector, R.id.ibChild, ChildActivity.class);
        parent = open(selector, R.id.ibParent, ParentActivity.class);
        waitForConnection();
        assertEquals(View.VISIBLE, parent.findViewById(R.id.parent_flash_button).getVisibility());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.parent_mp3_button).getVisibility());
        assertEquals(View.INVISIBLE, parent.findViewById(R.id.ivconnecting).getVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.ProgressBlock).getVisibility());

        Camera camera = child.get_camera_instance();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This is an all-zero NV21 frame of width × height × 3/2 bytes: a full luma plane plus
        // quarter-size interleaved chroma.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        waitFor("a video frame", () -> parent.VideoFeedimage.getDrawable() instanceof BitmapDrawable);
        BitmapDrawable frame = (BitmapDrawable) parent.VideoFeedimage.getDrawable();
        // The frame is scaled to the image view's size, not kept at the preview size.
        assertEquals(parent.VideoFeedimage.getWidth(), frame.getBitmap().getWidth());
        assertEquals(parent.VideoFeedimage.getHeight(), frame.getBitmap().getHeight());
        // A new drawable proves that frames keep coming after the first.
        waitFor("the child's sound level", () -> parent.VideoFeedimage.getDrawable() != frame
                && drawableOf(parent.findViewById(R.id.volium_bites)) == R.drawable.volium_bites_r3);
        waitFor("the child's status", () -> parent.greenConnectionStatus.getDrawable() != null);
        assertEquals(R.drawable.green_button_on, drawableOf(parent.greenConnectionStatus));
        assertEquals(R.drawable.buttery_3, drawableOf(parent.batteryStatus));

        // The child's stop-video button toggles. The first click stops the parent's feed and
        // cancels its download task.
        child.findViewById(R.id.child_stop_video).performClick();
        waitFor("the feed to stop", () -> parent.video_active_flag == 0);
        assertTrue(((AsyncTask<?, ?, ?>) parent.CurImageDownloadAT).isCancelled());
        // The second click restarts the feed with a new, uncancelled task.
        child.findViewById(R.id.child_stop_video).performClick();
        waitFor("the feed to restart", () -> parent.video_active_flag == 1
                && !((AsyncTask<?, ?, ?>) parent.CurImageDownloadAT).isCancelled());
    }

    @Test
    public void withoutWifiItStopsAndWithoutAChildItKeepsTrying() throws Exception {
        // With no WiFi the parent closes itself and opens the message screen.
        parent = open(startPhones(false), R.id.ibParent, ParentActivity.class);
        waitFor("the parent to close", parent::isFinishing);
        Intent message = shadowOf(parent).getNextStartedActivity();
        assertTrue(message.getStringExtra("msgKeyName").startsWith("No WiFi found"));

        // With WiFi but no child registered, every lookup fails. After 2.5 s and the queued
        // main-loop tasks, the parent still has no ChildIp and still shows the connecting image.
        setUpPhone(true);
        parent = open(launch(), R.id.ibParent, ParentActivity.class);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(parent.ChildIp);
        assertEquals(View.VISIBLE, parent.findViewById(R.id.ivconnecting).getVisibility());
        // Back leaves even while the parent is still searching.
        parent.onBackPressed();
        assertTrue(parent.isFinishing());
    }

    @Test
    public void statusSetsBatteryAndLosingTheChildShowsTheLostMessage() throws Exception {
        connectToFakeChild("0");
        // The changed answer is picked up by the next status poll.
        fakeChild.answers.put("/status", "{\"BATTERY\":\"0.95\",\"VIDEO\":\"1\"}");
        waitFor("the battery", () -> parent.batteryStatus.getDrawable() != null
                && drawableOf(parent.batteryStatus) == R.drawable.buttery_6);
        // An unparsable status keeps the last values: 0.95 stored as 9.5, and the green light on.
        parent.ConnectionValidSignal("garbage");
        assertEquals(9.5f, parent.fbattery, 0.001f);
        assertEquals(R.drawable.green_button_on, drawableOf(parent.greenConnectionStatus));

        // Once the child stops answering, the parent shows the toast, swaps the lights and goes
        // back to searching. It also opens a beeping message that carries the child's address,
        // which the message's OK button uses to send /stop.
        fakeChild.close();
        waitFor("the lost connection", () -> !parent.ConnectionActive);
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.red_button_on, drawableOf(parent.redConnectionStatus));
        assertEquals(R.drawable.green_button_off, drawableOf(parent.greenConnectionStatus));
        assertEquals(View.VISIBLE, parent.findViewById(R.id.ivconnecting).getVisibility());
        Intent message = shadowOf(parent).getNextStartedActivity();
        assertEquals("Connection with child unit is lost.", message.getStringExtra("msgKeyName"));
        assertEquals("127.0.0.1", message.getStringExtra("childIp"));
        assertEquals("1", message.getStringExtra("BEEP"));
    }

    @Test
    public void flashAndSoundsButtonsCommandTheChild() throws Exception {
        connectToFakeChild("0");
        for (String path : List.of("/flash", "/play", "/stop"))
            fakeChild.answers.put(path, "OK");
        // Each click flips the flash: first on (on=1, image light_button_off), then off (on=0,
        // image light_button).
        parent.flashButton.performClick();
        assertEquals(R.drawable.light_button_off, drawableOf(parent.flashButton));
        parent.flashButton.performClick();
        assertEquals(R.drawable.light_button, drawableOf(parent.flashButton));

        parent.mp3Button.performClick();
        assertEquals(View.VISIBLE, parent.rlSoundsLayout.getVisibility());
        parent.findViewById(R.id.ibCancel).performClick();
        assertEquals(View.GONE, parent.rlSoundsLayout.getVisibility());
        // Each pick hides the sound list, plays that file on the child and turns the button into a
        // stop button; the next click sends /stop and restores the button.
        int[] sounds = {R.id.ibCarRide, R.id.ibHeartbeat, R.id.ibDoppler};
        for (int sound : sounds) {
            parent.mp3Button.performClick();
            parent.findViewById(sound).performClick();
            assertEquals(View.GONE, parent.rlSoundsLayout.getVisibility());
            assertEquals(R.drawable.stop_button, drawableOf(parent.mp3Button));
            parent.mp3Button.performClick();
            assertEquals(R.drawable.crying_baby_button, drawableOf(parent.mp3Button));
        }
        // Drops the handshake, status and config requests, leaving only the commands in the order
        // they were sent.
        fakeChild.requests.removeIf(request -> !request.startsWith("/flash") && !request.startsWith("/play") && !request.startsWith("/stop"));
        assertEquals(List.of("/flash?on=1", "/flash?on=0", "/play?file=carride.m4a", "/stop",
                "/play?file=heartbeat.m4a", "/stop", "/play?file=doppler.m4a", "/stop"), fakeChild.requests);
    }

    @Test
    public void evaluationCountsDownUnlessProAndUpgradeGoesThroughBilling() throws Exception {
        connectToFakeChild("0");
        View timer = parent.findViewById(R.id.ProgressBlock);
        TextView progress = parent.findViewById(R.id.tvProgress);
        // Runs the countdown's first pass. Hardly any time has gone, so 10:00 less a moment shows
        // as 9:59.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9:59", progress.getText().toString());
        // Nothing is bought yet, so this upgrade attempt ends unpaid and the countdown carries on.
        timer.performClick();
        // The countdown reads the wall clock: move its start back instead of waiting.
        parent.starttime -= 75_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Just over 75 s gone leaves just under 525 s, shown as 8:44.
        assertEquals("8:44", progress.getText().toString());
        // Another 525 s puts the total past ten minutes, which opens the beeping evaluation-over
        // message.
        parent.starttime -= 525_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent message = shadowOf(parent).getNextStartedActivity();
        assertEquals("Evaluation period is over.", message.getStringExtra("msgKeyName"));
        assertEquals("1", message.getStringExtra("BEEP"));

        // Once the item is marked bought, the next purchase attempt succeeds, and that hides the
        // timer.
        MainController.GetImpl().GetIAB().markPurchasedForTest("pro_upgrade");
        timer.performClick();
        assertEquals(View.INVISIBLE, timer.getVisibility());
    }

    @Test
    public void aProChildHidesTheEvaluationTimer() throws Exception {
        connectToFakeChild("1");
        // 660 s is past the ten minutes, yet a pro child shows neither the timer nor the message.
        parent.starttime -= 660_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, parent.findViewById(R.id.ProgressBlock).getVisibility());
        assertNull(shadowOf(parent).getNextStartedActivity());
    }

    @Test
    public void reconnectingOnResumeEndsTheEarlierPollerAndWakeLock() throws Exception {
        connectToFakeChild("0");
        ScheduledExecutorService poller = parent.StatusUpdateScheduler;
        PowerManager.WakeLock lock = parent.wl;
        // A second resume reconnects. It must shut the earlier poller and release the earlier wake
        // lock, leaving only the new lock held.
        parent.onResume();
        waitFor("the second connection", () -> parent.StatusUpdateScheduler != poller);
        assertTrue(poller.isShutdown());
        assertFalse(lock.isHeld());
        assertTrue(parent.wl.isHeld());
    }

    @Test
    public void closeStopsPollingVideoAndSoundAndReleasesTheScreen() throws Exception {
        connectToFakeChild("0");
        // Stop acts at once on the poller, the download task and the wake lock; the sound thread
        // ends within a second after the parent finishes.
        parent.findViewById(R.id.ParentStopButton).performClick();
        assertTrue(parent.StatusUpdateScheduler.isShutdown());
        assertTrue(((AsyncTask<?, ?, ?>) parent.CurImageDownloadAT).isCancelled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Thread audio = parent.AudioRecieveThread;
        waitFor("the parent to close", parent::isFinishing);
        audio.join(1000);
        assertFalse(audio.isAlive());
    }
}
