/*
 * Fetches album art by URL on one background thread, keeps two scaled copies per URL in an LRU
 * cache bounded by bytes, and hands them back. fetch answers synchronously when the cache has the
 * URL. Otherwise the worker downloads and decodes the image, scales it to a big size and an icon
 * size, stores the pair, and posts the listener call to the main looper. getBigImage reads the
 * cache only and never loads.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads album art off the main thread and keeps a big image and an icon of each in memory.
 */
public final class AlbumArtCache {

    /**
     * The limit is 12 MiB as counted by sizeOf, which is the byte count of both bitmaps of an
     * entry together.
     */
    private static final int MAX_CACHE_SIZE = 12 * 1024 * 1024;
    private static final int MAX_BIG_IMAGE_SIZE = 800;
    private static final int MAX_ICON_SIZE = 128;

    private static final int BIG_IMAGE_INDEX = 0;
    private static final int ICON_INDEX = 1;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> mCache = new LruCache<String, Bitmap[]>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap[] value) {
            return value[BIG_IMAGE_INDEX].getByteCount() + value[ICON_INDEX].getByteCount();
        }
    };
    /**
     * A single thread runs downloads one after another. Two fetches of the same uncached URL both
     * download, and the second put replaces the first.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        Bitmap[] result = mCache.get(artUrl);
        return result == null ? null : result[BIG_IMAGE_INDEX];
    }

    /**
     * Calls the listener at once with a cached image; otherwise loads it and calls back on the
     * main thread. A URL that can't be loaded calls nothing back.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        final Bitmap[] cached = mCache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[BIG_IMAGE_INDEX], cached[ICON_INDEX]);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try (InputStream in = new URL(artUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // A failure to open or decode drops the request without calling the listener.
                    return;
                }
                if (bitmap == null)
                    return;
                // Both copies come from the same decoded bitmap, so the icon is scaled from the
                // full image and not from the big copy.
                final Bitmap[] images = {scale(bitmap, MAX_BIG_IMAGE_SIZE), scale(bitmap, MAX_ICON_SIZE)};
                mCache.put(artUrl, images);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFetched(artUrl, images[BIG_IMAGE_INDEX], images[ICON_INDEX]);
                    }
                });
            }
        });
    }

    private static Bitmap scale(Bitmap bitmap, int maxSize) {
        // Caps the longer side at maxSize and never enlarges. A 64x40 image gets factor min(1,
        // 128/64) = 1 for the icon and stays 64x40. A 1600x1000 image gets 0.5 for the big copy
        // and becomes 800x500.
        double factor = Math.min(1.0, (double) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                (int) (bitmap.getHeight() * factor), true);
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
