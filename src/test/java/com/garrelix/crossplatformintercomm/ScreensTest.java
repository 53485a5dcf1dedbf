/*
 * Checks the screens around the monitor: application start-up with ACRA crash reporting,
 * LoadingActivity's splash and its EXIT path, and the mode selector's buttons and back key. It
 * also covers HelpActivity's three-page pager and contact button, and MessageActivity's looping
 * beep. Back on the selector starts LoadingActivity with EXIT and CLEAR_TOP, and the EXIT test
 * shows that such a start finishes without reopening the selector. The message helper releases the
 * beep by reporting the sound resource as loaded, so each message test starts with the beep
 * looping.
 */
package com.garrelix.crossplatformintercomm;

import static com.garrelix.crossplatformintercomm.AppTestSupport.launch;
import static com.garrelix.crossplatformintercomm.AppTestSupport.open;
import static com.garrelix.crossplatformintercomm.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import Controller.MainController;

import java.util.List;

import org.acra.ACRA;
import org.acra.sender.HttpSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launch, the mode selector, help and the message screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launchStartsAcraAndOpensTheModeSelectorAfterTheSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CrossPlatformApplication);
        // Crash reports go as JSON by HTTP PUT to an https address.
        assertEquals(HttpSender.Type.JSON, ACRA.getConfig().reportType());
        assertEquals(HttpSender.Method.PUT, ACRA.getConfig().httpMethod());
        assertTrue(ACRA.getConfig().formUri().startsWith("https://"));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Nothing starts at once; the selector opens only after the splash.
        assertNull(shadowOf(loading).getNextStartedActivity());
        Intent next = AppTestSupport.waitForStart(loading);
        assertEquals(ModeSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(MainController.GetImpl());
        // Loading stays open under the selector. The selector's back key later returns to it with
        // EXIT and CLEAR_TOP.
        assertFalse(loading.isFinishing());
    }

    @Test
    public void loadingWithExitFinishesInsteadOfOpeningTheSelector() {
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("EXIT", true);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, exit).setup().get();
        // Finishing can come after a delay, hence the wait; once it has finished, no start was
        // queued.
        waitFor("finish", loading::isFinishing);
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void modeSelectorOpensEachModeAndBackLeavesTheApp() {
        ModeSelectorActivity selector = launch();
        assertTrue(open(selector, R.id.ibHelp, HelpActivity.class) instanceof HelpActivity);
        // Parent and child are checked only by the intent each click queues. They are not opened,
        // so no connection or camera starts here.
        selector.findViewById(R.id.ibParent).performClick();
        assertEquals(ParentActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
        selector.findViewById(R.id.ibChild).performClick();
        assertEquals(ChildActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
        selector.onBackPressed();
        Intent back = shadowOf(selector).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("EXIT", false));
        // CLEAR_TOP with EXIT returns to the loading screen under the selector, which then
        // finishes.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Checks the next and prev visibilities: prev is hidden on the first page and next on the
     * last.
     */
    private static void assertButtons(HelpActivity help, int next, int prev) {
        assertEquals(next, help.findViewById(R.id.ibNext).getVisibility());
        assertEquals(prev, help.findViewById(R.id.ibPrev).getVisibility());
    }

    @Test
    public void helpPagesMoveWithButtonsSwipesAndBack() {
        HelpActivity help = open(launch(), R.id.ibHelp, HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.pager);
        int[] pages = {R.drawable.help1, R.drawable.help2, R.drawable.help3};
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>,
            // which is how each page's fragment is found.
            Fragment fragment = help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
            ImageView image = (ImageView) ((ViewGroup) fragment.getView()).getChildAt(0);
            assertEquals(pages[page], AppTestSupport.drawableOf(image));
            // On the last page next does nothing, so three clicks end on page 2.
            help.findViewById(R.id.ibNext).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, pager.getCurrentItem());
        assertButtons(help, View.INVISIBLE, View.VISIBLE);
        // From page 2, prev shows both buttons. A direct setCurrentItem, as a swipe does, updates
        // them too.
        help.findViewById(R.id.ibPrev).performClick();
        assertButtons(help, View.VISIBLE, View.VISIBLE);
        pager.setCurrentItem(0); // a swipe
        assertButtons(help, View.VISIBLE, View.INVISIBLE);
        pager.setCurrentItem(2);
        // Back steps one page back until page 0, where it finishes: 2 to 1, 1 to 0, then close.
        help.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        help.onBackPressed();
        assertButtons(help, View.VISIBLE, View.INVISIBLE);
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpBackButtonClosesAndContactUsComposesAGmail() {
        HelpActivity help = open(launch(), R.id.ibHelp, HelpActivity.class);
        help.findViewById(R.id.ibContactUs).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        // Contact opens the mail app's compose screen with the address, subject and body filled
        // in.
        assertEquals("com.google.android.gm.ComposeActivityGmail", mail.getComponent().getClassName());
        assertArrayEquals(new String[] {"contact@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hey \"My Baby Monitor\" team...", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n Thanks.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // This back button closes help at once, unlike the back key, which steps through pages.
        help.findViewById(R.id.ibBackButton).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Builds a lost-connection message with BEEP 1 and, if given, the child's address. The looping
     * beep starts only once the sound pool reports heart_bip_w loaded.
     */
    private static ActivityController<MessageActivity> message(String childIp) throws Exception {
        AppTestSupport.setUpPhone(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("msgKeyName", "Connection with child unit is lost.").putExtra("BEEP", "1");
        if (childIp != null)
            intent.putExtra("childIp", childIp);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity message = controller.get();
        assertFalse(message.mp.isPlaying());
        shadowOf(message.soundPool).notifyResourceLoaded(R.raw.heart_bip_w, true);
        assertTrue(message.mp.isPlaying());
        assertTrue(message.mp.isLooping());
        return controller;
    }

    @Test
    public void messageShowsItsTextBeepsAndOkStopsTheChildsSound() throws Exception {
        try (AppTestSupport.FakeChild child = new AppTestSupport.FakeChild()) {
            child.answers.put("/stop", "OK");
            ActivityController<MessageActivity> controller = message("127.0.0.1");
            MessageActivity message = controller.get();
            assertEquals("Connection with child unit is lost.", ((TextView) message.findViewById(R.id.tvMessage)).getText().toString());
            message.findViewById(R.id.ibMsgOK).performClick();
            // OK sends exactly one /stop to the child named by childIp, stops the beep and closes.
            assertEquals(List.of("/stop"), child.requests);
            assertFalse(message.mp.isPlaying());
            assertTrue(message.isFinishing());
            controller.pause().stop().destroy();
            // Destroying the screen releases the player, leaving it in END.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(message.mp).getState());
        }
    }

    @Test
    public void messageOkWithoutAChildStopsTheBeepAndCloses() throws Exception {
        // Without childIp there is no child to call, but OK still stops the beep and closes.
        MessageActivity message = message(null).get();
        message.findViewById(R.id.ibMsgOK).performClick();
        assertFalse(message.mp.isPlaying());
        assertTrue(message.isFinishing());
    }
}
