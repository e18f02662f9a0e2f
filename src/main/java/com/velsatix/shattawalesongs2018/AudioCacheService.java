/*
 * Keeps a map of audio items keyed by URI and runs their download, delete, save and load steps as
 * an Android service. Each CacheStore method forwards to the current cache object. The downloads,
 * saves and loads go to separate services by intent, and three inner receivers take those
 * services' reply broadcasts, update the map and send broadcasts under this cache's own actions.
 * Saves and loads are matched by file name, and a load asked for during a save waits in
 * pendingFileName until the save ends. onCreate must run first: it registers the receivers and a
 * listener that broadcasts each status change, and onDestroy removes them and asks for a final
 * save.
 */
package com.velsatix.shattawalesongs2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the file the current map was last loaded from. It is set only by the loader
     * receiver, and onDestroy saves back to it; while it is empty, that save returns at once.
     */
    String cacheFileName = "";
    /**
     * A load that was asked for while a save was running. The saver receiver starts it when the
     * save finishes, fails or is cancelled.
     */
    String pendingFileName = "";
    /**
     * The map every call is forwarded to. A loaded map replaces it, and onDestroy sets it to null,
     * which is why each forwarding method checks for null.
     */
    CacheStore cache = new AudioCacheMap();

    private boolean isLoading;
    private boolean isSaving;
    /**
     * Outside listener that receives each status change after it has been broadcast.
     */
    private CacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Names of the load and save currently running. Replies that carry another name are ignored,
     * and a repeated request for the same name is dropped.
     */
    private String loadingFileName;
    private String savingFileName;

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fileUri) {
        // From here on, the CacheStore methods pass straight to cache. Once cache is null, the
        // getters return an empty item, an empty string, false or NONE, and the setters do
        // nothing.
        return (cache != null ? cache.getItem(fileUri) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    @Override
    public final void setListener(CacheStore.CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public final void setPosition(String fileUri, int position) {
        if (cache != null) cache.setPosition(fileUri, position);
    }

    @Override
    public final void setStatusAt(String fileUri, int position, CacheItem.Status status) {
        if (cache != null) cache.setStatusAt(fileUri, position, status);
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fileUri, status);
    }

    @Override
    public final void setLocalPath(String fileUri, String localPath) {
        if (cache != null) cache.setLocalPath(fileUri, localPath);
    }

    @Override
    public final void setDownloaded(String fileUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fileUri, downloaded);
    }

    /**
     * Returns true when the file is already cached or a download service was started. It returns
     * false for a null cache, a missing URI or no network. Example: with overwrite false and an
     * item whose file still exists, the status becomes READY, ALREADY_IN_CACHE is broadcast and no
     * network is needed.
     */
    public final boolean startDownload(final String fileUri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) return false;
        if (!overwrite && cache.isDownloaded(fileUri)) {
            String localFilename = cache.getLocalPath(fileUri);
            // An item marked downloaded whose file is gone from disk does not take this shortcut.
            // It falls through and is downloaded again.
            if (new File(localFilename).exists()) {
                cache.setStatus(fileUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fileUri);
                intent.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", localFilename);
                intent.putExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network is checked only after the cache hit, so cached files are still served
        // offline.
        if (!NetworkUtil.isAvailable()) return false;
        // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves the item
        // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fileUri, CacheItem.Status.QUEUED);
        // Make a directory for the sound file cache if it doesn't yet exist.
        new File(cache.getCacheDirectory()).mkdirs();
        // A new local path is created and stored in the map first, because the TO_PATH extra below
        // reads it back from the map.
        String localPath = cache.createLocalPath(fileUri);
        cache.setLocalPath(fileUri, localPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fileUri);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", cache.getLocalPath(fileUri));
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the cached-file shortcut above is skipped.
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.velsatix.shattawalesongs2018.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        return true;
    }

    /**
     * A generic error with an empty FILE extra and no message. The receivers send it when a save,
     * load or download fails without a message of its own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, so a receiver can rebuild it with valueOf.
     */
    final void broadcastStatus(String theFileUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.STATUS", status.name());
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILE", theFileUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fileUri) {
        return (cache != null ? cache.hasItem(fileUri) : false);
    }

    @Override
    public final boolean isDownloaded(String fileUri) {
        return (cache != null ? cache.isDownloaded(fileUri) : false);
    }

    @Override
    public final CacheItem.Status getStatus(String fileUri) {
        return (cache != null ? cache.getStatus(fileUri) : CacheItem.Status.NONE);
    }

    @Override
    public final String getLocalPath(String fileUri) {
        return (cache != null ? cache.getLocalPath(fileUri) : "");
    }

    @Override
    public final String getFileName(String fileUri) {
        return (cache != null ? cache.getFileName(fileUri) : "");
    }

    @Override
    public final String createLocalPath(String fileUri) {
        return (cache != null ? cache.createLocalPath(fileUri) : "");
    }

    /**
     * Passes the whole map to AudioCacheSaver as a Parcelable extra, which requires cache to be an
     * AudioCacheMap. A second name replaces savingFileName, so a later reply for the earlier name
     * is then ignored.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null ||
            filename.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", filename);
        // The flag and the name are set before the service starts, so the saver's reply can be
        // matched to this request.
        isSaving = true;
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Sends only the file name. The map itself comes back inside AudioCacheLoader's LOADED
     * broadcast.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", filename);
        isLoading = true;
        loadingFileName = filename;
        startService(intent);
        // Clearing the pending name here stops the saver receiver from starting the same load a
        // second time.
        if (filename.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Delete the cached file in background and mark the item as no longer downloaded.
     * @param fileUri the URI of the cached item
     * @return false if the item can't be deleted, true otherwise.
     */
    public final boolean deleteItem(final String fileUri) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) return false;
        // Only items marked downloaded can be deleted; any other item returns false.
        if (!cache.isDownloaded(fileUri)) {
            return false;
        }
        final String localPath = cache.getLocalPath(fileUri);
        // An empty local path counts as success and leaves the map unchanged.
        if (localPath == null || localPath.length() <= 0) return true;
        // If the file is already gone, the item is updated at once without running a delete task
        // or broadcasting DELETED.
        if (!new File(localPath).exists()) {
            cache.setDownloaded(fileUri, false);
            cache.setStatus(fileUri, CacheItem.Status.READY);
            return true;
        }
        // The file is deleted in a DeleteTask, so the true returned below only means the delete
        // was started. The result arrives as a DELETED or ERROR broadcast.
        new DeleteTask(new DeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cache.setDownloaded(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.Status.READY);
                    broadcastDeleted(fileUri, localPath);
                } else {
                    // The error text comes from a string resource with the local path filled in.
                    broadcastDeleteError(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
                }
            }
        }).execute(localPath);
        return true;
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the download broadcasts, so a listener can read
     * both the same way.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but it carries a message and the item URI; listeners
     * tell the two apart by these extras.
     */
    void broadcastDeleteError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Carries the cache file name, not an item URI. Only the saver and loader receivers send it.
     */
    final void broadcastCancelled(String theFileName) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", theFileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a LocalBinder holding this service, so they can call its public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already supplies a map; this covers a null cache or the shared
        // EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // NetworkUtil gets its context here, before startDownload calls isAvailable.
        NetworkUtil.setContext(this);
        // The listener broadcasts each status change and then forwards it to the outside listener.
        // A loaded map gets the same listener at its own load, since the new object has none.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.Status status) {
                broadcastStatus(fileUri, status);
                if (listener != null) listener.onStatusChanged(fileUri, status);
            }
        });
        // Register to listen to downloads
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 and later the receivers are registered with RECEIVER_NOT_EXPORTED, which keeps
     * other apps' broadcasts out; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers and the save and load state are cleared first. Then the current map is saved
        // to the file it was loaded from. Finally cache is set to null, so later calls get the
        // null defaults.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        saveCache(cacheFileName);
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. A SAVE_CACHE or LOAD_CACHE request without a FILENAME uses the
        // default cache file name.
        String action = intent.getAction();
        if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.START")) {
        // Nothing to do
        } else if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.velsatix.shattawalesongs2018_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.velsatix.shattawalesongs2018_cache.dat";
            // While a save is running, the load is held in pendingFileName and started by the
            // saver receiver when the save ends, so a load of the same file comes after the write.
            if (isSaving) pendingFileName = filename;
            else loadCache(filename);
        } else if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.DOWNLOAD")) {
            // When the OVERWRITE or AUTOPLAY extras are missing, they are read as false.
            startDownload(intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI"),
                    intent.getBooleanExtra("com.velsatix.shattawalesongs2018.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.velsatix.shattawalesongs2018.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Each of the three outcomes acts only when FILENAME matches savingFileName. Each clears the
     * save state and then starts any pending load. Example: while a save of A is running,
     * LOAD_CACHE B sets the pending name to B, and when SAVED A arrives, SAVED is broadcast and
     * loadCache(B) runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // Broadcast that we've just saved our cache.
                    Intent i = new Intent();
                    i.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", name);
                    sendBroadcast(i);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.velsatix.shattawalesongs2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies, and only those whose FILENAME matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    // Recording the name means onDestroy later saves back to the file this map
                    // came from.
                    cacheFileName = name;
                    // The loaded map replaces the old one as a whole, not merged into it.
                    cache = intent.<AudioCacheMap>getParcelableExtra("com.velsatix.shattawalesongs2018.extra.AUDIO_CACHE");
                    if (name.equals(pendingFileName)) pendingFileName = "";
                    // The new map object has no listener yet, so the one from onCreate is
                    // installed again to keep status broadcasts flowing.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String fileUri, CacheItem.Status status) {
                            broadcastStatus(fileUri, status);
                            if (listener != null) listener.onStatusChanged(fileUri, status);
                        }
                    });
                    Intent i = new Intent();
                    i.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velsatix.shattawalesongs2018.extra.FILENAME", name);
                    sendBroadcast(i);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.velsatix.shattawalesongs2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies for URIs that are not in the current map are ignored, for example after a load has
     * replaced it. DOWNLOADING and DOWNLOADED are broadcast again under this cache's own actions;
     * CANCELLED only changes the status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is a plain if, not part of the else-if chain below, but the actions differ, so
            // at most one branch runs for any intent.
            if ("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || !cache.hasItem(fileUri)) return;
                String toPath = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH");
                cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                Intent i = new Intent();
                i.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fileUri);
                i.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", toPath);
                sendBroadcast(i);
            }
            if ("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || !cache.hasItem(fileUri)) return;
                String toPath = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH");
                // The downloaded flag is set before the status, so a listener that reacts to
                // DOWNLOADED already sees isDownloaded true.
                cache.setDownloaded(fileUri, true);
                cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                // AUTOPLAY is passed on from the original request, so whoever receives the
                // broadcast can decide whether to start playback.
                boolean autoPlay = intent.getBooleanExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", false);
                Intent i = new Intent();
                i.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fileUri);
                i.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", toPath);
                i.putExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);
            } else if ("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || !cache.hasItem(fileUri)) return;
                cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
            } else if ("com.velsatix.shattawalesongs2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || !cache.hasItem(fileUri)) return;
                cache.setStatus(fileUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on with the item URI. Without one, the
                // generic error with an empty FILE is sent instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.velsatix.shattawalesongs2018.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velsatix.shattawalesongs2018.extra.ERROR_MESSAGE", errorMessage);
                    i.putExtra("com.velsatix.shattawalesongs2018.extra.FILE", fileUri);
                    sendBroadcast(i);
                } else {
                    broadcastError();
                }
            }
        }
    }
}
