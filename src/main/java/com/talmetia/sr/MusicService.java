package com.talmetia.sr;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.talmetia.sr.model.MusicProvider;
import com.talmetia.sr.utils.AudioFocusHelper;
import com.talmetia.sr.utils.MusicFocusable;
import com.talmetia.sr.utils.MusicIntentReceiver;
import com.talmetia.sr.utils.NetworkHelper;
import com.talmetia.sr.utils.UpdateMusicProvider;

import java.io.IOException;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MusicFocusable, UpdateMusicProvider.SongTitlePreparedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * The volume we set the media player when we have audio focus.
     */
    public final static float VOLUME_NORMAL = 1.0f;
    /**
     * The volume we set the media player to when we lose audio focus, but are allowed to reduce
     * the volume instead of stopping playback.
     */
    public final static float DUCK_VOLUME = 0.2f;
    /**
     * The tag we put on debug messages
     */
    private final static String TAG = "SRApp.MusicService";
    /**
     * Indicates the local Action to START playback
     */
    public final static String ACTION_PLAY = "MusicService.ACTION_PLAY";
    /**
     * Indicates the local Action to PAUSE
     */
    public final static String ACTION_PAUSE = "MusicService.ACTION_PAUSE";
    /**
     * Indicates the local action to STOP playback
     */
    public final static String ACTION_STOP = "MusicService.ACTION_STOP";
    /**
     * Indicates the local Action for TOGGLING the playback
     */
    public final static String ACTION_TOGGLE_PLAYBACK = "MusicService.ACTION_TOGGLE_PLAYBACK";
    private static LocalBroadcastManager sLocalBroadcastManager;
    AudioManager mAudioManager;
    NotificationManager mNotificationManager;
    WifiManager.WifiLock mWifiLock;
    ComponentName mMediaButtonReceiverComponent;
    Bitmap mDummyAlbumArt;
    final int NOTIFICATION_ID = 1;
    MusicProvider mMusicProvider;
    /**
     * Do I have audio focus?
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Current state of the player
     */
    State mState = State.Retrieving;
    /**
     * Starts true so the first title fetch started in onCreate ends in onSongTitlePrepared calling
     * playStream. processPauseRequest clears it while retrieving, which cancels that automatic
     * start.
     */
    boolean mStartPlayingAfterRetrieve = true;
    Notification.Builder mNotificationBuilder = null;
    /**
     * Indicates the reason for pausing playback
     */
    PauseReason mPauseReason = PauseReason.UserRequest;


    /**
     * Variable to know if the service was started for the first time
     */
    boolean mIsTheFirstTime = true;
    /**
     * The MediaSessionCompat for the MediaStyle notifications
     */
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Boolean variable for remembering if we are running the app on Android TV
     */
    private boolean mIsRunningOnTV;
    /**
     * Milliseconds between song-title refreshes while playing. It is also the delay before a
     * paused service stops itself: 30000 ms, or on TV 30000 * 8 = 240000 ms, four minutes.
     */
    private int mInterval = 30000;
    /**
     * Whether playback should start once we have audio focus
     */
    private boolean mPlayOnFocusGain = true;
    /**
     * Set only in onDestroy. stopUpdateStreamInfo reads it so that a destroyed service cancels its
     * runnables instead of scheduling a new stop.
     */
    private Boolean mWasOnDestroyCalled = false;
    private MediaPlayer mPlayer = null;
    AudioFocusHelper mAudioFocusHelper = null;
    private UpdateMusicProvider mMusicProviderUpdater;
    private Handler mHandler;
    /**
     * Guards register and unregister so each happens once per pairing. Unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private volatile boolean mAudioNoisyReceiverRegistered;
    /*
   * The callback for MediaSession
   */
    MediaSessionCompat.Callback mMediaCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            Log.d(TAG, "Am primit callback de play");
            processPlayRequest();
            updatePlaybackState();
            broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
        }

        @Override
        public void onPause() {
            super.onPause();

            Log.d(TAG, "Am primit callback de pause");
            processPauseRequest();
            updatePlaybackState();
            broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
        }
    };
    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        Log.d(TAG, "Headphones disconnected.");
                        // pause audio playback
                        if (mState == State.Playing) {
                            processPauseRequest();
                            broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                        }
                    }
                }
            };
    /**
     * Refresh loop for the song title. It keeps reposting itself and ends only when
     * stopUpdateStreamInfo removes its callbacks.
     */
    Runnable mUpdateWithNewData = new Runnable() {
        @Override
        public void run() {
            try {
                if (NetworkHelper.isOnline(getApplicationContext())) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        // Fetches only while audio is actually playing. When paused, the loop
                        // keeps ticking but does no network work.
                        mMusicProviderUpdater.new GetNewData().start();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            } finally {
                // Reposting in finally keeps the loop alive even when the check or the fetch start
                // throws.
                mHandler.postDelayed(mUpdateWithNewData, mInterval);
            }
        }
    };
    /**
     * Posted after a pause or focus loss. If the service is still listed as running, it ends it.
     * On TV the whole process is killed first.
     */
    Runnable mStopThisService = new Runnable() {
        @Override
        public void run() {
            try {
                if (isMyServiceRunning()) {
                    if (mIsRunningOnTV) {
                        // Forcefully close the process
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    MusicService.this.stopSelf();
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Create the wifi lock (this does not acquire the lock, this just
        // creates it)
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "SRApp wifi lock");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create a LocalBroadcastManager object
        sLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());

        // Get the MusicProvider instance
        mMusicProvider = MusicProvider.getInstance();

        // Set the streaming address
        mMusicProvider.setStreamAddress(getResources().getString(R.string.app_shoutcast_link));

        // On a fresh instance the state is Retrieving and the flag is true, so the loading dialog
        // is always requested here.
        if (mState != State.Playing && mStartPlayingAfterRetrieve) {
            broadcastAction(MainActivity.ACTION_SHOW_LOADING_DIALOG);
        }

        // Create a new UpdateMusicProvider object
        mMusicProviderUpdater = new UpdateMusicProvider(mMusicProvider, this);


        // The first title fetch. Its completion callback, onSongTitlePrepared, is what starts
        // playback the first time, not ACTION_PLAY.
        mMusicProviderUpdater.new GetNewData().start();


        // Create a new AudioFocusHelper instance
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        // Initiate the albumArt variable with a dummy art which stays in memory
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.background);


        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // Get the Handler
        mHandler = new Handler();

        /*
      * Checks if the App is run on TV
      */
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The media session exists only on TV. Elsewhere mMediaSessionCompat stays null, so
        // updatePlaybackState must only be reached on TV paths.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mIsRunningOnTV = true;
            mMediaSessionCompat = new MediaSessionCompat(this, "MusicService");
            mMediaSessionCompat.setCallback(mMediaCallback);
            /**
             * Flags are: FLAG_HANDLES_MEDIA_BUTTONS and FLAG_HANDLES_TRANSPORT_CONTROLS
             */
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            mMediaSessionCompat.setSessionActivity(pi);

            // A session just created is inactive, so this activates it and publishes the initial
            // playback state.
            if (!mMediaSessionCompat.isActive()) { // Check if session is already active
                Log.e(TAG, "set MediaSession active");
                mMediaSessionCompat.setActive(true);
                updatePlaybackState();
            }
        }
    }

    /**
     * Creates the player once and reuses it afterwards. reset() returns an existing player to the
     * Idle state so setDataSource can be called again.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            mPlayer.reset();
        }
    }

    void configAndStartMediaPlayer() {
        // Without focus and without ducking, nothing may play. A playing stream is paused and the
        // player is never started here.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause.
            if (mState == State.Playing)
                processPauseRequest();
            return;
        } else { // we have audio focus:
            // Ducking lowers both channels to DUCK_VOLUME. Any other focused state restores full
            // volume.
            if (mPlayer != null && mAudioFocus == AudioFocus.NoFocusCanDuck)
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
            else if (mPlayer != null)
                mPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud again

            // If we were playing when we lost focus, we need to resume playing. A preparing player
            // keeps the flag, and onPrepared starts it.
            if (mPlayOnFocusGain && mState != State.Preparing) {
                // Starting the player also restarts the title refresh loop and cancels any pending
                // self-stop through startUpdateStreamInfo.
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mPlayer.start();

                    mState = State.Playing;
                    startUpdateStreamInfo();
                    setUpAsForeground(" (loading)");
                }
                // Cleared so later focus changes do not restart playback unless a play request or
                // a transient loss sets it again.
                mPlayOnFocusGain = false;
            }
        }
    }

    // Send broadcast message based on what the user pressed
    public static void broadcastAction(String actionToTake) {
        // Static, and relies on sLocalBroadcastManager, which is assigned in onCreate. It must not
        // be called before the service has been created once.
        Intent intent = new Intent();
        intent.setAction(MainActivity.MODIFY_UI);
        intent.putExtra(MainActivity.MODIFY_UI_ACTION, actionToTake);

        sLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
       * Gets the action from each intent
       */
        String action = intent.getAction();

        // Actions other than play, pause, stop and toggle are ignored here.
        switch (action) { // Switch to the action's case
            case ACTION_PLAY:
                if (mPlayer == null || !mPlayer.isPlaying()) {
                    // Don't start playback the first time onStartCommand() is run
                    if (mIsTheFirstTime) {
                        mIsTheFirstTime = false;
                        break;
                    }
                    // This is a different service start requested by the MainActivity or a BroadCastReceiver
                    // Check if it's run inside a Android TV
                    if (mIsRunningOnTV) {
                        // Fire the callback on the TV
                        mMediaCallback.onPlay();
                    } else {
                        // Start the playing
                        processPlayRequest();
                    }
                }
                break;
            case ACTION_PAUSE:
                if (mIsRunningOnTV) {
                    // Fire the pause callback on the TV
                    mMediaCallback.onPause();
                } else {
                    processPauseRequest();
                }
                break;
            case ACTION_STOP:
                processStopRequest(false);
                break;
            case ACTION_TOGGLE_PLAYBACK:
                processTogglePlaybackRequest();
                break;
        }

        // If the process is killed, the system does not recreate the service or redeliver the
        // intent.
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    void processTogglePlaybackRequest() {
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        // set the flag to start playing after we get focus
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        // Still Retrieving means the first title fetch has not finished. Playback is deferred to
        // onSongTitlePrepared.
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to
            // start playing when we're ready
            mStartPlayingAfterRetrieve = true;
            return;
        }

        // Only Paused with a live player resumes the existing player. Any other state, Stopped
        // after an error included, opens the stream again from scratch.
        if (mState != State.Paused || mPlayer == null) {
            // Set up the stream from the beginning
            playStream();
        } else {
            // Start the existing media player according to the focus settings
            configAndStartMediaPlayer();
        }
    }

    void processPauseRequest() {
        // While retrieving there is no player to pause. Clearing the flag stops
        // onSongTitlePrepared from starting the stream.
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to stop playback after we're ready
            mStartPlayingAfterRetrieve = false;
            return;
        }

        if (mState == State.Playing || mState == State.Preparing) {
            // Pause media player and cancel the 'foreground service' state.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            // Keeps the MediaPlayer so a later play can resume it without preparing the stream
            // again.
            relaxResources(false); // don't release mPlayer, as we may be
            // pausing
            giveUpAudioFocus();
            // Stopping the refresh loop also schedules mStopThisService, so a pause left alone
            // ends the service after the delay.
            stopUpdateStreamInfo();
        }

        mState = State.Paused;

        unregisterAudioNoisyReceiver();
    }

    void processStopRequest(boolean force) {
        // force allows a stop from Retrieving, Preparing or Stopped too. Without it, only Playing
        // or Paused is stopped.
        if (mState == State.Playing || mState == State.Paused || force) {
            mState = State.Stopped;

            // Let go of all resources...
            relaxResources(true);
            giveUpAudioFocus();

            unregisterAudioNoisyReceiver();

            // service is no longer necessary. Will be started again if needed.
            stopSelf();

        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status and notification, the wake locks and possibly the MediaPlayer.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (mPlayer != null && releaseMediaPlayer) {
            // Reset before release, then nulled, so createMediaPlayerIfNeeded builds a fresh
            // player next time.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    void giveUpAudioFocus() {
        // Focus is marked lost only when full focus was held and the abandon request succeeded. A
        // ducked state is left as it is.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    void tryToGetAudioFocus() {

        // Asks for focus only when full focus is not already held. On denial the state stays
        // unchanged, so configAndStartMediaPlayer may refuse to start.
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused;
            } else {
                Log.d(TAG, "Still don't have audio focused");
            }
        }
    }


    /**
     * Sets up the media player for the stream address, starts preparing it
     * and puts the service in the foreground.
     */
    void playStream() {
        // The Message is used only to hold the toast text built in the catch block.
        Message msg = new Message();
        // Marked Stopped while resources are released, then Preparing once the data source is set.
        mState = State.Stopped;
        relaxResources(false); // release everything except MediaPlayer

        try {
            createMediaPlayerIfNeeded();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Specify what web radio to play
            mPlayer.setDataSource(mMusicProvider.getStreamAddress());


            mState = State.Preparing;
            // The foreground notification must exist before onPrepared, because updateNotification
            // reuses mNotificationBuilder.
            setUpAsForeground(" (loading)");

            // starts preparing the stream in the background. When it's done, it will call
            // our OnPreparedListener (that is, the onPrepared() method on this class,
            // since we set the listener to 'this').
            //
            // Until the media player is prepared, we *cannot* call start() on it!
            mPlayer.prepareAsync();

            // If we are streaming from the internet, we want to hold a
            // Wifi lock, which prevents the Wifi radio from going to
            // sleep while the song is playing.
            mWifiLock.acquire();

        } catch (IOException e) {
            if (!NetworkHelper.isOnline(getApplication())) {
                msg.obj = "No internet access!";
            } else {
                // Recognised by the text of the exception message. Any other message is shown to
                // the user as is.
                if (String.valueOf(e.getMessage()).contains("Prepare failed.: status=0x1")) {
                    msg.obj = "Stream offline";
                } else {
                    msg.obj = e.getMessage() + " " + e.getCause();
                }

            }
            e.printStackTrace();
            // The first title fetch calls this on its own thread, so the toast is shown on the
            // main one.
            final String text = String.valueOf(msg.obj);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MusicService.this, text, Toast.LENGTH_SHORT).show();
                }
            });
            broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
        }
    }

    /**
     * Called when media player is done playing current song. (Live stream = we don't stop
     * playing anything); only if the stream stops of course.
     *
     * @see MediaPlayer.OnCompletionListener
     */
    @Override
    public void onCompletion(MediaPlayer player) {
    }

    /**
     * Called when media player is done preparing.
     *
     * @see MediaPlayer.OnPreparedListener#onPrepared(MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing!
        mState = State.Playing;
        // Relies on the builder created by setUpAsForeground in playStream.
        updateNotification(" (playing)");
        // The state is already Playing, so if focus is lost the player is paused right after
        // preparing.
        configAndStartMediaPlayer();

        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
    }

    /**
     * Updates the notification.
     */
    void updateNotification(String text) {
        mNotificationBuilder.setContentTitle(getResources().getString(R.string.app_name) + text)
                .setContentText(mMusicProvider.getCurrentSongTitle());
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        broadcastAction(MainActivity.ACTION_UPDATE_TITLE);
    }

    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the
     * user as a notification. That's why we create the notification here.
     */
    void setUpAsForeground(String text) {
        // Notification to present to the user
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // So that we can give a new PendingIntent to open the app when we touch the notification
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        // Build the notification object.
        mNotificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.radio_icon_128px)
                .setTicker(text)
                .setContentTitle(getResources().getString(R.string.app_name) + text)
                .setContentText(mMusicProvider.getCurrentSongTitle())
                .setContentIntent(pi)
                .setOngoing(true);

        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        broadcastAction(MainActivity.ACTION_UPDATE_TITLE);
    }

    /**
     * Called when there's an error playing media. When this happens, the media
     * player goes to the Error state. We warn the user about the error and
     * reset the media player.
     *
     * @see MediaPlayer.OnErrorListener
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error!", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra="
                + String.valueOf(extra));

        // The player is released outright. The next play request goes through playStream with a
        // new player.
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();

        // Set station information as offline
        mMusicProvider.setCurrentSongTitle("Stream not available");

        // Update the interface
        broadcastAction(MainActivity.ACTION_UPDATE_TITLE);
        broadcastAction(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);

        // Returning true keeps MediaPlayer from also calling onCompletion for this error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onGainedAudioFocus() {

        mAudioFocus = AudioFocus.Focused;


        // restart media player with new focus settings
        if (mState == State.Playing) {

            // Only a Playing service is restarted. A pause requested by the user stays paused.
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Reconfigures only a player that is actually producing sound, which ducks it or pauses
        // it.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())

            configAndStartMediaPlayer();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        Log.d(TAG, "onAudioFocusChange. focusChange= " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus
            mAudioFocus = AudioFocus.Focused;
            if (mPlayOnFocusGain) {
                broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Only a transient loss that allows ducking keeps playback going, at DUCK_VOLUME.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

            // A full or transient loss while playing or retrieving flips the UI to the play
            // button. On TV it also runs the pause callback so the session state matches.
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    && (mState == State.Playing || mState == State.Retrieving)) {
                broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                if (mIsRunningOnTV) {
                    // Fake a pause
                    mMediaCallback.onPause();
                }
            }

            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

            // If we are playing, we need to reset media player by calling configAndStartMediaPlayer
            // otherwise media player state transitions to 'paused'
            if (mState == State.Playing && !canDuck) {
                // Makes the next AUDIOFOCUS_GAIN resume playback through
                // configAndStartMediaPlayer.
                mPlayOnFocusGain = true; // we would have stopped because we lost focus
            }
        } else {
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // Runs for every focus change, including unsupported codes. It applies the current focus:
        // pause, duck, full volume or resume.
        configAndStartMediaPlayer();
    }

    /**
     * Registers BroadcastReceiver to pause playing stream when headphones are disconnected
     */
    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    /**
     * Unregisters AudioNoisyReceiver
     */
    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    @Override
    public void onSongTitlePrepared() {
        // playStream depends on the state not being Retrieving at this point. Only a stream that
        // plays is Playing afterwards; playStream leaves Preparing, and a cancelled start Stopped.
        mState = State.Stopped;

        //  Things are prepared and we can update our notification
        if (mPlayer != null && mPlayer.isPlaying()) {
            mState = State.Playing;
            updateNotification(" (playing)");
        }

            /*
        * Start playing again if user pressed play. We don't want to start
        * the player immediately because we don't have any live data from the server about the song
        * that is playing. This code is executed only after the song title is update once (with live data)
        */
        else if (mStartPlayingAfterRetrieve) {
            // Focus is requested before preparing, so onPrepared can start playback at once.
            tryToGetAudioFocus();
            registerAudioNoisyReceiver();
            playStream();
        }

        if (mIsRunningOnTV) {
            updateMetadata();
        }
    }


    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // Cleanup order: state, player and locks, focus, receiver. The destroyed flag is set
        // before stopUpdateStreamInfo, so it only removes callbacks.
        super.onDestroy();

        // Set the current state to stopped, release resources, give up focus and unregister receivers
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();

        mWasOnDestroyCalled = true;

        stopUpdateStreamInfo();

        releaseMediaSession();

        // Delete the notification
        mNotificationManager.cancel(NOTIFICATION_ID);

        // Let go of the Audio Focus
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
    }

    private void releaseMediaSession() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
        }
    }

    /**
     * Updates the PlaybackState of the MediaSession
     */
    private void updatePlaybackState() {
        /*
         * Build a PlaybackStateCompat.Builder supporting play and pause and set the
         * session's state with an unknown playback position and
         * playback speed 1 (normal speed)
         */
        PlaybackStateCompat.Builder stateBuilder =
                new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE
                );

        // Until the user has sent a second ACTION_PLAY, the session reports playing whatever the
        // real state.
        int state = PlaybackStateCompat.STATE_PLAYING;
        // Set the pause state if the service was launched by the user
        if (!mIsTheFirstTime) {
            state = mState == State.Playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        }

        // State
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);

        // Apply all settings
        mMediaSessionCompat.setPlaybackState(stateBuilder.build());
    }

    /**
     * Sets the song and station title and image and notify all that have subscribed to our
     * MediaSession (only on Android TV)
     */
    public void updateMetadata() {
        /*
         * Build a MediaMetadata and set the session metadata to be our set of songs title
         */
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mMusicProvider.getCurrentSongTitle());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mMusicProvider.getCurrentSongTitle());
        // Decoded again on every call instead of reusing mDummyAlbumArt.
        Bitmap backgroundAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, backgroundAlbumArt);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "android.resource://" + getPackageName() + "/" + R.drawable.radio_icon_128px);

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setMetadata(metadataBuilder.build());
        }
    }

    void startUpdateStreamInfo() {
        if (mHandler != null) {
            // A pending self-stop is cancelled first, so resuming within the delay keeps the
            // service alive.
            mHandler.removeCallbacks(mStopThisService);
            mHandler.post(mUpdateWithNewData);
        }
    }

    void stopUpdateStreamInfo() {
        if (!mWasOnDestroyCalled) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateWithNewData);
                if (mIsRunningOnTV) {
                    // The TV delay is 8 * 30000 = 240000 ms before the service stops itself.
                    mHandler.postDelayed(mStopThisService, mInterval * 8);
                } else {
                    mHandler.postDelayed(mStopThisService, mInterval);
                }
            }
        } else {
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateWithNewData);
                mHandler.removeCallbacks(mStopThisService);
            }
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The class name literal must be updated
        // if this class is renamed or moved.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.talmetia.sr.MusicService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates the current state of the player.
     */
    enum State {
        /**
         * Initial state, kept until the first song-title fetch finishes.
         */
        Retrieving,
        Stopped,
        Preparing,
        Playing,
        Paused,
    }

    /**
     * Indicates the reason why playback was paused.
     */
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    /**
     * Indicates the level the service has in the AudioManager Focus
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused       // we have full audio focus
    }
}
