/*
 * Runs MusicService together with the screen that started it, through AppTest's launch helpers.
 * User actions are toggle taps or media-button broadcasts, and deliver hands the resulting service
 * intent to the running service before anything is asserted. Player state comes from Robolectric's
 * shadow MediaPlayer, and timed behaviour such as the stop after a pause is checked by moving the
 * main looper's clock with pass. Parts Robolectric leaves empty, the running-services list and the
 * session callback, are filled in or reached by reflection.
 */
package com.talmetia.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.talmetia.sr.model.MusicProvider;
import com.talmetia.sr.utils.AudioFocusHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Collections;

public class MusicServiceTest extends AppTest {

    private AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Lists the service as running, as Android does for a started service. */
    private void listAsRunning() {
        // setServices replaces the whole list, so MusicService becomes the only running service
        // ActivityManager reports.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private void pressMediaButton(int keyCode) {
        // A press sends a down then an up event; MusicIntentReceiver acts only on the down, so one
        // press queues exactly one service intent, and idle delivers both broadcasts first.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseGivesFocusUpAndStopsLaterWhilePlayResumesTheSamePlayer() throws Exception {
        launchAndPlay();
        listAsRunning();
        MediaPlayer player = player();

        // Toggling while playing sends PAUSE; after delivery the player is PAUSED and focus was
        // abandoned through an AudioFocusHelper.
        toggle().performClick();
        deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertTrue(shadowOf(audioManager()).getLastAbandonedAudioFocusListener()
                instanceof AudioFocusHelper);

        toggle().performClick();
        deliver();
        assertSame(player, player());
        assertTrue(player.isPlaying());
        // The test expects a paused service to stop itself within 30 seconds. Waiting 31 seconds
        // after resuming shows that the second tap's PLAY cancelled the first pause's stop, while
        // the same player object plays on.
        pass(31);
        assertFalse(shadowOf(service).isStoppedBySelf());

        toggle().performClick();
        deliver();
        pass(30);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopButtonReleasesThePlayerAndStopsTheService() throws Exception {
        launchAndPlay();
        MediaPlayer player = player();

        // Stop releases the player, which the shadow then reports as END, sets the field to null
        // and stops the service.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        deliver();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(player());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonsPauseToggleAndPlay() throws Exception {
        launchAndPlay();

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        deliver();
        // The up event started nothing: deliver already took the only queued intent.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(player().isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        deliver();
        assertTrue(player().isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        deliver();
        assertFalse(player().isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        deliver();
        assertTrue(player().isPlaying());
    }

    @Test
    public void playAfterAPlayerErrorOpensTheStreamAgain() throws Exception {
        launchAndPlay();

        // The error drops the player to null, so the following PLAY must build a new player and
        // open the stream again.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(player());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        deliver();

        assertTrue(player().isPlaying());
    }

    @Test
    public void pauseWhileRetrievingLeavesNothingPlayingForTheToggleToStart() throws Exception {
        // Port 8000 is the stream's port. PAUSE is handled before the socket accepts the title
        // fetch's connection and closes it, so the pause lands while the stream is still being
        // retrieved and the fetch gets no reply.
        try (ServerSocket shoutcast = new ServerSocket(8000)) {
            launch();
            toggle().performClick();
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            shoutcast.accept().close();
        }
        await(() -> true);
        // Nothing is left playing after that pause, and one toggle key then opens the stream and
        // plays.
        assertNull(player());

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        deliver();
        assertTrue(player().isPlaying());
    }

    /** Launches with a stream that takes a second to prepare, and waits until it prepares. */
    private void launchPreparing() throws Exception {
        // Replaces the media info AppTest registered for the stream with one whose preparation
        // takes 1000 ms on the looper clock, so the player stays PREPARING until a test passes
        // time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        launch();
        await(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.PREPARING);
    }

    @Test
    public void pauseWhilePreparingStandsUntilPlay() throws Exception {
        launchPreparing();

        toggle().performClick();
        deliver();
        // Two seconds let preparation finish; the paused service must not start the prepared
        // player or post its notification.
        pass(2);
        assertFalse(player().isPlaying());
        assertNull(notification());

        toggle().performClick();
        deliver();
        assertTrue(player().isPlaying());
    }

    @Test
    public void focusGainWhilePreparingStartsThePlayerOnceItIsPrepared() throws Exception {
        launchPreparing();

        // The gain arrives while the player is still PREPARING; the test expects playback only
        // once pass(2) lets preparation finish.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pass(2);

        assertTrue(player().isPlaying());
    }

    @Test
    public void focusLossPausesGainResumesAndDuckingLowersTheVolume() throws Exception {
        launchAndPlay();
        // Takes the listener from the service's last focus request, so these calls follow the path
        // that Android's own focus changes take.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audioManager()).getLastAudioFocusRequest().listener;

        // Full loss pauses and shows the play icon, and gain resumes. A loss that may duck keeps
        // playing at DUCK_VOLUME, and the next gain restores VOLUME_NORMAL; both volumes are
        // compared exactly, with a delta of 0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(() -> !player().isPlaying() && icon() == R.drawable.play);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> player().isPlaying() && icon() == R.drawable.stop);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(MusicService.DUCK_VOLUME, shadowOf(player()).getLeftVolume(), 0);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MusicService.VOLUME_NORMAL, shadowOf(player()).getLeftVolume(), 0);

        // The same changes reach the service as a MusicFocusable through AudioFocusHelper.
        service.mAudioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(MusicService.DUCK_VOLUME, shadowOf(player()).getLeftVolume(), 0);
        service.mAudioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MusicService.VOLUME_NORMAL, shadowOf(player()).getLeftVolume(), 0);
        // AudioFocusHelper turns LOSS into onLostAudioFocus(false), the same call LOSS_TRANSIENT
        // makes, so playback stops here instead of ducking.
        service.mAudioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesPause() throws Exception {
        launchAndPlay();

        // ACTION_AUDIO_BECOMING_NOISY, which Android sends when output is about to move to the
        // speaker, must pause playback and flip the icon.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        await(() -> !player().isPlaying() && icon() == R.drawable.play);
    }

    @Test
    public void televisionSessionDrivesPlaybackAndCarriesTheTitle() throws Exception {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MusicProvider.getInstance().setCurrentSongTitle("Late Show");
        launchAndPlay();
        listAsRunning();
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSessionCompat");
        // Robolectric links no controller to a session: the metadata is read where the session
        // keeps it, and the system's calls go to the session's binder stub.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(
                ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        ISessionCallback system = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");

        // On television the media session is active, and its metadata carries the title set in
        // MusicProvider before launch.
        assertTrue(session.isActive());
        assertEquals("Late Show", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Calling the binder stub's onPause and onPlay acts like the system's transport controls;
        // each call must change both the player and the screen's icon.
        system.onPause("android", 0, 1000);
        await(() -> !player().isPlaying() && icon() == R.drawable.play);
        system.onPlay("android", 0, 1000);
        await(() -> player().isPlaying() && icon() == R.drawable.stop);

        // A paused TV service ends its process after four minutes.
        system.onPause("android", 0, 1000);
        // At 230 seconds into the pause the service has not stopped itself, unlike the 30-second
        // stop seen elsewhere; ten seconds later the process has been killed.
        pass(230);
        assertFalse(shadowOf(service).isStoppedBySelf());
        pass(10);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
