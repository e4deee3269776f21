/*
 * Drives MainActivity under Robolectric with no MusicService running. The service side is checked
 * by reading the intents the screen starts or stops from the shadow application's queues, and by
 * sending the MODIFY_UI local broadcasts the screen listens for. Each test builds its own screen,
 * and the view helpers work only after screen is set. Started-service intents queue up, so tests
 * that check a later tap first discard the PLAY intent that setup sends.
 */
package com.talmetia.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.talmetia.sr.model.MusicProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    /**
     * Pops the oldest service intent the app has started, so each call reads the next one; it
     * throws NullPointerException when none is queued.
     */
    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    /**
     * LocalBroadcastManager delivers on the main looper, not inside sendBroadcast, so the idle
     * call is what runs the screen's receiver before the caller asserts.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.MODIFY_UI)
                .putExtra(MainActivity.MODIFY_UI_ACTION, action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) screen.get().findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run to its end; Robolectric draws no frames to drive it. */
    private void settle() {
        // Moving the clock on a second lets the drawer's scroller reach its end position;
        // computeScroll applies that position, and idle runs whatever that step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean pressBack() {
        return screen.get().onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launchShowsTitleAndStartsPlayback() {
        // The title goes into the MusicProvider singleton before the screen exists, so the
        // assertion shows the screen reads it while being created; AppTest resets the singleton
        // before each test.
        MusicProvider.getInstance().setCurrentSongTitle("Night Drive");
        screen = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("Night Drive", title());
        assertEquals(R.drawable.stop, icon());
        assertEquals(MusicService.ACTION_PLAY, nextServiceAction());
        assertTrue(drawer() != null && screen.get().getSupportActionBar() != null);
    }

    @Test
    public void toggleAndMediaKeysSwitchBetweenPauseAndPlay() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Discards the PLAY intent from setup so the checks below see only what the taps and keys
        // send.
        nextServiceAction();

        // Each tap flips the icon and sends the opposite action: from stop, shown while playing,
        // to play with PAUSE, then back to stop with PLAY.
        toggle().performClick();
        assertEquals(R.drawable.play, icon());
        assertEquals(MusicService.ACTION_PAUSE, nextServiceAction());
        toggle().performClick();
        assertEquals(R.drawable.stop, icon());
        assertEquals(MusicService.ACTION_PLAY, nextServiceAction());

        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null));
        assertEquals(R.drawable.play, icon());
        assertEquals(MusicService.ACTION_PAUSE, nextServiceAction());
        screen.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null);
        assertEquals(R.drawable.stop, icon());
        assertEquals(MusicService.ACTION_PLAY, nextServiceAction());
    }

    @Test
    public void serviceBroadcastsChangeTheScreen() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        nextServiceAction();

        // ACTION_UPDATE_TITLE carries no title; the screen reads the current one from
        // MusicProvider when the broadcast arrives.
        MusicProvider.getInstance().setCurrentSongTitle("Second Song");
        broadcast(MainActivity.ACTION_UPDATE_TITLE);
        assertEquals("Second Song", title());

        broadcast(MainActivity.ACTION_SHOW_LOADING_DIALOG);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        broadcast(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
        assertFalse(dialog.isShowing());

        // The button follows what the service reports, and so does the next tap.
        broadcast(MainActivity.ACTION_SHOW_PLAY_BUTTON);
        assertEquals(R.drawable.play, icon());
        toggle().performClick();
        assertEquals(MusicService.ACTION_PLAY, nextServiceAction());
        // The tap above already turned the icon to stop, so play is shown again first, making the
        // pause-button broadcast a real change from play to stop.
        broadcast(MainActivity.ACTION_SHOW_PLAY_BUTTON);
        broadcast(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
        assertEquals(R.drawable.stop, icon());
        toggle().performClick();
        assertEquals(MusicService.ACTION_PAUSE, nextServiceAction());

        broadcast(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        assertEquals(View.GONE, toggle().getVisibility());
    }

    /**
     * Opens the drawer without animation, triggers the menu item as a tap would, checks after
     * settling that the drawer closed, and returns the started activity's action and data string
     * joined by a space.
     */
    private String select(int item) {
        drawer().openDrawer(GravityCompat.START, false);
        NavigationView navigation = (NavigationView) screen.get().findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        settle();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        return started.getAction() + " " + started.getDataString();
    }

    @Test
    public void drawerLinksOpenTheirPagesAndCloseTheDrawer() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        String view = Intent.ACTION_VIEW + " ";

        assertEquals(view + "https://www.facebook.com/example", select(R.id.nav_facebook));
        assertEquals(view + "https://twitter.com/example", select(R.id.twitter));
        assertEquals(view + "https://www.instagram.com/example", select(R.id.instagram));
        assertEquals(view + "https://www.youtube.com/user/example", select(R.id.youtube));
        assertEquals(view + "https://www.example.com", select(R.id.nav_webpage));
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", select(R.id.nav_phone));

        // Inside this loop the variable named app hides AppTest's Application field; here it is a
        // package name registered with the package manager.
        for (String app : new String[] {"com.facebook.katana", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(screen.get().getPackageManager()).installPackage(info);
        }
        // With those two packages present, the same items open the apps' own URI schemes instead
        // of web pages.
        assertEquals(view + "fb://page/100000000000000", select(R.id.nav_facebook));
        assertEquals(view + "instagram://user?username=example", select(R.id.instagram));
    }

    @Test
    public void exitRowStopsTheServiceAndFinishes() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        drawer().openDrawer(GravityCompat.START, false);

        screen.get().findViewById(R.id.exit_app).performClick();

        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenMovesToBackOrEndsWhenPlayIsHidden() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Back with the drawer open only closes the drawer: the task stays in front and no service
        // is stopped.
        drawer().openDrawer(GravityCompat.START, false);
        pressBack();
        settle();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(screen.get()).isTaskMovedToBack());

        // With the drawer closed, onKeyDown returns false yet moves the task to the back, and no
        // stop request for MusicService is recorded.
        assertFalse(pressBack());
        assertTrue(shadowOf(screen.get()).isTaskMovedToBack());
        assertNull(shadowOf(app).getNextStoppedService());

        // Once the play button is hidden, as after a player error, back returns true, stops
        // MusicService and kills the app's own process.
        broadcast(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        assertTrue(pressBack());
        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void recreationKeepsThePlayingFlagAndTheButton() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        nextServiceAction();
        screen.recreate();
        assertEquals(MusicService.ACTION_PLAY, nextServiceAction());
        assertEquals(R.drawable.stop, icon());

        toggle().performClick();
        nextServiceAction();
        broadcast(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        screen.recreate();
        // Paused with the button hidden, recreation starts no service and restores both the play
        // icon and the GONE visibility.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.play, icon());
        assertEquals(View.GONE, toggle().getVisibility());
    }

    @Test
    public void televisionGetsNoDrawer() {
        // In television UI mode the toolbar gets no navigation icon, and back leaves an open
        // drawer open.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        screen = Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(((Toolbar) screen.get().findViewById(R.id.toolbar)).getNavigationIcon());
        drawer().openDrawer(GravityCompat.START, false);
        pressBack();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
    }
}
