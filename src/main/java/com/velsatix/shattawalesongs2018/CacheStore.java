/*
 * Declares the operations for reading and changing per-song cache state by URI. AudioCacheMap
 * implements it over a LinkedHashMap.
 */
package com.velsatix.shattawalesongs2018;

/**
 * A store of audio items keyed by their URI: where each song is cached, whether it is downloaded,
 * its status and its play position.
 */
public interface CacheStore {

    /**
     * Told of every status change in the store.
     */
    interface CacheListener {
        void onStatusChanged(String fileUri, CacheItem.Status status);
    }

    CacheItem getItem(String fileUri);

    String getCacheDirectory();

    /**
     * Holds one listener at a time; in AudioCacheMap only setStatus and setStatusAt reach it.
     */
    void setListener(CacheListener cacheListener);

    void setPosition(String fileUri, int position);

    void setStatusAt(String fileUri, int position, CacheItem.Status status);

    void setStatus(String fileUri, CacheItem.Status status);

    void setLocalPath(String fileUri, String localPath);

    void setDownloaded(String fileUri, boolean downloaded);

    boolean hasItem(String fileUri);

    boolean isDownloaded(String fileUri);

    CacheItem.Status getStatus(String fileUri);

    String getLocalPath(String fileUri);

    String getFileName(String fileUri);

    /**
     * Returns a full path inside getCacheDirectory() that no existing file takes.
     */
    String createLocalPath(String fileUri);
}
