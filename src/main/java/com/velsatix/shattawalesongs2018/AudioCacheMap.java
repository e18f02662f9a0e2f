/*
 * Keeps each song's cache state in a LinkedHashMap keyed by URI, so items keep the order they were
 * first set in. Reads never add entries; for an unknown URI they fall back to a detached empty
 * item. Every setter goes through itemToSet, which creates the entry on first use, and only the
 * two status setters notify the single listener. For parceling, the whole LinkedHashMap is written
 * as one Serializable, and AudioCacheSaver stores that same object on disk.
 */
package com.velsatix.shattawalesongs2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The in-memory cache: items keyed by URI. A setter on a URI the map doesn't hold adds the item.
 * It travels between the services as a parcelable extra, and its items are saved to a file by Java
 * serialization. The map itself is not Serializable: putExtra would then be ambiguous.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheSaver can serialize the bare map. The constructor below keeps
     * the map it is given rather than copying it.
     */
    final LinkedHashMap<String, CacheItem> items;
    private CacheStore.CacheListener listener;

    public AudioCacheMap() {
        this(new LinkedHashMap<String, CacheItem>());
    }

    AudioCacheMap(LinkedHashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Get-or-create: a URI not yet held gets a new CacheItem with default fields, put into the map
     * before the caller changes it.
     */
    private CacheItem itemToSet(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem(fileUri);
            items.put(fileUri, item);
        }
        return item;
    }

    private void tellListener(String fileUri, CacheItem.Status status) {
        if (listener != null) listener.onStatusChanged(fileUri, status);
    }

    @Override
    public CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        // An unknown URI yields a new item from CacheItem.empty() that is never stored. It reads
        // as NONE, not downloaded, with an empty path and position 0, and changing it leaves the
        // map untouched.
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.velsatix.shattawalesongs2018_audio").getPath();
    }

    @Override
    public void setListener(CacheStore.CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setPosition(String fileUri, int position) {
        itemToSet(fileUri).position = position;
    }

    @Override
    public void setStatusAt(String fileUri, int position, CacheItem.Status status) {
        CacheItem item = itemToSet(fileUri);
        // Position and status are both set before the listener runs, so the listener already sees
        // the new position.
        item.position = position;
        item.status = status;
        tellListener(fileUri, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.Status status) {
        itemToSet(fileUri).status = status;
        tellListener(fileUri, status);
    }

    @Override
    public void setLocalPath(String fileUri, String localPath) {
        itemToSet(fileUri).localPath = localPath;
    }

    @Override
    public void setDownloaded(String fileUri, boolean downloaded) {
        itemToSet(fileUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public boolean isDownloaded(String fileUri) {
        return getItem(fileUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fileUri) {
        return getItem(fileUri).status;
    }

    @Override
    public String getLocalPath(String fileUri) {
        return getItem(fileUri).localPath;
    }

    @Override
    public String getFileName(String fileUri) {
        String name = (fileUri != null ? Uri.parse(fileUri).getLastPathSegment() : null);
        return (name != null ? name : "");
    }

    /**
     * The song's file name inside the cache directory. When a file of that name is already there,
     * a number goes before the extension until the name is free.
     */
    @Override
    public String createLocalPath(String fileUri) {
        String name = getFileName(fileUri);
        // Only a dot after the first character splits off an extension. 'one.mp3' gives base 'one'
        // and extension '.mp3'. '.mp3' or 'track' keep the whole name as base with no extension,
        // so their numbered names become '.mp3-1' and 'track-1'.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        File file = new File(getCacheDirectory(), name);
        // With 'one.mp3' and 'one-1.mp3' already present, n reaches 2 and the path ends in
        // 'one-2.mp3'.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The items go in as one Serializable, in their LinkedHashMap order. CREATOR reads the
        // same object back and casts it.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
