/*
 * Hosts the main screen of a streaming player. It starts MusicService with play or pause intents,
 * keeps a play/stop toggle in step with a boolean flag, and shows the current title from the
 * MusicProvider singleton. UI changes arrive as local MODIFY_UI broadcasts whose MODIFY_UI_ACTION
 * extra selects a title refresh, a loading dialog or a button state. On phones a navigation drawer
 * offers external links and an exit row; on a TV the drawer setup is skipped. The playing flag and
 * the button visibility survive recreation through the saved-state bundle, and the receiver
 * registered in onCreate is removed in onDestroy.
 */
package com.talmetia.sr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetia.sr.model.MusicProvider;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "SRApp.MainActivity";
    /**
     * The only action in this activity's filter; the string extra stored under MODIFY_UI_ACTION
     * then carries one of the ACTION_ values below.
     */
    public static final String MODIFY_UI = "MainActivity.MODIFY_UI";
    public static final String MODIFY_UI_ACTION = "MainActivity.MODIFY_UI_ACTION";
    public static final String ACTION_UPDATE_TITLE = "MainActivity.UI_ACTION_UPDATE_TITLE";
    public static final String ACTION_SHOW_LOADING_DIALOG = "MainActivity.SHOW_LOADING_DIALOG";
    public static final String ACTION_DISMISS_LOADING_DIALOG = "MainActivity.DISMISS_LOADING_DIALOG";
    public static final String ACTION_SHOW_PLAY_BUTTON = "MainActivity.ACTION_SHOW_PLAY_BUTTON";
    public static final String ACTION_SHOW_PAUSE_BUTTON = "MainActivity.ACTION_SHOW_PAUSE_BUTTON";
    public static final String ACTION_HIDE_PLAY_BUTTON = "MainActivity.ACTION_HIDE_PLAY_BUTTON";
    public static final String ACTION_TOGGLE_PLAY_BUTTON = "MainActivity.ACTION_TOGGLE_PLAY_BUTTON";

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageButton mPlayButton;
    private TextView mNowPlayingtext;
    /**
     * Starts true, so a fresh launch sends ACTION_PLAY from onCreate. It decides both the icon and
     * which action the button sends next, and broadcasts can overwrite it.
     */
    private boolean mStreamIsPlaying = true;
    private static final String KEY_WAS_PLAYING ="MainActivity.KEY_WAS_PLAYING";
    private static final String KEY_PLAY_WAS_SHOWING="MainActivity.PLAY_WAS_SHOWING";
    private Intent mMusicServiceIntent;
    private MusicProvider mMusicProvider;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Dialog mDialog;
    /**
     * Set in onCreate; when true, mDrawer and mDrawerToggle are never assigned and stay null.
     */
    private boolean mIsRunningOnTV;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and on every return to the foreground. It reapplies the icon from
        // the flag, which onCreate may have restored: stop while playing, play otherwise. It also
        // refreshes the title from the provider.
        if(mStreamIsPlaying){
            mPlayButton.setImageResource(R.drawable.stop);
        }
        else {
            mPlayButton.setImageResource(R.drawable.play);
        }
        mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_WAS_PLAYING, mStreamIsPlaying);
        // Visibility is saved because ACTION_HIDE_PLAY_BUTTON can set the button GONE, and
        // onKeyDown treats a GONE button as the signal to stop the service and end the process.
        outState.putBoolean(KEY_PLAY_WAS_SHOWING, mPlayButton.getVisibility()== View.VISIBLE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Check if app is running on an android TV
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // On a TV no drawer listener or toggle is wired, which is why onKeyDown also checks
        // mIsRunningOnTV before closing the drawer.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            //Do not add navigation drawer or change any drawer configurations
            mIsRunningOnTV = true;
        } else {
            mIsRunningOnTV = false;
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawer,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Rebuilds the options menu so it can match the drawer's new state.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    // The exit row is looked up, and its listener set again, each time the drawer
                    // opens. Tapping it stops MusicService before finishing the activity.
                    RelativeLayout exitAppLayout = (RelativeLayout) findViewById(R.id.exit_app);
                    if (exitAppLayout != null) {
                        exitAppLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stopService(new Intent(getApplication(), MusicService.class));
                                finish();
                            }
                        });
                    }
                }
            };
            if (mDrawer != null) {
                mDrawer.setDrawerListener(mDrawerToggle);
            }
            // Brings the toolbar's drawer indicator in line with the drawer's current open or
            // closed state.
            mDrawerToggle.syncState();


            //Increase Drawer touch area
            try {
                // Reads DrawerLayout's private left-edge ViewDragHelper by reflection and
                // multiplies its edge size by 15, so a drag can start much farther from the edge.
                // For example, an edge of 20 px becomes 300 px. Any exception, such as a missing
                // field, is only logged, and the default edge stays.
                Field mDragger = mDrawer.getClass().getDeclaredField("mLeftDragger");//mRightDragger for right obviously
                mDragger.setAccessible(true);
                ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawer);

                Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
                mEdgeSize.setAccessible(true);
                int edge = mEdgeSize.getInt(draggerObj);
                mEdgeSize.setInt(draggerObj, edge * 15);
            } catch (Exception e) {
                e.printStackTrace();
            }

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
            }
        }
        mMusicProvider = MusicProvider.getInstance(); // This is a singleton

        mPlayButton = (ImageButton) findViewById(R.id.toggle_playing);
        mMusicServiceIntent = new Intent(getApplication(), MusicService.class);
        // This one intent object is reused: the click listener switches its action between
        // ACTION_PLAY and ACTION_PAUSE before each startService.
        mMusicServiceIntent.setAction(MusicService.ACTION_PLAY);
        // On recreation the saved flag and visibility replace the defaults, so playback restarts
        // only if it was playing. A fresh start keeps the flag true and begins playback at once.
        if(savedInstanceState != null){
            mStreamIsPlaying = savedInstanceState.getBoolean(KEY_WAS_PLAYING);
            mPlayButton.setVisibility(savedInstanceState.getBoolean(KEY_PLAY_WAS_SHOWING)?View.VISIBLE:View.GONE);
        }
        if(mStreamIsPlaying) {
            startService(mMusicServiceIntent);
        }
        mPlayButton.setOnClickListener(playbuttonListener);

        mNowPlayingtext = (TextView) findViewById(R.id.now_playing_text);
        //Make the text scroll
        mNowPlayingtext.setSelected(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MODIFY_UI);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication()) ;
        // Released in onDestroy, or in onKeyDown just before the process is killed. It stays
        // registered while the activity is stopped, so broadcasts still update the views in the
        // background.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * The icon and the service action are chosen from the flag before it flips. While playing, a
     * tap shows the play icon, sends ACTION_PAUSE, then sets the flag false. The media keys in
     * onKeyDown reach this same handler through performClick.
     */
    View.OnClickListener playbuttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mStreamIsPlaying) {
                mPlayButton.setImageResource(R.drawable.play);
                mMusicServiceIntent.setAction(MusicService.ACTION_PAUSE);
            } else {
                mPlayButton.setImageResource(R.drawable.stop);
                mMusicServiceIntent.setAction(MusicService.ACTION_PLAY);
            }
            startService(mMusicServiceIntent);
            mStreamIsPlaying = !mStreamIsPlaying;
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The show-play and show-pause cases also set mStreamIsPlaying, so the next tap sends
            // the action that matches what the service reported.
            if (intent.getAction().equals(MODIFY_UI)){
                switch (intent.getStringExtra(MODIFY_UI_ACTION)) {
                    case ACTION_UPDATE_TITLE:
                        mNowPlayingtext.setText(mMusicProvider.getCurrentSongTitle());
                        break;
                    case ACTION_SHOW_LOADING_DIALOG:
                        // The returned dialog is kept so the dismiss case can close it; the
                        // dismiss case does nothing if no dialog was ever shown.
                        mDialog = ProgressDialog.show(MainActivity.this, "", "Loading ...", true);
                        break;
                    case ACTION_DISMISS_LOADING_DIALOG:
                        if(mDialog!=null) {
                            mDialog.dismiss();
                        }
                        break;
                    case ACTION_SHOW_PLAY_BUTTON:
                        mPlayButton.setImageResource(R.drawable.play);
                        mStreamIsPlaying = false;
                        break;
                    case ACTION_SHOW_PAUSE_BUTTON:
                        mPlayButton.setImageResource(R.drawable.stop);
                        mStreamIsPlaying = true;
                        break;
                    // Hiding the button also changes back-key handling: with it GONE, a first back
                    // press stops the service and kills the process.
                    case ACTION_HIDE_PLAY_BUTTON:
                        mPlayButton.setVisibility(View.GONE);
                        break;
                    // ACTION_TOGGLE_PLAY_BUTTON falls through to default and changes nothing.
                    case ACTION_TOGGLE_PLAY_BUTTON:
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back closes an open drawer first. Otherwise a first press either exits fully, when the
         // play button is hidden, or moves the task to the background so playback keeps running. A
         // repeated press goes to onBackPressed. Media play and pause keys reuse the play button's
         // click handler.
         switch (keyCode) {
             case KeyEvent.KEYCODE_BACK:
                 DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                 if (drawer.isDrawerOpen(GravityCompat.START) && !mIsRunningOnTV) {
                     drawer.closeDrawer(GravityCompat.START);
                 }
                 else {
                     // getRepeatCount is 0 for the first down event of a press; holding the key
                     // sends further down events with higher counts.
                     if(event.getRepeatCount() == 0) {
                         if (mPlayButton != null && mPlayButton.getVisibility() == View.GONE){
                             mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
                             Intent i = new Intent(getApplication(), MusicService.class);
                             stopService(i);
                             // The receiver is unregistered and the service stopped first, because
                             // killing the process ends it without onDestroy running.
                             android.os.Process.killProcess(android.os.Process.myPid());
                             return true;
                         }
                         else {
                             moveTaskToBack(true);
                             return false;
                         }
                     }
                     else {
                         super.onBackPressed();
                     }
                 }
                 return false;
             // Both keys simulate a tap, so either one toggles the current state; a play key while
             // already playing pauses.
             case KeyEvent.KEYCODE_MEDIA_PLAY:
             case KeyEvent.KEYCODE_MEDIA_PAUSE:
                 mPlayButton.performClick();
                 return true;

         }
        return false;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each entry opens a view intent on a URL taken from resources. The phone entry opens the
        // dialer with the number filled in rather than placing the call. Every selection, matched
        // or not, then closes the drawer and is reported as handled.
        if (id == R.id.nav_facebook) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getFacebookPageURL()));
            startActivity(i);
        } else if (id == R.id.twitter) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.twitter_url)));
            startActivity(i);
        } else if (id == R.id.instagram) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getInstagramURL()));
            startActivity(i);
        } else if (id == R.id.youtube) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.youtube_url)));
            startActivity(i);
        } else if (id == R.id.nav_webpage) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.app_website)));
            startActivity(i);
        } else if (id == R.id.nav_phone) {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + getString(R.string.phone_no)));
            startActivity(i);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Uses the in-app page link built from the id resource when getPackageInfo finds the named
     * package. If the package is absent it throws, and the catch falls back to the web URL from
     * resources.
     */
    private String getFacebookPageURL() {
        PackageManager packageManager = getPackageManager();
        String facebookUrl;
        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);
            facebookUrl = "fb://page/"+ getString(R.string.facebook_id);
        } catch (Exception e) {
            facebookUrl = getString(R.string.facebook_url);
        }
        return facebookUrl;
    }

    /**
     * Same check as the page link: the app URL resource when the named package is installed,
     * otherwise the web URL resource.
     */
    private String getInstagramURL() {
        PackageManager packageManager = getPackageManager();
        String url;
        try {
            packageManager.getPackageInfo("com.instagram.android", 0);
            url = getString(R.string.instagram_app_url);
        } catch (Exception e) {
            url = getString(R.string.instagram_url);
        }
        return url;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the local broadcast manager no longer holds
        // this activity's receiver once it is destroyed.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }
}
