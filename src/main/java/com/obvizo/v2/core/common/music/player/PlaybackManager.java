/*
 * Drives one MediaPlayer through the items of a QueueManager and reports each state and metadata
 * change to a Callback. setPlaylist stops playback and fills the queue. play, the skips and
 * onCompletion go through prepare, which releases any old player, builds metadata from the current
 * item's extras, reports BUFFERING and starts an asynchronous prepare. onPrepared then starts
 * playback and reports PLAYING along with the duration. mState and mPrepared are shared by the
 * public methods: seeking and the position and duration getters touch the player only once
 * mPrepared is set, and release clears it. setCallback must come before any call that reports,
 * since mCallback is used without a null check.
 */
package com.obvizo.v2.core.common.music.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.music.MusicService;
import com.obvizo.v2.core.common.music.utils.QueueManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the queue's current item through a MediaPlayer and reports each change to its Callback.
 * The boolean of pause and stop says whether that change is reported.
 */
public class PlaybackManager implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * addDuration is true only from onPrepared, when the player knows the real length; the
     * buffering report and live updates pass false.
     */
    public interface Callback {
        void onPlaybackStart();

        void onPlaybackStatusChanged();

        void onUpdateMetadata(MediaMetadataCompat metadata, boolean addDuration);

        void onError(String error);

        void onCompletion();

        void onQueueUpdated();
    }

    private final QueueManager mQueueManager;
    private Callback mCallback;

    private MediaPlayer mMediaPlayer;
    /**
     * True only between onPrepared and the next release, the window in which seekTo,
     * getCurrentPosition and getDuration reach the player.
     */
    private boolean mPrepared;
    /**
     * Holds one of the PlaybackStateCompat STATE_ constants; it starts at NONE, and getState and
     * isPlaying read it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    /**
     * play compares against this to tell a resume of the paused item from a new request.
     */
    private String mCurrentMediaId;
    private Bundle mExtras;
    private String mSectionId;
    private String mPlaylistId;
    /**
     * Built by prepare for the current item and patched by updateLiveMetadata; while it is null,
     * live updates do nothing.
     */
    private MediaMetadataCompat mMetadata;

    public PlaybackManager(MusicService musicService, QueueManager queueManager) {
        mQueueManager = queueManager;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Drops what plays and fills the queue from the extras of ACTION_SEND_PLAYLIST; the media id
     * is the section id.
     */
    public void setPlaylist(Bundle extras) {
        // stop(false) drops the old player without a report, so the client sees only the queue
        // update and, later, the new item's buffering.
        stop(false);
        mSectionId = extras.getString("BUNDLE_MEDIA_ID");
        mPlaylistId = extras.getString("BUNDLE_PLAYLIST_ID");

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        ArrayList<Bundle> items = extras.getParcelableArrayList("BUNDLE_ITEMS");
        for (int i = 0; i < items.size(); i++) {
            Bundle item = items.get(i);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(item.getString("BUNDLE_ITEM_ID"))
                    .setTitle(item.getString("BUNDLE_TITLE"))
                    .setSubtitle(item.getString("BUNDLE_SUBTITLE"))
                    .setExtras(item)
                    .build();
            // The queue id is the position, so item i of BUNDLE_ITEMS gets id i.
            queue.add(new MediaSessionCompat.QueueItem(description, i));
        }
        // BUNDLE_INDEX becomes the current index, and getInt answers 0 when it is absent. With an
        // index outside the queue, getCurrentMusic answers null and prepare then does nothing.
        mQueueManager.setQueue(queue, extras.getInt("BUNDLE_INDEX"));
        mCallback.onQueueUpdated();
    }

    /**
     * The same media id while paused resumes; otherwise the queue's current item is prepared.
     * Null extras keep the last ones.
     */
    public void play(String mediaId, Bundle extras) {
        if (extras != null)
            mExtras = extras;

        // Resume path: only a paused player whose non-null media id matches is restarted in place,
        // keeping its position. For example, pause and then play("10") continues the same item.
        // Every other case rebuilds a player for the queue's current item, from its start.
        if (mState == PlaybackStateCompat.STATE_PAUSED && mediaId != null && mediaId.equals(mCurrentMediaId)) {
            mMediaPlayer.start();
            mState = PlaybackStateCompat.STATE_PLAYING;
            mCallback.onPlaybackStart();
            return;
        }
        mCurrentMediaId = mediaId;
        prepare();
    }

    public void pause(boolean notify) {
        // Only a playing player is paused; while BUFFERING or STOPPED, the call changes nothing
        // and reports nothing.
        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            mMediaPlayer.pause();
            mState = PlaybackStateCompat.STATE_PAUSED;
            if (notify)
                mCallback.onPlaybackStatusChanged();
        }
    }

    public void stop(boolean notify) {
        release();
        // The state turns STOPPED even when nothing was playing.
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notify)
            mCallback.onPlaybackStatusChanged();
    }

    /**
     * Drops the buffered stream, so that the next play prepares the live stream afresh.
     */
    public void reset() {
        // Unlike stop, this leaves mState as it was; only the player and mPrepared are dropped.
        release();
    }

    public void skipToNext() {
        // Nothing happens at either end of the queue: skipQueuePosition refuses and keeps the
        // index, so the current item goes on.
        if (mQueueManager.skipQueuePosition(1))
            prepare();
    }

    public void skipToPrevious() {
        if (mQueueManager.skipQueuePosition(-1))
            prepare();
    }

    public void seekTo(int position) {
        // Before onPrepared, a seek is dropped rather than queued.
        if (mPrepared)
            mMediaPlayer.seekTo(position);
    }

    /**
     * The live stream's now-playing title, subtitle and art replace the current metadata.
     */
    public void updateLiveMetadata(Bundle extras) {
        // Without metadata from a prepared item there is nothing to patch.
        if (mMetadata == null)
            return;
        // Builder(mMetadata) starts from the existing entries, so the media id and item id stay
        // and only title, subtitle and large thumbnail change. A key missing from extras puts
        // null.
        mMetadata = new MediaMetadataCompat.Builder(mMetadata)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extras.getString("BUNDLE_TITLE"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, extras.getString("BUNDLE_SUBTITLE"))
                .putString("__LARGE_THUMBNAIL__", extras.getString("BUNDLE_LARGE_THUMBNAIL"))
                .build();
        mCallback.onUpdateMetadata(mMetadata, false);
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == PlaybackStateCompat.STATE_PLAYING;
    }

    public boolean isLiveStream() {
        // Looked up in Settings by section id on each call; a null or unknown section answers null
        // and so counts as not LIVE.
        return Settings.getGbsettingsSectionsType(mSectionId) == SettingsConstants.ModuleType.LIVE;
    }

    public int getCurrentStreamPosition() {
        // Answers 0 for the position and -1 for the duration while buffering or after release.
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public String getSectionId() {
        return mSectionId;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set first, so that the callbacks below can already read position and duration from the
        // player.
        mPrepared = true;
        mediaPlayer.start();
        mState = PlaybackStateCompat.STATE_PLAYING;
        // The metadata goes out again with addDuration true now that getDuration answers the real
        // length, and then the start is reported.
        mCallback.onUpdateMetadata(mMetadata, true);
        mCallback.onPlaybackStart();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        mCallback.onPlaybackStatusChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of an item the next one is prepared. After the last item, playback stops with
        // a report and onCompletion follows.
        if (mQueueManager.skipQueuePosition(1)) {
            prepare();
        } else {
            stop(true);
            mCallback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    private void onError(String message) {
        // The player is released before the state turns ERROR, so the getters answer 0 and -1
        // afterwards.
        release();
        mState = PlaybackStateCompat.STATE_ERROR;
        mCallback.onError(message);
    }

    /**
     * Reports the buffering item's metadata, then prepares its stream; onPrepared starts it.
     */
    private void prepare() {
        // An empty queue or an out-of-range index leaves the old player and the state untouched.
        MediaSessionCompat.QueueItem item = mQueueManager.getCurrentMusic();
        if (item == null)
            return;
        release();

        Bundle extras = item.getDescription().getExtras();
        // METADATA_KEY_MEDIA_ID holds the section id, not the item id; the item id goes under
        // __UNFORMATTED_ID__.
        mMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extras.getString("BUNDLE_TITLE"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, extras.getString("BUNDLE_SUBTITLE"))
                .putString("__UNFORMATTED_ID__", extras.getString("BUNDLE_ITEM_ID"))
                .putString("__LARGE_THUMBNAIL__", extras.getString("BUNDLE_LARGE_THUMBNAIL"))
                .build();
        // BUFFERING is reported before the metadata, so the client shows the new item as loading.
        mState = PlaybackStateCompat.STATE_BUFFERING;
        mCallback.onPlaybackStatusChanged();
        mCallback.onUpdateMetadata(mMetadata, false);

        // A new player is made for each item, with this manager as every listener, so onPrepared,
        // onCompletion, onError and onSeekComplete drive what follows.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        try {
            mMediaPlayer.setDataSource(extras.getString("BUNDLE_STREAM_URL"));
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(e.getMessage());
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }
}
