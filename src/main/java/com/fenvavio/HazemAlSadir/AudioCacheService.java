package com.fenvavio.HazemAlSadir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service responsible for managing the application audio cache.
 * Coordinates file downloads and cache persistence.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Returns the maximum number of cache entries.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    // Time of the last cache change
    private long lastChangeTime;

    // Marks the last successful cache save timestamp
    private long lastSaveTime;

    // Tracks the number of concurrent download tasks for foreground lifecycle management
    private int activeDownloads;

    // Caches notification builder instance to avoid recreation
    private NotificationCompat.Builder notificationBuilder;

    // Provides system notification services for the service
    private NotificationManager notificationManager;

    // Listens for download completion and progress events
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from FileDownloader. Each branch first drops keys that belong neither
         * to the current cache file nor to the active map; only DOWNLOADED also forwards
         * other-cache results to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Calculates whether the message is the current cache file
            final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast belongs to the active cache only when the cache file name sent with the
            // download still equals currentFile. download() puts currentFile into the intent when
            // the download starts. A null name never matches, so downloads begun before a cache
            // switch fall through to the other-cache handling below.
            final boolean isCurrentCache = fileName != null && fileName.equals(currentFile);

            //downloading started
            if ("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String wikiURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (wikiURL != null && wikiURL.length() > 0) {
                    // Stops processing unknown items from different caches
                    if (isCurrentCache || cache.contains(wikiURL)) {
                        String mp3FilePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Updates the item status in the cache map
                        cache.setStatus(wikiURL, CacheItem.Status.DOWNLOADING);
                        // The key joins pendingSet here without changing activeDownloads; only
                        // download() counts a download, through startDownloadForeground.
                        addPending(wikiURL);

                        // Reports status change to the UI
                        Intent myIntent = new Intent();
                        myIntent.setAction(ACTION_DOWNLOADING);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        myIntent.putExtra(EXTRA_FROM_URI, wikiURL);
                        myIntent.putExtra(EXTRA_TO_PATH, mp3FilePath);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                }
            }

            // Downloading completed successfully.
            if ("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String wikiURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (wikiURL != null && wikiURL.length() > 0) {
                    // Stops processing unknown items from different caches
                    if (isCurrentCache || cache.contains(wikiURL)) {
                        String mp3FilePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Updates the item flag indicating the file exists
                        cache.setFlag(wikiURL, true);

                        // Set the item status to downloaded
                        cache.setStatus(wikiURL, CacheItem.Status.DOWNLOADED);

                        // Autoplays if requested by the download intent
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws here, and
                                    // autoplay is then skipped without notice.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Taken before the key is removed from pendingSet just below, because
                        // isPending reads that set. Computed after the removal it would be false
                        // for a key that was pending, and activeDownloads would not drop for this
                        // download.
                        boolean wasFileDownloadForegroundRunning =
                                isCurrentCache || isPending(wikiURL);
                        if (pendingSet != null) {
                            pendingSet.remove(wikiURL);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        // Reports the download completion to listeners
                        broadcastDownloaded(wikiURL, mp3FilePath);

                        // Leaves the foreground state if no more active downloads
                        if (wasFileDownloadForegroundRunning) {
                            // The service leaves the foreground only when the last counted
                            // download ends. At zero the cache is saved if it changed, and
                            // stopForeground(true) also removes the notification. The clamp keeps
                            // the count at zero or above when a key entered pendingSet through a
                            // DOWNLOADING broadcast without being counted.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // this shouldn't happen
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs independently of the block above. A key from another cache file
                    // that is also present in the active map is updated there and still handed to
                    // AudioCacheUpdater here.
                    if (!isCurrentCache) {
                        String mp3FilePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Delegate the cache update to the AudioCacheUpdater service if the
                        // downloaded file is not for the current cache.
                        if (fileName != null && !fileName.isEmpty()
                                && wikiURL != null && !wikiURL.isEmpty()
                                && mp3FilePath != null && !mp3FilePath.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.fenvavio.HazemAlSadir.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, including the autoplay
                                // flag and its PendingIntent, are copied first. The three explicit
                                // puts come after, so they override any extras of the same name
                                // copied here.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            serviceIntent.putExtra(EXTRA_KEY, wikiURL);
                            serviceIntent.putExtra(EXTRA_PATH, mp3FilePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
                return;
            }

            // Downloading progress updated
            else if ("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String wikiURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (wikiURL != null && wikiURL.length() > 0) {
                    // Stops processing unknown items from different caches
                    if (isCurrentCache || cache.contains(wikiURL)) {

                        // Missing extras default to 0, and setProgress(0, 0, false) shows no
                        // progress bar at all.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String destFile = intent.getStringExtra(EXTRA_TO_PATH);
                        if (destFile == null) {
                            destFile = "";
                        } else {
                            // Only the last path segment is shown, for example
                            // "/data/audio/a1.mp3" becomes "a1.mp3". A backslash is looked for
                            // only when there is no '/', and a name with neither separator is
                            // shown whole.
                            String filename = destFile;
                            int pos = destFile.lastIndexOf('/');
                            if (pos < 0) {
                                pos = destFile.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                destFile = filename.substring(pos + 1);
                            }
                        }

                        // Updates the notification to show current download progress
                        final Notification notification = getNotificationBuilder()
                                .setContentText(destFile)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so each update replaces the
                        // foreground notification rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Downloading cancelled.
            else if ("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String wikiURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (wikiURL != null && wikiURL.length() > 0) {
                    // Stops processing unknown items from different caches; a pending download
                    // that began under another cache file is still released below
                    if (isCurrentCache || cache.contains(wikiURL) || isPending(wikiURL)) {
                        // Mark the cache item cancelled
                        if (isCurrentCache || cache.contains(wikiURL)) {
                            cache.setStatus(wikiURL, CacheItem.Status.CANCELLED);
                        }
                        if (isCurrentCache || isPending(wikiURL)) {
                            if (pendingSet != null) {
                                pendingSet.remove(wikiURL);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }

                            // Leaves the foreground state if no more active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // this shouldn't happen
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Downloading failed. Advise the application and mark the item.
            else if ("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.ERROR".equals(action)) {
                String wikiURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (wikiURL != null && wikiURL.length() > 0) {
                    // Stops processing unknown items from different caches; a pending download
                    // that began under another cache file is still reported and released below
                    if (isCurrentCache || cache.contains(wikiURL) || isPending(wikiURL)) {
                        // Mark the cache item as failed
                        if (isCurrentCache || cache.contains(wikiURL)) {
                            cache.setStatus(wikiURL, CacheItem.Status.ERROR);
                        }
                        // With a non-empty message, the message itself travels in EXTRA_FILE.
                        // Without one, broadcastError sends an empty EXTRA_FILE instead.
                        String message = intent.getStringExtra(
                                EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent myIntent = new Intent();
                            myIntent.setAction(ACTION_ERROR);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra(EXTRA_FILE, message);
                            broadcastManager.sendBroadcast(myIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(wikiURL)) {
                            if (pendingSet != null) {
                                pendingSet.remove(wikiURL);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }

                            // Leaves the foreground state if no more active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // this shouldn't happen
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads that FileDownloaderReceiver delegated
     * because they belonged to another cache file. Only keys still in pendingSet change the
     * foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplays if requested by the download intent
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    boolean wasFileDownloadForegroundRunning = isPending(key);
                    if (wasFileDownloadForegroundRunning) {
                        // isPending returned true, so pendingSet is non-null here.
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }

                        // Reports the download completion to listeners
                        broadcastDownloaded(key, path);

                        // Leaves the foreground state if no more active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // this shouldn't happen
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Reports the download completion to listeners
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            } else if ("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // this shouldn't happen
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            } else if ("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // this shouldn't happen
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    // Receives the load task completion events from the AudioCacheLoader service.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Process the 'delete' action
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        AudioCacheMap map = null;
                        // The current file is never merged into itself. Nothing happens unless a
                        // map is registered in the static cacheMap under fileName.
                        if (!fileName.equals(currentFile)) {
                            map = AudioCacheService.getCacheMap(fileName);
                        }
                        if (map != null) {
                            // Re-link the map with listeners
                            map.deleteListener = deleteListener;
                            map.itemStatusListener = itemStatusListener;

                            // Merge with the current cache
                            if (map != cache && cache != null) {
                                map.merge(cache);
                            }
                            cache = map;
                            // The merged map is registered under currentFile. The source name is
                            // removed from the registry further down, so afterwards only
                            // currentFile refers to this map.
                            putCacheMap(currentFile, cache);

                            // Delete the cache file
                            File file = getFileStreamPath(fileName);
                            String pathname = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of the deletion is ignored
                                FileDeleter fileDeleter =
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });
                                // The deletion runs through FileDeleter with an empty callback, so
                                // its outcome is never checked.
                                fileDeleter.execute(pathname);
                            }

                            // This is stored in SharedPreferences as "notfound_" + fileName.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && cacheMap != null) {
                                cacheMap.remove(fileName);
                            }
                            // This marks the merged map as changed, so the next saveIfChanged or
                            // ONLY_IF_CHANGED save writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // The loaded file is the current cache
                    if (fileName.equals(currentFile)) {
                        // The result is accepted only while the loaded file is still the current
                        // one; results for a file the service has since switched away from are
                        // dropped. Passing true lets switchCache merge the previously active map
                        // into the registered one.
                        switchCache(fileName, true);

                        // Clears the pending request for this file
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFile is cleared only after switchCache has run. If switchCache
                        // finds no registered map and calls loadFile for this same name, that call
                        // returns early instead of starting a second load.
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
                return;
            }

            // cancelled.
            if ("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                        loadingFile = "";
                    }
                }
                return;
            }

            // file not found.
            if ("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Process the 'delete' action
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            // error.
            if ("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Ignore 'delete' mode
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    // Receives the save task completion events from the AudioCacheSaver service.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // saved.
            if ("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Completions are matched against savingFile, and a broadcast for any other file
                // is ignored. startSaver replaces savingFile when asked to save a different file,
                // so only the most recent save is tracked.
                if (fileName != null && fileName.equals(savingFile)) {
                    // The save is stamped when it completes, not when it starts; hasUnsavedChanges
                    // compares this stamp with lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    // Relay this notification to the listeners
                    Intent myIntent = new Intent();
                    myIntent.setAction(ACTION_SAVED);
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(myIntent);

                    savingFile = "";

                    // Start loading another cache if it is pending.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // cancelled.
            if ("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Relay this notification to the listeners
                    broadcastCancelled(fileName);

                    savingFile = "";

                    // Start loading another cache if it is pending.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // error.
            if ("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Relay this notification to the listeners
                    broadcastError();

                    savingFile = "";

                    // Start loading another cache if it is pending.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Action and extra constants
    private static final String BROADCAST_PACKAGE =
            "com.fenvavio.HazemAlSadir.AudioCache";
    private static final String EXTRA_PACKAGE =
            "com.fenvavio.HazemAlSadir.extra";
    /**
     * Listeners filter on these exact strings, and all results share the CATEGORY_DEFAULT
     * category. Renaming one of them breaks every receiver that uses it.
     */
    public static final String ACTION_DOWNLOADING = BROADCAST_PACKAGE + ".broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = BROADCAST_PACKAGE + ".broadcast.DOWNLOADED";
    public static final String EXTRA_FROM_URI = EXTRA_PACKAGE + ".FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PACKAGE + ".TO_PATH";

    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".FILENAME";
    public static final String ACTION_SAVED = BROADCAST_PACKAGE + ".broadcast.SAVED";
    public static final String ACTION_LOADED = BROADCAST_PACKAGE + ".broadcast.LOADED";
    public static final String ACTION_CANCELLED = BROADCAST_PACKAGE + ".broadcast.CANCELLED";
    public static final String ACTION_ERROR = BROADCAST_PACKAGE + ".broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = BROADCAST_PACKAGE + ".broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE + ".STATUS";
    private static final String ACTION_ALREADY_IN_CACHE = BROADCAST_PACKAGE + ".broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = BROADCAST_PACKAGE + ".broadcast.DELETED";

    private static final String ACTION_START = BROADCAST_PACKAGE + ".action.START";
    private static final String ACTION_SAVE_CACHE = BROADCAST_PACKAGE + ".action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = BROADCAST_PACKAGE + ".action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = BROADCAST_PACKAGE + ".action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = BROADCAST_PACKAGE + ".action.DOWNLOAD";
    private static final String ACTION_DELETE = BROADCAST_PACKAGE + ".action.DELETE";

    private static final String EXTRA_FILE = EXTRA_PACKAGE + ".FILE";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PACKAGE + ".ERROR_MESSAGE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PACKAGE + ".AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = EXTRA_PACKAGE + ".KEY";
    static final String EXTRA_PATH = EXTRA_PACKAGE + ".PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PACKAGE + ".ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA_PACKAGE + ".AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PACKAGE + ".AUTOPLAY_INTENT";
    static final String EXTRA_TIMESTAMP = EXTRA_PACKAGE + ".TIMESTAMP";
    static final String EXTRA_OVERWRITE = EXTRA_PACKAGE + ".OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PACKAGE + ".UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PACKAGE + ".ONLY_IF_CHANGED";
    static final String EXTRA_MERGE_AND_DELETE = EXTRA_PACKAGE + ".MERGE_AND_DELETE";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PACKAGE + ".PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PACKAGE + ".TOTAL_BYTES";

    /**
     * LocalBroadcastManager delivers only within this process.
     */
    LocalBroadcastManager broadcastManager;

    // Receives download events from the FileDownloader service.
    private FileDownloaderReceiver downloaderReceiver;

    // Receives save completion events from the AudioCacheSaver service.
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // Receives load completion events from the AudioCacheLoader service.
    private AudioCacheLoaderReceiver loaderReceiver;

    // Stores the filename of the cache that is being saved
    private String savingFile;

    // Stores the filename of the cache that is being loaded
    private String loadingFile;

    // Stores the filename of a cache waiting to be loaded
    private String pendingFile = "";

    // stores the cache filename
    String currentFile = "";

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // stores the cache map
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Holds the keys of downloads tracked for the foreground session. It is created lazily and set
     * back to null when its last key is removed.
     */
    private Set<String> pendingSet;

    private ItemStatusListener statusListener;

    /**
     * Registers the listener that a bound caller is told of each item status change.
     */
    public final void setStatusListener(ItemStatusListener listener) {
        statusListener = listener;
    }

    private ItemStatusListener itemStatusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();

            // Reports status change to the UI
            Intent myIntent = new Intent();
            myIntent.setAction(ACTION_STATUS_CHANGE);
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);

            myIntent.putExtra(EXTRA_STATUS, newStatus.name());
            myIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(myIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    // Caches the precreated cache maps according to the filenames
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            map = cacheMap.get(fileName);
        }
        return map;
    }

    /**
     * The registry is static, so it is shared by every instance of the service and lives as long
     * as the process. A null map removes the entry, and a null or empty name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMap.put(fileName, map);
            } else {
                cacheMap.remove(fileName);
            }
        }
    }

    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * The write uses apply(), so it is asynchronous. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void addPending(String key) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creates the notification channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the channel for all the notifications of the service with a given name
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Creates a new cache map if none is set
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // The field initializer cannot pass this listener because it is declared later, so it is
        // attached here for both a reused map and a freshly created one.
        cache.itemStatusListener = itemStatusListener;

        // Register the broadcast receiver to receive status updates from the downloader service
        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        // Register the broadcast receiver to receive status updates from the saver service
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
            // The service starts with no save in flight.
            savingFile = "";
        }

        // Register the broadcast receiver to receive status updates from the loader service
        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
            loadingFile = "";
        }

        // Register the broadcast receiver to receive save events from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the receivers are unregistered, so the service never sees the saver's
        // completion broadcast for this save.
        saveIfChanged();

        // The map may stay referenced from the static cacheMap, where startSaver puts it. Its
        // listeners are detached so it stops calling back into this destroyed service.
        if (cache != null) {
            cache.itemStatusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true means onRebind will be called when a UI is bound to the service again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Nothing to do for the start action
        if (action.equals(ACTION_START)) {
        }

        // Request to save the current cache to a file
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFile. If both are empty, startSaver ignores the
            // request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            boolean checkChanges = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save always starts. It is still skipped when the
            // same file is already being saved.
            if (!checkChanges || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }

        // Request to load the cache from a file
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        }

        // Setting item data is not handled here
        else if (action.equals(ACTION_SET_ITEM)) {
        }

        // download a file and put it in the cache.
        else if (action.equals(ACTION_DOWNLOAD)) {

            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromURI, overwrite, autoplay, pendingIntent);
        }

        // Request to delete a file
        else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromURI);
        }

        // START_NOT_STICKY: after the process is killed the service is not recreated with a null
        // intent, and work resumes only through new commands.
        return START_NOT_STICKY;
    }

    /**
     * Starts downloading a file into the cache.
     */
    public final boolean downloadFile(String key) {
        // The download starts without overwrite, without autoplay and without a PendingIntent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the item is flagged as cached, before the asynchronous deletion finishes
     * and whatever its outcome. Returns false for a null cache, an empty key, no network, or an
     * unflagged item. The callback reports the result through broadcastDeleted or
     * broadcastErrorMessage.
     */
    public final boolean deleteCachedFile(final String wikiURL) {
        boolean skipped = true;
        if (cache != null && wikiURL != null && wikiURL.length() > 0) {
            // skip if offline
            if (NetworkUtils.isConnected()) {
                // do the actual deleting if the file exists
                File file = null;
                if (cache.exists(wikiURL)) {
                    final String pathname = cache.getFilePath(wikiURL);
                    skipped = false;
                    if (pathname != null && pathname.length() > 0) {
                        file = new File(pathname);
                        if (file.exists()) {
                            FileDeleter fileDeleter =
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                cache.setFlag(wikiURL, false);
                                                cache.setStatus(wikiURL, CacheItem.Status.READY);
                                                broadcastDeleted(wikiURL, pathname);
                                            } else {
                                                broadcastErrorMessage(wikiURL, getString(R.string.unable_to_delete_file, pathname));
                                            }
                                        }
                                    });
                            fileDeleter.execute(pathname);
                        } else {
                            // A file that is already gone is treated as deleted: the flag and
                            // status are reset, but no DELETED broadcast is sent.
                            cache.setFlag(wikiURL, false);
                            cache.setStatus(wikiURL, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return !skipped;
    }

    /**
     * After onDestroy the cache is null, and these accessors return empty defaults instead of
     * touching it.
     */
    public final CacheItem getItem(String id) {
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    public final boolean containsItem(String id) {
        return cache != null && cache.contains(id);
    }

    /**
     * Returns a value that indicates whether the file is already in cache.
     * The flag only indicates that the item was cached at certain point in the past, and
     * does not guarantee that the file still exists.
     */
    public final boolean isCached(String id) {
        return cache != null && cache.exists(id);
    }

    public final String getFilePath(String id) {
        return cache != null ? cache.getFilePath(id) : "";
    }

    public final String getAlternatePath(String id) {
        return cache != null ? cache.getAlternatePath(id) : "";
    }

    /**
     * Sets item's cached flag.
     */
    public final void setItemFlag(String id, boolean flag) {
        if (cache != null) {
            cache.setFlag(id, flag);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets item's status.
     */
    public final void setStatus(String id, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(id, status);
        }
    }

    /**
     * Sets item's progress and status.
     */
    public final void setProgressStatus(String id, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(id, progress, status);
        }
    }

    /**
     * Sets item's progress.
     */
    public final void setProgress(String id, int progress) {
        if (cache != null) {
            cache.setProgress(id, progress);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns audio cache directory
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Starts loading the cache file asynchronously.
     */
    final void loadFile(String fileName) {
        // A null or empty name is ignored, and a repeated request for the file already loading is
        // dropped. loadingFile is set before the loader starts, so the LOADED handler can match
        // the result.
        if (fileName != null && fileName.length() > 0) {
            // Skip already loading file
            if (fileName.equals(loadingFile)) {
                return;
            }
            // Wait for the running save; the saver's receiver starts the pending file. A file
            // that was waiting is dropped, with its placeholder map, so a later switch reads it.
            if (savingFile != null && savingFile.length() > 0) {
                if (pendingFile.length() > 0 && !pendingFile.equals(fileName)) {
                    putCacheMap(pendingFile, null);
                }
                pendingFile = fileName;
                return;
            }

            // Start loading
            Intent myIntent = new Intent(this, AudioCacheLoader.class);
            myIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(myIntent);

            // Remove the item from the pending state as it is being loaded now
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Starts saving the cache file asynchronously.
     * A notification will be sent via an intent when the action is completed.
     */
    final void saveCache(String fileName) {

        startSaver(fileName, cache);
    }

    /**
     * Returns true if the cache has unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Both values are in milliseconds. For example, a change at 5000 with the last save at
        // 4000 gives true; equal stamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the cache if it has unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Starts the saver service.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Start saving if
        // - the cache filename is not empty, and
        // - the cache map is not null, and
        // - the same cache is not being already saved
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFile)) {
                Intent myIntent = new Intent(this, AudioCacheSaver.class);
                // The map is published in the static registry before the saver starts, and only
                // the file name travels in the intent.
                AudioCacheService.putCacheMap(fileName, cacheMap);
                myIntent.putExtra(EXTRA_FILENAME,
                        fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, myIntent);
            }
        }
    }

    /**
     * Starts downloading a file and putting it in the cache. The heavy lifting is done by
     * {@link FileDownloader}.
     */
    public final boolean download(String wikiURL, boolean overwrite, boolean autoplay,
                            PendingIntent pendingIntent) {

        // Skip if the item is already in the foreground session.
        if (isPending(wikiURL)) {
            return true;
        }

        boolean skipped = false;
        // skip if the arguments are invalid or the cache is inactive
        if (cache != null && wikiURL != null && wikiURL.length() > 0) {
            // do not re-download if the overwrite flag is false and the file is already in cache
            String mp3FilePath = "";
            // The shortcut applies only when the item is flagged and its file still exists on
            // disk. A flagged item whose file is gone is downloaded again.
            if (!overwrite && cache.exists(wikiURL)) {
                mp3FilePath = cache.getFilePath(wikiURL);
                File file = new File(mp3FilePath);
                if (file.exists()) {
                    skipped = true;

                    // Set the status Ready
                    cache.setStatus(wikiURL, CacheItem.Status.READY);

                    broadcastAlreadyInCache(wikiURL, mp3FilePath);
                    return skipped;
                }
            }

            // skip if offline
            if (NetworkUtils.isConnected()) {
                // start the foreground session
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each queued download adds one to activeDownloads and re-posts the foreground
                // notification. The count drops again in the receivers when a pending key
                // finishes, is cancelled or fails.
                startDownloadForeground(notification);

                // Set the status Queued
                cache.setStatus(wikiURL, CacheItem.Status.QUEUED);

                // Make sure the target folder exists
                File path = new File(cache.getDirectory());
                path.mkdirs();

                // Generate a file path for the file
                mp3FilePath = cache.generatePath(wikiURL);
                cache.setFilePath(wikiURL, mp3FilePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, wikiURL);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(wikiURL));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver uses this to tell whether a result belongs to the cache
                // that was active when the download started.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The downloader replaces an existing file only when asked to overwrite.
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, arrayList);
                startService(intent);
                skipped = true;

                // Add the item key to the pending set
                addPending(wikiURL);
            }
        }
        return skipped;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is reused for every notification. Its channel id must match the one
        // created in onCreate. A progress bar set by an earlier update stays on the builder until
        // the next setProgress call.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String key) {
        return pendingSet != null && key != null && pendingSet.contains(key);
    }

    /**
     * With no registered map, an empty map becomes active immediately, and the file is loaded
     * asynchronously. Otherwise the registered map is re-linked to this service's listeners and,
     * if asked, merged with the previous one. currentFile changes last.
     */
    final void switchCache(String fileName, boolean mergeOldCacheWithNew) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
            cache.itemStatusListener = itemStatusListener;
            putCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            // Re-link the map with listeners
            map.deleteListener = deleteListener;
            map.itemStatusListener = itemStatusListener;

            // Merge with the current map
            if (mergeOldCacheWithNew && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    final void broadcastDownloaded(String key, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_DOWNLOADED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FROM_URI, key);
        myIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(myIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_ALREADY_IN_CACHE);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FROM_URI, key);
        myIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(myIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_DELETED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FROM_URI, key);
        myIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(myIntent);
    }

    final void broadcastError() {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_ERROR);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty EXTRA_FILE.
        myIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(myIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_ERROR);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the message travels in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE.
        myIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        myIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(myIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_LOADED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(myIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent myIntent = new Intent();
        myIntent.setAction(ACTION_CANCELLED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(myIntent);
    }
}
