/*
 * Each title test starts the ShoutcastServer stub on the stream's port 8000 with a temporary file
 * of titles. AppTest then launches and plays, and the test checks the fetched title on the screen,
 * in the notification and in MusicProvider. The failure tests instead make Robolectric's player
 * throw or report an error, or remove the network. The album cover lookup reaches a second stub on
 * port 8001 through the JVM-wide HTTP proxy properties.
 */
package com.talmetia.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.talmetia.sr.model.MusicProvider;
import com.talmetia.sr.utils.UpdateMusicProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The song title from the SHOUTcast stand-in, the stream, and the album cover lookup. */
public class SongTitleTest extends AppTest {

    private String notificationText() {
        return notification().extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The seconds string goes to the stub after the titles file, and port 8000 matches STREAM.
     */
    private void shoutcast(String seconds, String... titles) throws IOException {
        stub("ShoutcastServer", "8000", file(titles), seconds);
    }

    @After
    public void clearProxy() {
        // System properties outlive a test in this JVM, so a proxy left set would send later
        // tests' HTTP requests to port 8001.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startFetchesTheTitleThenPlaysAndNotifies() throws Exception {
        shoutcast("600", "Blue Monday", "Second Song");

        launchAndPlay();

        assertEquals("Radio (playing)", notificationTitle());
        assertEquals("Blue Monday", notificationText());
        assertEquals("Blue Monday", title());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshShowsTheNextSong() throws Exception {
        // With the seconds argument at 1, after 1.5 s of real time and 30 s on the app's clock the
        // title must have changed, and the screen and the notification must agree.
        shoutcast("1", "One", "Two", "Three", "Four", "Five");
        launchAndPlay();
        String first = title();

        Thread.sleep(1500);
        pass(30);

        assertNotEquals(first, title());
        assertEquals(title(), notificationText());
    }

    @Test
    public void versionOneServerGivesItsSeventhField() throws Exception {
        stub("ShoutcastServer", "8000", file("Old Server Song"), "600", "v1");

        launchAndPlay();

        assertEquals(1, MusicProvider.getInstance().getSHOUTcastVersion());
        assertEquals("Old Server Song", title());
    }

    @Test
    public void emptyVersionTwoTitleIsUnknown() throws Exception {
        // An empty title line from a version-two server shows as Unknown Song Title.
        shoutcast("600", "");

        launchAndPlay();

        assertEquals("Unknown Song Title", title());
    }

    @Test
    public void playerErrorSaysStreamNotAvailable() throws Exception {
        launchAndPlay();

        shadowOf(player()).invokeErrorListener(1, 0);
        await(() -> true);

        assertEquals("Media player error!", ShadowToast.getTextOfLatestToast());
        assertEquals("Stream not available", title());
        assertEquals(View.GONE, toggle().getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedStreamSetupSaysWhy() throws Exception {
        // addException makes the player's setup for STREAM throw this IOException, reported as
        // Stream offline. Removing the active network, which makes NetworkHelper.isOnline return
        // false, is reported as No internet access!
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM),
                new IOException("Prepare failed.: status=0x1"));
        launch();
        await(() -> "Stream offline".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch();
        await(() -> "No internet access!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void albumCoverOfANewTitleComesFromTheProductSearch() throws Exception {
        shoutcast("600", "Come Together");
        stub("ProductSearchServer", "8001", file("Abbey Road - Come Together\t"
                + "http://shop.example/come-together\thttp://img.example/come-together.jpg"));
        // Java's HTTP client sends plain-http requests through these properties, but its default
        // non-proxy hosts include localhost, so the stream and titles still come from port 8000.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8001");

        launchAndPlay();
        assertEquals("http://shop.example/come-together",
                MusicProvider.getInstance().getAlbumCoverDetailsURL());
        assertEquals("http://img.example/come-together.jpg",
                MusicProvider.getInstance().getAlbumCoverImageURL());

        // A title with no line in the product search file makes getAlbumCover, run here on the
        // test thread, return false and reset both cover URLs to empty strings.
        MusicProvider.getInstance().setCurrentSongTitle("Nothing Like It");
        assertFalse(new UpdateMusicProvider(MusicProvider.getInstance(), null).getAlbumCover());
        assertEquals("", MusicProvider.getInstance().getAlbumCoverDetailsURL());
        assertEquals("", MusicProvider.getInstance().getAlbumCoverImageURL());
    }
}
