/*
 * Holds one song's cache state as plain package-private fields that AudioCacheMap changes in
 * place. Being Serializable is what lets a map of these items be written to a file and to a
 * parcel.
 */
package com.velsatix.shattawalesongs2018;

import java.io.Serializable;

/**
 * One song of the cache: its URI, where its file is, whether it is downloaded, its status and its
 * play position.
 */
public class CacheItem implements Serializable {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    final String fileUri;
    String localPath = "";
    boolean downloaded;
    /**
     * A new item starts as NONE, not downloaded, at position 0, with an empty path.
     */
    Status status = Status.NONE;
    int position;

    CacheItem(String fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * The item for a URI that the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
