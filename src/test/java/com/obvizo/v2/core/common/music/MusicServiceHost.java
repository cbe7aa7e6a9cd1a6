/*
 * Test fixture that builds MusicService under Robolectric, installs MediaSessionServiceStandIn for
 * it, binds it, and connects a MediaBrowserCompat, so that tests hold a MediaControllerCompat on
 * the service's session. Static helpers build the extras the service reads (items, playlists and a
 * ready-made sound playlist), register stream durations with ShadowMediaPlayer, and start a local
 * art server. Instance helpers send custom actions and read the current title, notification 5 and
 * the foreground state. Helpers that act end by idling the main looper, so posted work has run
 * before the caller checks.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import host.MediaSessionServiceStandIn;

/**
 * The host's part, as Android plays it: creates MusicService with the media session service's
 * stand-in, binds it, and connects a MediaBrowserCompat client with a MediaControllerCompat.
 */
public final class MusicServiceHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MusicService> serviceController = Robolectric.buildService(MusicService.class);
    public final MusicService service;
    public final MediaBrowserCompat browser;
    public final MediaControllerCompat controller;

    public MusicServiceHost() throws Exception {
        // Installed on the instance from get() before create() is called on it.
        MediaSessionServiceStandIn.install(serviceController.get());
        service = serviceController.create().get();
        ComponentName component = new ComponentName(app, MusicService.class);
        // Binding to this component now returns the service's browser binder, which
        // MediaBrowserCompat connects through.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        // The connection completes only once the main looper runs, so the idle below must come
        // before the session token is read.
        browser.connect();
        idle();
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a stream with the device's stand-in player. */
    public static String stream(String url, int durationMs) {
        // ShadowMediaPlayer reports this duration for the URL. The second argument is the
        // preparation delay in ms, so with 0 the prepare finishes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return url;
    }

    /** A server on 127.0.0.1 that answers every path with a 64x40 PNG. */
    public static HttpServer artServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // TYPE_INT_RGB starts zeroed, so the PNG is a plain black 64x40 image.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is sent up front, so the client reads exactly the PNG's bytes.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    public static Bundle item(String id, String title, String subtitle, String streamUrl, String thumbnailUrl) {
        Bundle item = new Bundle();
        item.putString("BUNDLE_ITEM_ID", id);
        item.putString("BUNDLE_TITLE", title);
        item.putString("BUNDLE_SUBTITLE", subtitle);
        item.putString("BUNDLE_STREAM_URL", streamUrl);
        // A null argument is stored as a null value under its key.
        item.putString("BUNDLE_LARGE_THUMBNAIL", thumbnailUrl);
        return item;
    }

    /** The extras of ACTION_SEND_PLAYLIST. */
    public static Bundle playlist(String sectionId, String playlistId, int index, Bundle... items) {
        Bundle extras = new Bundle();
        extras.putString("BUNDLE_MEDIA_ID", sectionId);
        extras.putString("BUNDLE_PLAYLIST_ID", playlistId);
        extras.putInt("BUNDLE_INDEX", index);
        ArrayList<Bundle> list = new ArrayList<>();
        for (Bundle item : items)
            list.add(item);
        extras.putParcelableArrayList("BUNDLE_ITEMS", list);
        return extras;
    }

    /** A SOUND section's three one-minute items, the first chosen. */
    public static Bundle soundPlaylist() {
        return playlist("10", "p1", 0,
                item("101", "One", "A", stream("http://127.0.0.1/1.mp3", 60000), null),
                item("102", "Two", "B", stream("http://127.0.0.1/2.mp3", 60000), null),
                item("103", "Three", "C", stream("http://127.0.0.1/3.mp3", 60000), null));
    }

    public void send(String action, Bundle extras) {
        // The action names the command, for example ACTION_SEND_PLAYLIST with a playlist's extras.
        controller.getTransportControls().sendCustomAction(action, extras);
        idle();
    }

    public String title() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(controller.getMetadata().getDescription().getTitle());
    }

    public String notificationTitle() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Notification 5 as posted, or null. */
    public Notification notification() {
        // Looks up id 5 in Robolectric's NotificationManager shadow and answers null when nothing
        // is posted under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
    }

    public boolean inForeground() {
        // True only while the foreground has not been stopped and the last foreground notification
        // had id 5.
        return !shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotificationId() == 5;
    }
}
