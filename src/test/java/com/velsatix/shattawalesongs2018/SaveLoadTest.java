/*
 * Round-trips the cache through the saver and loader services, and checks how the cache service
 * orders and names these file jobs. saveTwoSongs leaves a file under DEFAULT_NAME that the other
 * tests load.
 */
package com.velsatix.shattawalesongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends ServiceTestBase {

    private static final String DEFAULT_NAME = "com.velsatix.shattawalesongs2018_cache.dat";
    private static final String ONE = "http://songs.example/one.mp3";
    private static final String TWO = "http://songs.example/two.mp3";

    private Intent load(String name) {
        return action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", name);
    }

    private void saveTwoSongs() throws Exception {
        AudioCacheService service = startCacheService(action("START"));
        service.setStatusAt(ONE, 1200, CacheItem.Status.READY);
        service.setLocalPath(ONE, "/songs/one.mp3");
        service.setDownloaded(ONE, true);
        service.setStatus(TWO, CacheItem.Status.ERROR);
        // An empty FILENAME is expected to save under DEFAULT_NAME, as the awaited SAVED broadcast
        // shows.
        send(service, action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", ""));
        runNextStartedService();
        awaitBroadcast("SAVED", "FILENAME", DEFAULT_NAME);
    }

    @Test
    public void savedSongsComeBackInANewService() throws Exception {
        saveTwoSongs();
        // This is a fresh service instance, so anything read back can only come from the file.
        AudioCacheService service = startCacheService(load(DEFAULT_NAME));
        runNextStartedService();
        awaitBroadcast("LOADED", "FILENAME", DEFAULT_NAME);
        // Position, path, downloaded flag and the statuses of both songs survive the round trip.
        assertEquals(CacheItem.Status.READY, service.getStatus(ONE));
        assertEquals(1200, service.getItem(ONE).position);
        assertEquals("/songs/one.mp3", service.getLocalPath(ONE));
        assertTrue(service.isDownloaded(ONE));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(TWO));

        // With the loaded map in place, status changes must still be broadcast.
        service.setStatus(TWO, CacheItem.Status.QUEUED);
        awaitBroadcast("STATUS_CHANGE", "STATUS", "QUEUED");
    }

    @Test
    public void loadingAFileThatIsNotThereIsAnError() throws Exception {
        startCacheService(load("nothing.dat"));
        runNextStartedService();
        // The ERROR for a missing file is matched on an empty FILE extra.
        awaitBroadcast("ERROR", "FILE", "");
    }

    @Test
    public void aLoadSentDuringASaveStartsAfterTheSave() throws Exception {
        AudioCacheService service = startCacheService(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "first.dat"));
        // Taking the saver's intent without running it keeps the save in progress.
        Intent save = shadowOf(app).getNextStartedService();
        send(service, load("second.dat"));
        // The load waits: no loader is started while the save is outstanding.
        assertNull(shadowOf(app).getNextStartedService());

        // Running the saver by hand produces SAVED, after which the waiting load starts with its
        // own file name.
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        awaitBroadcast("SAVED", "FILENAME", "first.dat");
        Intent loading = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loading.getComponent().getClassName());
        assertEquals("second.dat", loading.getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void destroyingALoadedServiceSavesItUnderTheLoadedName() throws Exception {
        saveTwoSongs();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, load(DEFAULT_NAME));
        controller.create().startCommand(0, 1);
        runNextStartedService();
        awaitBroadcast("LOADED", "FILENAME", DEFAULT_NAME);
        // Destroying the service starts a saver for the file the cache was loaded from.
        controller.destroy();
        Intent saving = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saving.getComponent().getClassName());
        assertEquals(DEFAULT_NAME, saving.getStringExtra(PREFIX + "extra.FILENAME"));
    }
}
