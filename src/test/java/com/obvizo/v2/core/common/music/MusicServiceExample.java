/*
 * A runnable walkthrough without assertions: it drives a MusicServiceHost through a whole session
 * and prints, after each step, the playback state, actions, metadata, queue size and notification
 * 5. It starts a local art server, sends a three-item sound playlist and waits until the fetched
 * art shows in the notification. It then works the transport controls, a live section with a
 * metadata update, playback to the end, and a stream that fails to open. print idles the main
 * looper first, so each report shows the settled result of its step.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceHost.artServer;
import static com.obvizo.v2.core.common.music.MusicServiceHost.idle;
import static com.obvizo.v2.core.common.music.MusicServiceHost.item;
import static com.obvizo.v2.core.common.music.MusicServiceHost.playlist;
import static com.obvizo.v2.core.common.music.MusicServiceHost.stream;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start: the app's client sends a SOUND section's playlist, then pause, play, skip, seek and
 * stop, a LIVE section's stream, an end and an error, and prints what the session and the
 * notification show after each step. The first item's art comes from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    /**
     * Indexed by the PlaybackStateCompat state value, from STATE_NONE 0 to STATE_ERROR 7.
     */
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING",
            "REWINDING", "BUFFERING", "ERROR"};
    /**
     * Position i names the action flag 1L << i: ACTION_STOP is 1, ACTION_PAUSE 2, and so on up to
     * ACTION_PLAY_FROM_URI at 8192.
     */
    private static final String[] ACTIONS = {"STOP", "PAUSE", "PLAY", "REWIND", "SKIP_TO_PREVIOUS",
            "SKIP_TO_NEXT", "FAST_FORWARD", "SET_RATING", "SEEK_TO", "PLAY_PAUSE", "PLAY_FROM_MEDIA_ID",
            "PLAY_FROM_SEARCH", "SKIP_TO_QUEUE_ITEM", "PLAY_FROM_URI"};

    private MusicServiceHost mHost;

    @Test
    public void run() throws Exception {
        HttpServer server = artServer();
        // artServer binds port 0, so the URL takes the port the system actually chose.
        String art = "http://127.0.0.1:" + server.getAddress().getPort() + "/raga.png";

        mHost = new MusicServiceHost();
        MediaControllerCompat.TransportControls controls = mHost.controller.getTransportControls();
        mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "playlist-7", 0,
                item("101", "Morning Raga", "Ravi", stream("http://127.0.0.1/101.mp3", 180000), art),
                item("102", "Night Train", "Ella", stream("http://127.0.0.1/102.mp3", 200000), null),
                item("103", "Blue Hour", "Miles", stream("http://127.0.0.1/103.mp3", 220000), null)));
        print("send playlist");
        // Read straight after the send, before the background fetch can deliver, this shows the
        // large icon of the notification's first build.
        System.out.println("  first build's large icon: " + size(shadowOf(mHost.service).getLastForegroundNotification()));
        // Polls up to 100 times, 20 ms apart (about two seconds), until the notification's large
        // icon is 30 pixels high, which is taken here as the sign that the fetched art has been
        // applied. idle runs the main-looper posts that deliver it.
        for (int i = 0; i < 100 && mHost.notification().getLargeIcon().getBitmap().getHeight() != 30; i++) {
            Thread.sleep(20);
            idle();
        }
        // Stopped with no delay once the art has arrived.
        server.stop(0);
        print("art fetched");
        controls.pause();
        print("pause");
        controls.play();
        print("play");
        controls.skipToNext();
        print("skip to next");
        // 95000 ms lies inside the second item's 200000 ms.
        controls.seekTo(95000);
        print("seek to 95000");
        controls.skipToPrevious();
        print("skip to previous");
        // 181 seconds run past the first item's 180000 ms, so that item completes and playback
        // moves on in the queue.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        print("first item ends");
        controls.stop();
        print("stop");

        // A one-item playlist in section 20 with a one-hour stream.
        mHost.send("ACTION_SEND_PLAYLIST", playlist("20", "radio-1", 0,
                item("201", "City Radio", "Live", stream("http://127.0.0.1/live", 3600000), null)));
        print("send live playlist");
        Bundle live = new Bundle();
        live.putString("BUNDLE_TITLE", "Song on air");
        live.putString("BUNDLE_SUBTITLE", "Some band");
        // The update carries a title and subtitle only, with no large thumbnail.
        mHost.send("ACTION_UPDATE_LIVE_METADATA", live);
        print("update live metadata");
        controls.pause();
        print("pause (live: reset)");

        // The section id 20 is the media id; 3601 seconds then run past the 3600000 ms stream, so
        // it reaches its end.
        controls.playFromMediaId("20", null);
        ShadowLooper.idleMainLooper(3601, TimeUnit.SECONDS);
        print("play until the end");
        // ShadowMediaPlayer will throw this IOException when that URL is set as the data source,
        // so this step shows the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/missing.mp3"), new IOException("Stream not found"));
        mHost.send("ACTION_SEND_PLAYLIST", playlist("10", "playlist-8", 0,
                item("301", "Missing", "", "http://127.0.0.1/missing.mp3", null)));
        print("send a stream that can't open");
    }

    private void print(String step) {
        idle();
        PlaybackStateCompat state = mHost.controller.getPlaybackState();
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < ACTIONS.length; i++) {
            // Bit i of getActions is printed as ACTIONS[i]; for example, 0b101 prints STOP,PLAY.
            if ((state.getActions() & (1L << i)) != 0)
                actions.append(actions.length() == 0 ? "" : ",").append(ACTIONS[i]);
        }
        MediaMetadataCompat metadata = mHost.controller.getMetadata();
        System.out.println("== " + step);
        System.out.println("  state: " + STATES[state.getState()] + " at " + state.getPosition() + " ms; actions: "
                + actions + (state.getErrorMessage() == null ? "" : "; error: " + state.getErrorMessage()));
        System.out.println("  metadata: title=" + metadata.getDescription().getTitle()
                + " mediaId=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                + " __SECTION_ID__=" + metadata.getString("__SECTION_ID__")
                + " __PLAYLIST_ID__=" + metadata.getString("__PLAYLIST_ID__")
                + " duration=" + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        System.out.println("  queue: " + mHost.controller.getQueue().size() + " items");
        Notification notification = mHost.notification();
        // With nothing posted under id 5, the report ends here.
        if (notification == null) {
            System.out.println("  notification 5: none");
            return;
        }
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : notification.actions)
            labels.append(labels.length() == 0 ? "" : ",").append(action.title);
        // "(foreground)" appears only while the service is in the foreground with notification 5.
        System.out.println("  notification 5" + (mHost.inForeground() ? " (foreground)" : "") + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "; actions: " + labels
                + "; large icon " + size(notification));
    }

    private static String size(Notification notification) {
        // Reads the large icon's bitmap as width x height, so the notification must carry a large
        // icon.
        return notification.getLargeIcon().getBitmap().getWidth() + "x" + notification.getLargeIcon().getBitmap().getHeight();
    }
}
