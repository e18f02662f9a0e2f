/*
 * Covers deleting a downloaded song's file through the cache service. A successful delete resets
 * the song. A failed delete reports an ERROR and leaves the song as it was. A song that is not
 * downloaded is refused.
 */
package com.velsatix.shattawalesongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends ServiceTestBase {

    private static final String URI = "http://songs.example/one.mp3";

    /**
     * Marks URI as downloaded at the given path, which is the state the deletion tests start from.
     */
    private AudioCacheService serviceWithDownloaded(File file) {
        AudioCacheService service = startCacheService(action("START"));
        service.setLocalPath(URI, file.getPath());
        service.setDownloaded(URI, true);
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        return service;
    }

    @Test
    public void deletingADownloadedSongRemovesItsFileEvenOffline() throws Exception {
        File file = new File(app.getCacheDir(), "one.mp3");
        assertTrue(file.createNewFile());
        AudioCacheService service = serviceWithDownloaded(file);
        // With no active network, the delete must still go through.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(service, action("DELETE").putExtra(PREFIX + "extra.FROM_URI", URI));
        assertEquals(file.getPath(), awaitBroadcast("DELETED", "FROM_URI", URI).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(URI));
        // After deletion the song counts as not downloaded and goes back to READY.
        assertEquals(CacheItem.Status.READY, service.getStatus(URI));
    }

    @Test
    public void aPathThatCantBeDeletedIsReportedAndTheSongStays() throws Exception {
        File folder = new File(app.getCacheDir(), "folder");
        // File.delete can't remove a folder with a file inside, which forces the failure path.
        assertTrue(new File(folder, "inside").mkdirs());
        AudioCacheService service = serviceWithDownloaded(folder);
        // deleteItem still returns true; the failure arrives afterwards as an ERROR broadcast.
        assertTrue(service.deleteItem(URI));
        Intent error = awaitBroadcast("ERROR", "FILE", URI);
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(URI));
    }

    @Test
    public void aSongThatIsNotDownloadedIsNotDeleted() throws Exception {
        File file = new File(app.getCacheDir(), "one.mp3");
        assertTrue(file.createNewFile());
        AudioCacheService service = startCacheService(action("START"));
        service.setLocalPath(URI, file.getPath());
        service.setStatus(URI, CacheItem.Status.QUEUED);
        // The song has a real file at its path but is only QUEUED, so deleteItem refuses and
        // touches nothing.
        assertFalse(service.deleteItem(URI));
        assertTrue(file.exists());
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(URI));
    }
}
