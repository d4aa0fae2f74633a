/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age. EXPAND builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander. SAVE writes the current playlist back
 * through a loader. Every step goes through setStatus, which keeps the status field and a
 * SharedPreferences entry in step, so the static helpers such as isExpanding can answer without a
 * service instance. CANCEL does its work in onStartCommand on the main thread by marking the
 * loader and expander, and the worker checks those marks after each long step.
 */
package com.fenvavio.HazemAlSadir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL one intent at a time on its worker
 * thread. Results go out as local broadcasts. Each status change is also written to
 * SharedPreferences so that other components can read it through readStatus. currentPlaylist is
 * static, so it outlives each service instance.
 */
public class PlaylistManager extends IntentService {
    /**
     * Only a successful LOAD, a successful EXPAND or setCurrentPlaylist replace this. EXPAND and
     * SAVE both read it, so with nothing stored they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * onHandleIntent and onStartCommand compare actions with equals, so an intent with any other
     * action does nothing.
     */
    private static final String ACTION_LOAD = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.action.CANCEL";
    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in request intents and in result
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.audio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.audio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.audio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Every result broadcast also carries CATEGORY_DEFAULT. An IntentFilter matches only when it
     * lists every category of the intent, so receivers must add that category as well as the
     * action.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.broadcast.ERROR";
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError copies this value's name into EXTRA_STATUS, so every error path sets the
     * status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for a LOAD and the one wrapping the playlist for a SAVE, so
     * CANCEL and onDestroy reach whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, and every result path sends through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("PlaylistManager");
    }

    /**
     * Builds a LOAD request for one file, and the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its default of 86400000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService delivers queued intents here one after another, so LOAD, EXPAND and SAVE never
     * overlap. A CANCEL handled in onStartCommand can still land in the middle of one. A null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfterExpanding;
            Resources resources;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // For a null filename the error broadcast carries no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading ends. onStartCommand can set
                    // these flags at any time from the main thread.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // No cancel was seen, so loadPlaylist has already left STALE, NOT_FOUND or
                        // ERROR_LOADING in status, and that value is sent along. currentPlaylist
                        // keeps its previous value.
                        broadcast = new Intent();
                        broadcast.setAction("com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // loadPlaylist has already set FRESH and told AudioService. This broadcast
                        // carries no status extra.
                        broadcast = new Intent();
                        broadcast.setAction("com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when a load succeeds.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the shared currentPlaylist, so a LOAD must have succeeded, or
                // setCurrentPlaylist been called, before this.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This early check reads only the service-level flag. The expander created
                    // below is checked only after addTracks returns.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        resources = getResources();
                        // When no Resources object is available, expandedPlaylist stays null, and
                        // the code below reports ERROR_EXPANDING.
                        if (resources != null) {
                            // The expanded playlist keeps the id, name, current track, shuffle,
                            // repeat mode and position of the current one.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            this.expander.currentTrack = playlist.currentTrack;
                            this.expander.shuffle = playlist.shuffle;
                            this.expander.repeatMode = playlist.repeatMode;
                            this.expander.position = playlist.position;
                            // All four array ids must be supplied. A missing extra defaults to
                            // 0, which getStringArray rejects with
                            // Resources.NotFoundException.
                            expandedPlaylist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancelled expander wins over a built result, so a cancel arriving during
                    // addTracks still reports CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // The status is written before AudioService and receivers hear of the
                            // result, so a receiver calling readStatus sees EXPANDED or a later
                            // save status.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, the one it will play.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcast = new Intent();
                            broadcast.setAction("com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                            // Saving runs in the same handler call, so the status moves from
                            // EXPANDED to SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                            return;
                        }
                        // This is reached when no expanded playlist was built and no cancel was
                        // seen. currentPlaylist keeps the unexpanded playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // The expander reported a cancel. Any playlist it built is dropped, and
                    // currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // There is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again. A null current playlist or a null or empty
                // filename turns the status into ERROR_SAVING at once.
                setStatus(PlaylistStatus.SAVING);
                // This saves the in-memory current playlist. The intent carries only the target
                // filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcasts can rely on
        // this being set.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The persisted value stays whatever was last set. Nothing here resets it to UNKNOWN.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVING stays the stored value only while savePlaylist runs. Every way out of it writes
        // SAVED or ERROR_SAVING.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The file name must match saveStatus.
     * valueOf accepts only enum names, which is all saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedInSharedPrefs = context.getSharedPreferences("com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager", Context.MODE_PRIVATE);
        if (savedInSharedPrefs == null || !savedInSharedPrefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(savedInSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns the preferences file name used by readStatus and saveStatus, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.";
    }

    /**
     * onDestroy runs after stopSelf from a CANCEL, and also after IntentService has worked through
     * its queue. Only work still pending or running is marked, so a finished loader or expander
     * keeps its final state.
     */
    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress. Pending or running loads
        // and expansions are stopped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        // The superclass quits the worker's looper. A handler call already in progress still runs
        // to its end and sees the marks set above.
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. This is how
     * CANCEL can act while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to end the service. The CANCEL intent is still passed on
            // below, and onHandleIntent ignores it.
            stopSelf();
        }
        // The superclass queues the intent for the worker thread and returns its redelivery mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads, no cancel is seen and, if maxAgeMillis is above
     * 0, the file is young enough. Every other path returns null with a status that says why. A
     * cancelled load is the exception: it leaves LOADING in place for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            // The new loader is stored in the field before load starts, so a CANCEL on the main
            // thread can reach it while the file is being read.
            this.loader = new Playlist.PlaylistLoader();
            // Age is measured from when loading starts. A timestamp later than t1 gives a negative
            // age, which counts as stale. For example, with a max age of 86400000 ms and a file
            // stamped 90000000 ms earlier, the result is STALE.
            long t1 = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                // A cancelled load is reported by onHandleIntent; a failed one ends here.
                if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            if (maxAgeMillis > 0) {
                long age = t1 - this.loader.timestamp;
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // AudioService is told of the fresh playlist here, before onHandleIntent stores it as
            // the current one.
            playlist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // This is reached only after an exception, so the return value is null.
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Every call ends with SAVED and a saved
     * broadcast, or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Empty and null filenames are rejected the same way. The error broadcast omits a null
        // filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved, so CANCEL can mark it, but
        // onDestroy leaves it alone during SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            // SAVED is written before the broadcast, so receivers that read the status see the
            // final value.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the status currently held. For example, after a failed save, EXTRA_STATUS is
     * ERROR_SAVING and EXTRA_FILENAME is the target file.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The in-memory status and the persisted status are always set together. commit() writes
     * synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * setStatus always passes the key STATUS, which is the one readStatus looks up. If no
     * preferences object or editor comes back, the write is skipped and only the field changes.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences savedInSharedPrefs = getSharedPreferences("com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager", Context.MODE_PRIVATE);
        if (savedInSharedPrefs != null) {
            SharedPreferences.Editor editor = savedInSharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE works on. It does not touch the stored
     * status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
