/*
 * Robolectric tests that drive MusicService through each outside entry point: start intents, media
 * button intents, package broadcasts and the session's transport controls. They check the
 * session's playback state, the current title and notification 5. Every test starts from a fresh
 * MusicServiceHost and either the ready-made sound playlist or one built on the spot. Each entry
 * point idles the main looper, so assertions see settled state.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceHost.idle;
import static com.obvizo.v2.core.common.music.MusicServiceHost.item;
import static com.obvizo.v2.core.common.music.MusicServiceHost.playlist;
import static com.obvizo.v2.core.common.music.MusicServiceHost.soundPlaylist;
import static com.obvizo.v2.core.common.music.MusicServiceHost.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceCommandsTest {

    private MusicServiceHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new MusicServiceHost();
    }

    private int state() {
        return mHost.controller.getPlaybackState().getState();
    }

    /** Delivers a start intent as Android would. */
    private void start(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        mHost.serviceController.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /**
     * setPackage keeps the broadcast within the app, so only the app's own receivers get it.
     */
    private void broadcast(String action) {
        mHost.app.sendBroadcast(new Intent(action).setPackage(mHost.app.getPackageName()));
        idle();
    }

    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startCommandsPauseAndStop() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        start(new Intent("ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE"));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        start(new Intent("ACTION_CMD").putExtra("CMD_NAME", "CMD_STOP"));
        assertNull(mHost.notification());
    }

    @Test
    public void mediaButtonsPauseAndResume() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        start(mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // The play key goes out as a broadcast. The service start it causes is read back from the
        // shadow and delivered as a start command, skipping other started services until a media
        // button intent turns up.
        mHost.app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY).setPackage(mHost.app.getPackageName()));
        idle();
        Intent started = shadowOf(mHost.app).getNextStartedService();
        while (!Intent.ACTION_MEDIA_BUTTON.equals(started.getAction()))
            started = shadowOf(mHost.app).getNextStartedService();
        start(started);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void delayedStopOnlyWhenNothingPlays() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // The first service start recorded after the playlist is delivered as a start command.
        start(shadowOf(mHost.app).getNextStartedService());
        // While playing, the service has not stopped itself even after 31 seconds.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(shadowOf(mHost.service).isStoppedBySelf());

        mHost.controller.getTransportControls().pause();
        start(new Intent(mHost.app, MusicService.class));
        // Once paused, 29 seconds are not enough and one more second stops the service, so the
        // delay lies between 29 and 30 seconds after the pause.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(shadowOf(mHost.service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(mHost.service).isStoppedBySelf());
    }

    @Test
    public void notificationButtonsReachTheSession() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // Stopped first, so that the play broadcast has to start the queue's current item again.
        mHost.controller.getTransportControls().stop();
        broadcast("com.obvizo.tba.play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        broadcast("com.obvizo.tba.next");
        // next and prev move through the queue, from One to Two and back.
        assertEquals("Two", mHost.title());
        broadcast("com.obvizo.tba.prev");
        assertEquals("One", mHost.title());
        broadcast("com.obvizo.tba.pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        broadcast("com.obvizo.tba.play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("One", mHost.title());
    }

    @Test
    public void notificationStopStopsOrResetsALiveSection() {
        // The same assertions run for sections 20 and 21; each ends STOPPED after the stop
        // broadcast.
        for (String section : new String[]{"20", "21"}) {
            mHost.send("ACTION_SEND_PLAYLIST", playlist(section, "radio" + section, 0,
                    item("8", "Radio", "Live", stream("http://127.0.0.1/live", 3600000), null)));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
            broadcast("com.obvizo.tba.stop");
            assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        }
    }

    @Test
    public void tapOpensTheSplashscreenWithTheDeepLink() {
        mHost.send("ACTION_SEND_PLAYLIST", soundPlaylist());
        // getSavedIntent reads back the intent inside the notification's PendingIntent.
        Intent open = shadowOf(mHost.notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tba://#!section=10&item=101", open.getDataString());

        mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "p2", 0, item(null, "No id", "", stream("http://127.0.0.1/x", 60000), null)));
        // An item with no id yields an empty data string instead of a link.
        assertEquals("", shadowOf(mHost.notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void disabledNotificationPlayerPostsNoNotification() {
        // Section 30 plays, yet notification 5 is never posted.
        mHost.send("ACTION_SEND_PLAYLIST", playlist("30", "p3", 0, item("1", "Quiet", "", stream("http://127.0.0.1/q", 60000), null)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(mHost.notification());
    }
}
