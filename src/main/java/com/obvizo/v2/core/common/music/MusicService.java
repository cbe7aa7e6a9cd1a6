/*
 * Runs the app's media playback as a media browser service: it owns the MediaSession, routes
 * session commands and start intents to PlaybackManager, and turns PlaybackManager's callbacks
 * into session state, metadata and queue updates. Each state update also drives
 * MusicNotificationManager, starting the notification while playing or paused and leaving
 * foreground when paused or stopped. DelayedStopHandler stops the service 30 seconds after the
 * last start command unless playback is active, and onPlaybackStart starts it again as a started
 * service. Any client gets a browse root, but onLoadChildren sends no children.
 */
package com.obvizo.v2.core.common.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.tba.R;
import com.obvizo.v2.core.common.music.player.PlaybackManager;
import com.obvizo.v2.core.common.music.utils.QueueManager;
import com.obvizo.v2.core.notifications.utils.NotificationUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import java.lang.ref.WeakReference;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.Callback {

    public static final String TAG = "MusicService";

    // Delay stopSelf by using a handler.
    private static final int STOP_DELAY = 30000;

    private MediaSessionCompat mMediaSession;
    private PlaybackManager mPlaybackManager;
    private QueueManager mQueueManager;
    private MusicNotificationManager mMusicNotificationManager;

    /**
     * Whether startService has run since the last delayed stop; it keeps onPlaybackStart from
     * starting the service again on every playback start.
     */
    private boolean mServiceStarted;

    private DelayedStopHandler mDelayedStopHandler = new DelayedStopHandler(this);

    @Override
    public void onCreate() {
        super.onCreate();

        // The media_channel must exist before any notification is built on it.
        NotificationUtils.checkNotificationChannels(
                "media_channel"
        );

        // Start a new MediaSession
        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCallback());
        // The token must be set before MusicNotificationManager is created, because its
        // constructor reads it to build its controller.
        setSessionToken(mMediaSession.getSessionToken());

        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // A RemoteException here makes service creation fail.
            throw new IllegalStateException("Could not create a MusicNotificationManager", e);
        }

        mQueueManager = new QueueManager();

        mPlaybackManager = new PlaybackManager(this, mQueueManager);
        mPlaybackManager.setCallback(this);

        // Must follow the PlaybackManager setup, since updatePlaybackState reads the state and
        // section from it.
        updatePlaybackState(null);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra("CMD_NAME");
            // Commands arrive as ACTION_CMD with a CMD_NAME extra; CMD_STOP also tears the
            // notification down fully, unlike a session stop, which only clears its started flag.
            // Any other intent is treated as a media button.
            if ("ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    mPlaybackManager.pause(true);

                } else if ("CMD_STOP".equals(command)) {
                    mPlaybackManager.pause(false);
                    mPlaybackManager.stop(false);

                    mMusicNotificationManager.stopNotification();
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
            }
        }
        // Reset the delay handler to enqueue a message to stop the service if
        // nothing is playing.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        // Each start command restarts the 30 s countdown; message 0 only triggers handleMessage.
        mDelayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        // START_STICKY lets the system recreate the service with a null intent, which the null
        // check above tolerates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        mMediaSession.release();
        mPlaybackManager.stop(false);

        mMusicNotificationManager.stopNotification();

        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Allow all
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        //  Browsing not allowed for now.
        result.detach();
    }


    // Callbacks from PlaybackManager

    @Override
    public void onPlaybackStart() {
        // Cancels any pending delayed stop while playback runs.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        if (!mServiceStarted) {

            // Start a service so that it is not killed by Android when the screen is off.
            startService(new Intent(getApplicationContext(), MusicService.class));
            mServiceStarted = true;
        }
        updatePlaybackState(null);
    }

    @Override
    public void onPlaybackStatusChanged() {
        updatePlaybackState(null);
    }

    @Override
    public void onUpdateMetadata(MediaMetadataCompat newMetadata, boolean addDuration) {

        MediaMetadataCompat.Builder builder;

        if (newMetadata != null) {
            builder = new MediaMetadataCompat.Builder(newMetadata);
        } else {
            builder = new MediaMetadataCompat.Builder();
        }

        // These are the ids MusicNotificationManager reads back from the metadata to choose
        // section settings and to detect a playlist change.
        builder.putString("__SECTION_ID__", mPlaybackManager.getSectionId());
        builder.putString("__PLAYLIST_ID__", mPlaybackManager.getPlaylistId());

        if (addDuration) {
            long duration = mPlaybackManager.getDuration();
            // Duration is added only when asked for and when known; getDuration returns -1 when it
            // is unknown.
            if (duration != -1) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }
        }

        mMediaSession.setMetadata(builder.build());

        // Only show the notification if the player is playing or paused.
        PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_PAUSED)) {
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(), mPlaybackManager.getPlaylistId());
        }
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    @Override
    public void onCompletion() {
        // Completion removes the notification, its receiver and its callback.
        mMusicNotificationManager.stopNotification();
    }

    @Override
    public void onQueueUpdated() {

        mMediaSession.setQueue(mQueueManager.getPlayingQueue());
    }

    /**
     * A simple handler that stops the service if playback is not active (playing)
     */
    private static class DelayedStopHandler extends Handler {
        /**
         * Weak reference, so a queued delayed message does not keep a destroyed service reachable.
         */
        private final WeakReference<MusicService> mWeakReference;

        private DelayedStopHandler(MusicService service) {
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicService service = mWeakReference.get();
            if (service != null && service.mPlaybackManager != null) {
                // Active playback keeps the service running; the countdown is not rescheduled
                // here, only by the next start command.
                if (service.mPlaybackManager.isPlaying()) {
                    return;
                }
                service.stopSelf();
                // Cleared so that the next onPlaybackStart starts the service again.
                service.mServiceStarted = false;
            }
        }
    }

    private void updatePlaybackState(String error) {

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlaybackManager != null) {
            position = mPlaybackManager.getCurrentStreamPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        long availableActions = getAvailableActions();

        // getAvailableActions returns -1 when no action set applies, and then no actions are set
        // at all.
        if (availableActions != -1)
            stateBuilder.setActions(availableActions);

        int state = mPlaybackManager.getState();

        // If there is an error message, send it to the playback state:
        if (error != null) {
            // Error states are really only supposed to be used for errors that cause playback to
            // stop unexpectedly and persist until the user takes action to fix it.
            stateBuilder.setErrorMessage(error);
            // An error replaces whatever state the manager reports.
            state = PlaybackStateCompat.STATE_ERROR;
        }

        //Set the activeQueueItemId if the current index is valid.
        MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();
        if (currentMusic != null) {
            stateBuilder.setActiveQueueItemId(currentMusic.getQueueId());
        }

        // Speed 1.0 with an elapsed-realtime timestamp lets controllers extrapolate the position
        // from this update.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
        mMediaSession.setPlaybackState(stateBuilder.build());

        // Playing or paused (re)starts the notification, which rebuilds only on first start or a
        // playlist change, and activates the session once.
        if (state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED) {
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(), mPlaybackManager.getPlaylistId());

            if (!mMediaSession.isActive())
                mMediaSession.setActive(true);
        }

        if (state == PlaybackStateCompat.STATE_PAUSED ||
                state == PlaybackStateCompat.STATE_STOPPED) {
            // Leaves foreground but keeps the notification visible.
            stopForeground(false);
        }

        if (state == PlaybackStateCompat.STATE_STOPPED) {
            // Playback stopped, update the notification state (to show the play action)
            mMusicNotificationManager.startNotification(mPlaybackManager.getSectionId(), mPlaybackManager.getPlaylistId());
        }
    }

    /**
     * Example: a SOUND section while playing yields play, previous, next, seek, play-from-id and
     * pause; a LIVE section yields play and play-from-uri, plus pause while playing; section "-1"
     * or any other type gives -1.
     */
    private long getAvailableActions() {

        String sectionId = mPlaybackManager.getSectionId();
        if (sectionId != null && sectionId.equals("-1"))
            return -1;

        long actions = -1;

        SettingsConstants.ModuleType moduleType = Settings.getGbsettingsSectionsType(String.valueOf(sectionId));
        if (moduleType == SettingsConstants.ModuleType.SOUND) {
            actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        } else if (moduleType == SettingsConstants.ModuleType.LIVE) {
            actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_URI;
        }

        if (actions != -1 && mPlaybackManager.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }

        return actions;
    }

    /**
     * Receives commands from controllers, including the notification manager's controller and
     * media buttons, and maps each one to a PlaybackManager call.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // With no current item, play is ignored; otherwise the current item is played with the
            // extras PlaybackManager holds.
            String mediaId = mPlaybackManager.getCurrentMediaId();
            if (mediaId == null)
                return;
            handlePlayRequest(mediaId, mPlaybackManager.getExtras());
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            handlePlayRequest(mediaId, extras);
        }

        @Override
        public void onPause() {

            // Live streams are stopped (or reset) instead of paused
            if (mPlaybackManager.isLiveStream()) {

                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mPlaybackManager.getSectionId()))
                    handleResetRequest();
                else
                    handleStopRequest();

            } else
                handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest();
        }

        @Override
        public void onSkipToPrevious() {
            handleSkipToPreviousRequest();
        }

        @Override
        public void onSkipToNext() {
            handleSkipToNextRequest();
        }

        @Override
        public void onSeekTo(long position) {
            handleSeekTo((int) position);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {

            switch (action) {
                case "ACTION_RESET":
                    handleResetRequest();
                    break;
                case "ACTION_UPDATE_LIVE_METADATA":
                    mPlaybackManager.updateLiveMetadata(extras);
                    break;
                case "ACTION_SEND_PLAYLIST":
                    mPlaybackManager.setPlaylist(extras);
                    // Sets the playlist first, then plays the item named by BUNDLE_MEDIA_ID with
                    // the same extras.
                    mPlaybackManager.play(extras.getString("BUNDLE_MEDIA_ID"), extras);
                    break;
            }
        }
    }

    private void handlePlayRequest(String mediaId, Bundle extras) {
        mPlaybackManager.play(mediaId, extras);
    }

    private void handlePauseRequest() {
        mPlaybackManager.pause(true);
    }

    /**
     * Clears the notification's started flag before stopping, so that a later startNotification
     * rebuilds the notification and re-registers its receiver instead of skipping.
     */
    private void handleStopRequest() {
        mPlaybackManager.pause(false);
        mMusicNotificationManager.setStarted(false);
        mPlaybackManager.stop(true);
    }

    private void handleSkipToPreviousRequest() {
        mPlaybackManager.skipToPrevious();
    }

    private void handleSkipToNextRequest() {
        mPlaybackManager.skipToNext();
    }

    private void handleSeekTo(int time) {
        mPlaybackManager.seekTo(time);
    }

    /**
     * Same steps as handleStopRequest, but resets the player first.
     */
    public void handleResetRequest() {
        mPlaybackManager.reset();
        mMusicNotificationManager.setStarted(false);
        mPlaybackManager.stop(true);
    }
}
