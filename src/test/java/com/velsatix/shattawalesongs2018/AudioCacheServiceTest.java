/*
 * Checks the cache service's per-song bookkeeping through its binder, and checks how AudioCacheMap
 * names paths against the test file system.
 */
package com.velsatix.shattawalesongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTestBase {

    @Test
    public void boundServiceKeepsSongsAndReportsEachStatusChange() throws Exception {
        AudioCacheService started = startCacheService(action("START"));
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((LocalBinder<AudioCacheService>) started.onBind(action("START"))).getService();
        final List<String> heard = new ArrayList<>();
        service.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.Status status) {
                heard.add(fileUri + " " + status);
            }
        });
        String one = "http://songs.example/one.mp3";
        String two = "http://songs.example/two.mp3";
        service.setStatus(one, CacheItem.Status.READY);
        service.setLocalPath(one, "/songs/one.mp3");
        service.setDownloaded(one, true);
        service.setPosition(one, 1200);
        // two has never been set, so setStatusAt creates it with both its position and its status.
        service.setStatusAt(two, 3400, CacheItem.Status.QUEUED);

        assertEquals(CacheItem.Status.READY, service.getStatus(one));
        assertEquals("/songs/one.mp3", service.getLocalPath(one));
        assertTrue(service.isDownloaded(one));
        assertEquals(1200, service.getItem(one).position);
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(two));
        assertEquals(3400, service.getItem(two).position);
        assertFalse(service.isDownloaded(two));
        // Each status change is also broadcast as STATUS_CHANGE, with the URI in FILE and the
        // status name in STATUS.
        assertEquals(CacheItem.Status.READY.name(), awaitBroadcast("STATUS_CHANGE", "FILE", one).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(CacheItem.Status.QUEUED.name(), awaitBroadcast("STATUS_CHANGE", "FILE", two).getStringExtra(PREFIX + "extra.STATUS"));
        // The list holds exactly two entries: the path, downloaded and position setters change no
        // status, so the listener hears nothing from them.
        assertEquals(List.of(one + " READY", two + " QUEUED"), heard);

        String unknown = "http://songs.example/three.mp3";
        // Reading an unknown URI neither adds it nor fails; it reads as NONE and not downloaded.
        assertFalse(service.hasItem(unknown));
        assertEquals(CacheItem.Status.NONE, service.getStatus(unknown));
        assertFalse(service.isDownloaded(unknown));
    }

    @Test
    public void localPathIsTheUrisFileNameMadeUniqueInTheCacheDirectory() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String uri = "http://songs.example/album/one.mp3?quality=high";
        // The query string is not part of the name.
        assertEquals("one.mp3", map.getFileName(uri));
        File first = new File(map.getCacheDirectory(), "one.mp3");
        assertEquals(first.getPath(), map.createLocalPath(uri));
        // Making the directory and the file takes 'one.mp3', so the next path moves to the first
        // free number, 'one-1.mp3'.
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        assertEquals(new File(map.getCacheDirectory(), "one-1.mp3").getPath(), map.createLocalPath(uri));
    }
}
