/*
 * Robolectric tests that drive the music service through MusicServiceHost. Each test sends an
 * intent action with mHost.send or a transport call through the session controller. It then runs
 * queued work with idle() or advances the main looper by virtual seconds, which also moves
 * ShadowMediaPlayer positions and ends items. Finally it checks the controller's playback state
 * and metadata and the posted notification. Playlists are built from playlist, item and stream;
 * the examples show the third playlist argument choosing the starting item and the first argument
 * serving as the section id.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceHost.artServer;
import static com.obvizo.v2.core.common.music.MusicServiceHost.idle;
import static com.obvizo.v2.core.common.music.MusicServiceHost.item;
import static com.obvizo.v2.core.common.music.MusicServiceHost.playlist;
import static com.obvizo.v2.core.common.music.MusicServiceHost.soundPlaylist;
import static com.obvizo.v2.core.common.music.MusicServiceHost.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.tba.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * A new host is built before every test, so no state carries from one test to the next.
     */
    private MusicServiceHost mHost;
    private MediaControllerCompat.TransportControls mControls;

    @Before
    public void setUp() throws Exception {
        mHost = new MusicServiceHost();
        // Every transport call below is followed by idle() or a looper advance before any
        // assertion is made.
        mControls = mHost.controller.getTransportControls();
    }

    /**
     * Reads the state afresh on each call, so assertions see the result of the latest call.
     */
    private PlaybackStateCompat state() {
        return mHost.controller.getPlaybackState();
    }

    /**
     * Joins the notification action titles with single spaces, and trim drops the final one,
     * giving for example "Previous Pause Next". It dereferences notification() directly, so call
     * it only while a notification is posted.
     */
    private String actions() {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : mHost.notification().actions)
            labels.append(action.title).append(' ');
        return labels.toString().trim();
    }

    @Test
    public void browseGivesTheRootAndNoChildren() {
        assertEquals("TBA", mHost.browser.getRoot());
        // An array, so that the anonymous callback can write the flag.
        boolean[] loaded = {false};
        mHost.browser.subscribe(mHost.browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                loaded[0] = true;
            }
        });
        // The flag stays false after queued work runs: subscribing to the root never yields a
        // child list.
        idle();
        assertFalse(loaded[0]);
    }

    @Test
    public void mediaChannelExistsOnceCreated() {
        assertNotNull(((NotificationManager) mHost.app.getSystemService(NotificationManager.class)).getNotificationChannel("media_channel"));
    }

    @Test
    public void playlistPlaysTheChosenItemInTheForeground() {
        // Start index 1 selects "Two", so the metadata comes from item 102: its 90000 ms duration,
        // its title and its art URL. The media id is section "10", not the item id.
        mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "p1", 1,
                item("101", "One", "A", stream("http://127.0.0.1/1.mp3", 60000), null),
                item("102", "Two", "B", stream("http://127.0.0.1/2.mp3", 90000), "http://127.0.0.1:9/art.png"),
                item("103", "Three", "C", stream("http://127.0.0.1/3.mp3", 60000), null)));

        assertEquals(3, mHost.controller.getQueue().size());
        MediaMetadataCompat metadata = mHost.controller.getMetadata();
        assertEquals("10", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("102", metadata.getString("__UNFORMATTED_ID__"));
        assertEquals("http://127.0.0.1:9/art.png", metadata.getString("__LARGE_THUMBNAIL__"));
        assertEquals("10", metadata.getString("__SECTION_ID__"));
        assertEquals("p1", metadata.getString("__PLAYLIST_ID__"));
        assertEquals(90000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // For this section the mask has skips, seek and play-from-media-id, and PAUSE while
        // playing. Compare the live mask in the live-stream test, which has PLAY_FROM_URI and no
        // skip or seek.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE, state().getActions());
        assertTrue(mHost.inForeground());
        assertEquals("Two", mHost.notificationTitle());
        assertEquals("Previous Pause Next", actions());
    }

    @Test
    public void pauseThenPlayOrPlayFromTheMediaIdResumes() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // Five virtual seconds of playback, so pausing reports a position of 5000.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        mControls.pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertEquals(5000, state().getPosition());
        assertEquals("Previous Play Next", actions());

        mControls.play();
        // Two more seconds after resuming: 5000 + 2000 gives 7000.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        mControls.pause();
        idle();
        assertEquals(7000, state().getPosition());

        // Asking again for the same section id "10" resumes item "One" at 7000 and does not
        // restart it at 0.
        mControls.playFromMediaId("10", null);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(7000, state().getPosition());
        assertEquals("One", mHost.title());
    }

    @Test
    public void stopKeepsTheNotificationWithPlayOutOfTheForeground() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // Stopping keeps the notification, now offering Play, but lets the service leave the
        // foreground.
        mControls.stop();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        assertEquals("Previous Play Next", actions());
        assertFalse(mHost.inForeground());
    }

    @Test
    public void skipsAndSeeks() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        mControls.skipToNext();
        idle();
        assertEquals("Two", mHost.title());
        assertEquals("Two", mHost.notificationTitle());
        mControls.skipToPrevious();
        idle();
        assertEquals("One", mHost.title());
        assertEquals(0, state().getActiveQueueItemId());
        // A second skip back while already on the first item stays on "One"; the queue does not
        // wrap.
        mControls.skipToPrevious();
        idle();
        assertEquals("One", mHost.title());

        mControls.seekTo(42000);
        idle();
        assertEquals(42000, state().getPosition());
    }

    private Bundle liveMetadata(String title) {
        Bundle extras = new Bundle();
        extras.putString("BUNDLE_TITLE", title);
        extras.putString("BUNDLE_SUBTITLE", "Now");
        return extras;
    }

    /**
     * Section 21 answers false for the no-buffer-when-stopped setting (see SettingsTest), yet
     * pausing here still ends in STATE_STOPPED with only a Play action.
     */
    @Test
    public void liveStreamStopsOnPauseAndShowsItsMetadata() {
        mHost.send("ACTION_SEND_PLAYLIST", playlist("21", "radio", 0,
                item("7", "Radio", "Live", stream("http://127.0.0.1/live", 3600000), null)));
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                | PlaybackStateCompat.ACTION_PAUSE, state().getActions());
        // A live item's first notification action uses the stop icon where other items show Pause.
        assertEquals(R.drawable.ic_stop_white_24dp, mHost.notification().actions[0].getIcon().getResId());

        // BUNDLE_TITLE replaces the controller and notification titles, and BUNDLE_SUBTITLE
        // becomes the description subtitle.
        mHost.send("ACTION_UPDATE_LIVE_METADATA", liveMetadata("Song"));
        assertEquals("Song", mHost.title());
        assertEquals("Now", String.valueOf(mHost.controller.getMetadata().getDescription().getSubtitle()));
        assertEquals("Song", mHost.notificationTitle());

        mControls.pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        assertEquals("Play", actions());
    }

    @Test
    public void liveStreamResetsOnPauseOrResetAndPreparesAfresh() {
        mHost.send("ACTION_SEND_PLAYLIST", playlist("20", "radio", 0,
                item("8", "Radio", "Live", stream("http://127.0.0.1/live", 3600000), null)));
        // Ten seconds of playback are discarded on pause: play then restarts at position 0, not
        // 10000.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        mControls.pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        assertEquals("Play", actions());

        mControls.play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(0, state().getPosition());

        // Reset takes no extras and leaves the session stopped.
        mHost.send("ACTION_RESET", null);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
    }

    @Test
    public void itemsEndOneAfterAnotherThenTheNotificationGoes() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // 61 virtual seconds outlast the first item, so its completion moves play on to "Two"
        // without any transport call.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("Two", mHost.title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        mControls.skipToNext();
        // Once the skipped-to item runs out, playback ends: the notification is removed and the
        // service is out of the foreground.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(mHost.notification());
        assertFalse(mHost.inForeground());
    }

    @Test
    public void aStreamThatCannotOpenGivesError() {
        // Opening this URL throws, so the session reports STATE_ERROR and carries the exception
        // message as its error text. The URL is passed to item as a plain string, not through
        // stream().
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone"), new IOException("Not found"));
        mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "p1", 0, item("1", "Gone", "", "http://127.0.0.1/gone", null)));
        assertEquals(PlaybackStateCompat.STATE_ERROR, state().getState());
        assertEquals("Not found", state().getErrorMessage().toString());
    }

    /** The notification scales the large icon to 48 px at most: 64x40 art shows as 48x30. */
    private int largeIconHeight(Notification notification) {
        return notification.getLargeIcon().getBitmap().getHeight();
    }

    @Test
    public void artIsFetchedCachedOrLeftAsPlaceholder() throws Exception {
        // Art at a live local port is fetched in the background. The first foreground notification
        // shows an icon 24 high before the fetch ends, and 30 high afterwards, per the 64x40
        // example above.
        HttpServer server = artServer();
        try {
            mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "p1", 0,
                    item("1", "Art", "", stream("http://127.0.0.1/1.mp3", 60000),
                            "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png"),
                    item("2", "No art", "", stream("http://127.0.0.1/2.mp3", 60000), null),
                    item("3", "Empty", "", stream("http://127.0.0.1/3.mp3", 60000), ""),
                    item("4", "Unreachable", "", stream("http://127.0.0.1/4.mp3", 60000), "http://127.0.0.1:9/a.png")));
            assertEquals(24, largeIconHeight(shadowOf(mHost.service).getLastForegroundNotification()));
            // Polls for up to 500 × 10 ms, about five seconds, running queued work each pass so
            // the fetched art can be posted.
            for (int i = 0; i < 500 && largeIconHeight(mHost.notification()) != 30; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(30, largeIconHeight(mHost.notification()));
            mControls.pause();
            idle();
            // Pausing reuses the fetched art: the height stays at 30 with no new fetch.
            assertEquals(30, largeIconHeight(mHost.notification()));
        } finally {
            server.stop(0);
        }
        mControls.skipToNext();
        idle();
        // Items with null art and with empty-string art both show an icon 48 high.
        assertEquals(48, largeIconHeight(mHost.notification()));
        mControls.skipToNext();
        idle();
        assertEquals(48, largeIconHeight(mHost.notification()));
        mControls.skipToNext();
        // Port 9 on localhost is unreachable. After 200 ms the icon is still 24 high, as it was
        // before the first fetch ended.
        Thread.sleep(200);
        idle();
        assertEquals(24, largeIconHeight(mHost.notification()));
    }
}
