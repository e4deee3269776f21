package com.talmetia.sr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmetia.sr.model.MusicProvider;
import com.talmetia.sr.utils.UpdateMusicProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would under Robolectric: the screen, the service intents it starts
 * handed to MusicService, and the stand-ins from stubs/ as separate programs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** app_shoutcast_link with the slash that MusicProvider adds. */
    static final String STREAM = "http://localhost:8000/";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> screen;
    MusicService service;
    private final List<Process> mStubs = new ArrayList<>();

    @Before
    public void startAsANewProcess() {
        // MusicProvider is a process-wide singleton.
        ReflectionHelpers.setStaticField(MusicProvider.class, "sMusicProvider", null);
        ReflectionHelpers.setStaticField(MusicProvider.class, "mStreamAddress", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopStubs() throws InterruptedException {
        for (Process stub : mStubs) {
            stub.destroy();
            stub.waitFor();
        }
    }

    /** Starts stubs/NAME.java with the arguments and waits until it listens. */
    void stub(String name, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/" + name + ".java"));
        command.addAll(Arrays.asList(args));
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        mStubs.add(stub);
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    /** A file with the lines, for a stand-in. */
    static String file(String... lines) throws IOException {
        Path file = Files.createTempFile("stub", ".txt");
        Files.write(file, Arrays.asList(lines));
        return file.toString();
    }

    /**
     * Launches the screen and hands the service intent it starts to a new MusicService, whose
     * onCreate and onStartCommand run back to back as on Android.
     */
    void launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MusicService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
    }

    /** Launches and waits until the stream plays and the notification says so. */
    void launchAndPlay() throws Exception {
        launch();
        await(() -> notificationTitle().endsWith("(playing)") && player().isPlaying());
    }

    /** Hands the next service intent the app started to the running service. */
    void deliver() throws Exception {
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> true);
    }

    /**
     * Runs the main looper until no title fetch runs on its own thread and the condition holds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !(idleAfterFetches() && condition.call()); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static boolean idleAfterFetches() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UpdateMusicProvider.GetNewData) {
                return false;
            }
        }
        return true;
    }

    /** Lets the seconds pass on the app's clock, and the fetches they start end. */
    static void pass(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        await(() -> true);
    }

    MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mPlayer");
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(service.NOTIFICATION_ID);
    }

    String notificationTitle() {
        Notification notification = notification();
        return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    String title() {
        return ((TextView) screen.get().findViewById(R.id.now_playing_text)).getText().toString();
    }

    ImageButton toggle() {
        return (ImageButton) screen.get().findViewById(R.id.toggle_playing);
    }

    /** The drawable resource the toggle shows. */
    int icon() {
        return shadowOf(toggle().getDrawable()).getCreatedFromResId();
    }
}
