/*
 * Gives the service tests one receiver that records every AudioCache broadcast. It also provides
 * helpers that build and deliver AudioCacheService commands, a way to run the services those
 * commands start, and a polling wait for a matching broadcast. received keeps every broadcast for
 * the whole test.
 */
package com.velsatix.shattawalesongs2018;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs services as Android would: AudioCacheService from its intent, and each service that it
 * starts from the intent it started it with. A receiver collects the AudioCache broadcasts.
 */
abstract class ServiceTestBase {

    static final String PREFIX = "com.velsatix.shattawalesongs2018.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();

    @Before
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Broadcasts in this code carry CATEGORY_DEFAULT, and a filter must list every category an
        // intent has in order to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    Intent action(String name) {
        // Builds an explicit intent to AudioCacheService, with the name appended to the AudioCache
        // action prefix.
        return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + name);
    }

    AudioCacheService startCacheService(Intent intent) {
        // Creates a new instance and delivers its first command with start ID 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    void send(AudioCacheService service, Intent intent) {
        // Later commands go straight to the same instance with start ID 2, without a new create.
        service.onStartCommand(intent, 0, 2);
    }

    /** Takes the intent of the next service started and runs that service with it. */
    Intent runNextStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) fail("no service was started");
        // The started intent names its component, so the class is loaded from that name and built
        // like any other service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Waits for an AudioCache broadcast whose extra named key holds value. */
    Intent awaitBroadcast(String name, String key, String value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper delivers pending broadcasts to the receiver. The short sleep
            // gives work on other threads time before the next look.
            shadowOf(Looper.getMainLooper()).idle();
            // Earlier broadcasts stay in received, so one that arrived before this call still
            // matches.
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)
                        && value.equals(intent.getStringExtra(PREFIX + "extra." + key))) return intent;
            }
            Thread.sleep(10);
        }
        fail("no " + name + " broadcast with " + key + " " + value);
        // fail always throws; the return is there only for the compiler.
        return null;
    }
}
