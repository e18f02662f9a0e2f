/*
 * Persists a cache map handed over as a parcelable extra. Only its inner LinkedHashMap is written,
 * with Java serialization, to a private file that AudioCacheLoader reads back. The outcome is then
 * broadcast with FILENAME echoed.
 */
package com.velsatix.shattawalesongs2018;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the map from the AUDIO_CACHE extra to the app's private file FILENAME, off the main
 * thread, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.velsatix.shattawalesongs2018.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map.items);
        } catch (IOException e) {
            result = "ERROR";
        }
        // result supplies the last part of the action, giving either a SAVED or an ERROR
        // broadcast.
        Intent reply = new Intent("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
