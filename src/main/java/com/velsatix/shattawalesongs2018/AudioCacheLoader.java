/*
 * Reads the private file named by FILENAME back into an AudioCacheMap on the IntentService worker
 * thread and broadcasts the result. AudioCacheSaver writes the file that this reads.
 */
package com.velsatix.shattawalesongs2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads a map back from the app's private file FILENAME, off the main thread, and broadcasts
 * LOADED with the map as AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
        Intent reply = new Intent("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.LOADED");
        // A missing file, bad data or an object that isn't a LinkedHashMap all land in the catch,
        // which renames the reply to ERROR. The map extra is added only once the read and the cast
        // succeed, so an ERROR reply never carries one.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            reply.putExtra("com.velsatix.shattawalesongs2018.extra.AUDIO_CACHE", new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject()));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            reply.setAction("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes echo FILENAME so the receiver can tell which request was answered.
        reply.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
