package com.obvizo.v2.core.common.music.utils;

import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The playing queue and the index of its current item.
 */
public class QueueManager {

    /**
     * setQueue keeps the caller's list itself, not a copy.
     */
    private List<MediaSessionCompat.QueueItem> mPlayingQueue = new ArrayList<>();
    private int mCurrentIndex;

    public List<MediaSessionCompat.QueueItem> getPlayingQueue() {
        return mPlayingQueue;
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        // Null for an empty queue or an index set outside it.
        if (mCurrentIndex < 0 || mCurrentIndex >= mPlayingQueue.size())
            return null;
        return mPlayingQueue.get(mCurrentIndex);
    }

    public void setQueue(List<MediaSessionCompat.QueueItem> queue, int index) {
        mPlayingQueue = queue;
        mCurrentIndex = index;
    }

    /**
     * Moves the current index by amount; returns false, leaving it where it was, when that falls
     * outside the queue.
     */
    public boolean skipQueuePosition(int amount) {
        // With 3 items and index 2, +1 gives 3 and returns false.
        int index = mCurrentIndex + amount;
        if (index < 0 || index >= mPlayingQueue.size())
            return false;
        mCurrentIndex = index;
        return true;
    }
}
