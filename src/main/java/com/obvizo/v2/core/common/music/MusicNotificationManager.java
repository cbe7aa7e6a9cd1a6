/*
 * Keeps a media-style notification in step with the service's media session and turns its buttons
 * back into transport controls. MusicService calls startNotification, which reads the controller's
 * metadata and state, builds the notification, registers this receiver for the button broadcasts
 * and the controller callback mCb, then puts the service in the foreground. From then on mCb
 * rebuilds and reposts the notification on each state or metadata change, and onReceive maps
 * button broadcasts to transport controls. stopNotification undoes all of it, while
 * setStarted(false) only clears the flag so that the next startNotification builds again.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.obvizo.tba.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;
    /**
     * Controller on the session named by mSessionToken; updateSessionToken replaces it, moving mCb
     * over, whenever it sees a new token.
     */
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Latest state and metadata, set by startNotification and by mCb; createNotification returns
     * null while either is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Button broadcasts, each with its own action, so they stay distinct despite the shared
     * request code; onReceive handles the same action strings.
     */
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;
    private MediaSessionCompat.Token mSessionToken;

    private NotificationManagerCompat mNotificationManager;

    /**
     * True from a successful startNotification until stopNotification, setStarted(false) or a
     * stopped or none state; it gates rebuilds in startNotification and the timing fields in
     * setNotificationPlaybackState.
     */
    private boolean mStarted;

    /**
     * Set in createNotification from the section type; a live section shows stop instead of pause
     * and no chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * Read by createNotification from the metadata's __SECTION_ID__ and __PLAYLIST_ID__ keys; a
     * different playlist id forces a rebuild in startNotification.
     */
    private String mPlaylistId;
    private String mSectionId;

    // The builder of the last built notification; only its art fetch may post.
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Needs the service's session token already set, since updateSessionToken builds the
     * controller from it; a RemoteException from that step propagates to the caller.
     */
    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        // setPackage keeps each broadcast inside this app; the filter built in startNotification
        // listens for these same action strings.
        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tba.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tba.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tba.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tba.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.tba.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clear any notifications left over from a previous run.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing when the section disables the notification player. Otherwise it builds only on
     * first start or when playlistId differs from the one last read from metadata, so repeated
     * calls during playback cost little; playlistId must be non-null.
     */
    public void startNotification(String sectionId, String playlistId) {

        boolean disableNotification = Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId);

        // Notification player disabled in the section settings
        if(disableNotification)
            return;

        if (!mStarted || !playlistId.equals(mPlaylistId)) {
            // mCb is only registered below, so the cached fields may be stale and are read fresh
            // from the controller.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            Notification notification = createNotification();
            // With no metadata or state yet, nothing is registered and mStarted stays false, so a
            // later call tries again.
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.tba.next");
                // mIsLiveStream was just set by createNotification, so the filter listens for
                // whichever of stop or pause that build added.
                filter.addAction(mIsLiveStream ? "com.obvizo.tba.stop" : "com.obvizo.tba.pause");
                filter.addAction("com.obvizo.tba.play");
                filter.addAction("com.obvizo.tba.prev");

                // A rebuild registers again: drop the earlier registration first, so that each
                // button press arrives once.
                try {
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // ignore if the receiver is not registered.
                }
                mMusicService.registerReceiver(this, filter);

                // Id 5 is the same id that mCb and the art fetch post updates under and that
                // stopNotification cancels.
                mMusicService.startForeground(5, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Tears down even when mStarted is already false, since a stopped state clears it while the
     * receiver, callback and notification stay. The receiver may already be unregistered, hence
     * the caught IllegalArgumentException; cancel runs before it.
     */
    public void stopNotification() {
        mStarted = false;
        mNotificationBuilder = null;
        mController.unregisterCallback(mCb);
        // true also removes the notification, unlike the stopForeground(false) calls elsewhere
        // that leave it visible.
        mMusicService.stopForeground(true);
        try {
            mNotificationManager.cancel(5);
            mMusicService.unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            // ignore if the receiver is not registered.
        }
    }

    /**
     * Lets the service drop the started flag without tearing anything down; the next
     * startNotification then rebuilds and re-registers.
     */
    public void setStarted(boolean started) {
        mStarted = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null actions are ignored, and any action other than the five registered ones falls
        // through the switch.
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.tba.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.tba.play":

                // Plays by the media id of the current metadata; MusicService routes this to
                // PlaybackManager.play.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.tba.stop":

                // Same choice as MusicService's onPause for live sections: reset when the section
                // asks for no buffering after stop, a plain stop otherwise.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();

                break;
            case "com.obvizo.tba.next":

                mTransportControls.skipToNext();
                break;
            case "com.obvizo.tba.prev":

                mTransportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Replaces the controller only when the token changed, including to or from null, moving mCb
     * from the old controller to the new one but re-registering it only while started. If the
     * token became null, the old controller stays without mCb. Called from the constructor, where
     * mController is still null, and after the session is destroyed.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {

        // Tapping the notification opens the splash activity with a deep link to the current
        // section and item; SINGLE_TOP reuses the activity if it is already on top.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {

        // The description's media id serves as the section and __UNFORMATTED_ID__ as the item,
        // e.g. ids 12 and 34 give the custom scheme followed by #!section=12&item=34; if either id
        // is empty the link is empty.
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
    }

    private Notification createNotification() {

        // Besides building, this records the section, playlist and live flag, and makes the new
        // builder the only one whose art fetch may repost.
        if (mMetadata == null || mPlaybackState == null)
            return null;

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");

        // String.valueOf turns a null section id into the text null instead of throwing.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");
        mNotificationBuilder = notificationBuilder;
        // Index of play/pause for the compact view: with previous shown the actions are previous,
        // play/pause, next, so it is 1; without previous play/pause comes first, index 0.
        int playPauseButtonPosition = 0;
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            // If skip to previous action is enabled
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            // If skip to next action is enabled
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        // Starts with the cached large bitmap or a fallback icon so that the first post already
        // has art; the async fetch below may replace it.
        Bitmap art = null;
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null)
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
        } else {
            // No artwork URL: fall back to the app icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        notificationBuilder
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(
                                new int[]{playPauseButtonPosition})  // show only play/pause in compact view.
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // If it's vod (not live) enables chronometer in notification
        if (!mIsLiveStream) {
            // setNotificationPlaybackState below turns the chronometer off again when the state is
            // not playing with a known position.
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);

        // The fetch runs even when a cached bitmap was found; its result is applied only if the
        // listener's checks pass.
        if (artUrl != null)
            fetchBitmapFromURLAsync(artUrl, notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * Cancel-button intent: an ACTION_MEDIA_BUTTON broadcast to this app carrying a key-down event
     * with KEYCODE_UNKNOWN, with request code 0 and no flags.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * Picks one action from the state: while playing, pause, or stop with the stop icon for live
     * sections, under the pause label; in any other state, play.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {

        String label;
        int icon;
        PendingIntent intent;

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {

            label = mMusicService.getString(R.string.label_pause);

            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // Before the first start or after a stop, this only leaves foreground while keeping the
        // notification, and sets no time or ongoing fields.
        if (mPlaybackState == null || !mStarted) {
            mMusicService.stopForeground(false);
            return;
        }

        // The position is milliseconds into the item, so setWhen backdates the start: at 30000 ms
        // played, when is now minus 30000 and the chronometer shows 0:30. An unknown position is
        // negative and takes the else branch.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            // If it's vod (not live) enables chronometer in notification
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }

        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private void fetchBitmapFromURLAsync(final String bitmapUrl,
                                                final NotificationCompat.Builder builder) {
        // Posts with notify under id 5 rather than startForeground, once the listener's checks
        // pass.
        AlbumArtCache.getInstance().fetch(bitmapUrl, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {

                // A fetch can finish after the track, the state or the notification changed; the
                // bitmap is applied only to the last built builder, which stopNotification clears,
                // and only if the current metadata still names the same URL, so older art never
                // replaces newer.
                if (builder == mNotificationBuilder && mMetadata != null
                        && mMetadata.getString("__LARGE_THUMBNAIL__") != null
                        && mMetadata.getString("__LARGE_THUMBNAIL__").equals(artUrl)) {
                    builder.setLargeIcon(bitmap);
                    mNotificationManager.notify(5, builder.build());
                }
            }
        });
    }

    /**
     * Registered while the notification is started; it keeps mPlaybackState and mMetadata current
     * and reposts under id 5.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or none clears mStarted so that the next startNotification rebuilds and
            // re-registers; the notification stays visible after leaving foreground.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                // The playback is stopped, so leave the foreground state.
                mStarted = false;
                mMusicService.stopForeground(false);
            } else {
                // Any other state rebuilds the whole notification, fetching art again, so that the
                // buttons and timing follow the state.
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(5, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // New metadata may change the section, playlist and live flag, which
            // createNotification reads again.
            mMetadata = metadata;

            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(5, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();

            try {
                // Picks up a new token if the service set one, moving the controller and callback
                // to it.
                updateSessionToken();
            } catch (RemoteException e) {
                // The MediaSession is already destroyed and an exception is thrown
            }
        }
    };
}
