package com.talmetia.sr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows; not a test. Run it
 * with `mvn -q test -Dtest=Launcher`, the SHOUTcast stand-in from stubs/ running.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's player: Robolectric's plays a stream it is told of.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app.getString(R.string.app_shoutcast_link) + "/"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Hands each service intent the app starts to the one MusicService, as Android does, and
        // runs the main looper for a few seconds.
        MusicService service = null;
        int startId = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MusicService.class, intent).get();
                    service.onCreate();
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ImageButton toggle = (ImageButton) screen.findViewById(R.id.toggle_playing);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Notification notification = shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Title:        "
                + ((TextView) screen.findViewById(R.id.now_playing_text)).getText());
        System.out.println("Toggle:       " + app.getResources().getResourceEntryName(
                shadowOf(toggle.getDrawable()).getCreatedFromResId()));
        System.out.println("Dialog:       " + (dialog == null ? "none"
                : dialog.isShowing() ? "Loading ..." : "dismissed"));
        System.out.println("Notification: " + (notification == null ? "none"
                : notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT)));
    }
}
