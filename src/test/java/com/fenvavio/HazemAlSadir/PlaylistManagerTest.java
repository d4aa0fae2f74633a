/*
 * Runs PlaylistManager as an IntentService on save, load, expand and cancel intents, and sums up
 * each job as the names of the local broadcasts it sent followed by the status that readStatus
 * reports afterwards, such as "PLAYLIST_SAVED SAVED". The current playlist and AudioService's
 * playlist are static, so setUp clears both and builds a fresh two-track playlist. Probe, a
 * subclass, reaches into a running job wherever it opens a file or reads a string array, to record
 * the status helpers mid-job and to send CANCEL to the running instance.
 */
package com.fenvavio.HazemAlSadir;

import static com.fenvavio.HazemAlSadir.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvavio.HazemAlSadir")
public class PlaylistManagerTest {
    private static final String ACTION = "com.example.audio.Audioplayer_1599629697_13d5d3154d.PlaylistManager.";
    private static final String EXTRA = "com.example.audio.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and cleared at the start of each run.
     */
    private final List<Intent> received = new ArrayList<>();
    private Playlist playlist;

    /** Where the manager opens a file or an array: notes the status helpers, sends CANCEL if asked. */
    public static class Probe extends PlaylistManager {
        /**
         * Static because run builds the Probe instance itself; a test sets the flag before the
         * job, and reached clears it before sending, so each setting cancels once even though a
         * job may reach several hooks.
         */
        static boolean cancel;
        /**
         * Keeps insertion order with no repeats, so several hooks reached under one status add a
         * single entry.
         */
        static final Set<String> seen = new LinkedHashSet<>();

        private void reached() {
            seen.add(readStatus(this) + " " + isLoadingOrExpanding(this) + " " + isExpanding(this) + " " + isSavingOrExpanding(this));
            if (cancel) {
                cancel = false;
                // Delivers CANCEL through onStartCommand on the instance whose job is running, as
                // a second start would.
                onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 2);
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            reached();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            reached();
            return super.openFileOutput(name, mode);
        }

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // A Resources built on the same assets, metrics and configuration, so only
            // getStringArray gains the hook and still answers from the original.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    reached();
                    return resources.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        // Clears both static playlists so no earlier test's playlist is current.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // Listing the default category lets broadcasts that carry it match, as well as those that
        // carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // A non-default track index, shuffle, repeat mode and position make a round trip or an
        // expand show whether these fields are kept.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Mix");
        expander.currentTrack = 1;
        expander.shuffle = true;
        expander.repeatMode = 2;
        expander.position = 1234;
        playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"music", "speech"}).build();
    }

    /** The names of the broadcasts, then the status written. */
    private String run(IntentServiceController<?> service) {
        received.clear();
        // The job runs on this thread; the broadcasts are delivered through the main looper, so it
        // is idled before they are read.
        service.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : received) {
            // ACTION plus "broadcast.", 10 characters, is cut off, so the saved broadcast reads as
            // "PLAYLIST_SAVED".
            result.append(broadcast.getAction().substring(ACTION.length() + 10)).append(' ');
        }
        return result + readStatus(app).name();
    }

    private String run(Class<? extends PlaylistManager> type, Intent intent) {
        return run(Robolectric.buildIntentService(type, intent).create());
    }

    private String run(Intent intent) {
        return run(PlaylistManager.class, intent);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(ACTION + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand() {
        return new Intent(ACTION + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static String describe(Playlist playlist) {
        String result = playlist.id + " " + playlist.name + " " + playlist.currentTrack + " " + playlist.shuffle
                + " " + playlist.repeatMode + " " + playlist.position;
        for (Playlist.Track track : playlist.tracks) {
            // Each track adds " |" and its four fields, joined by spaces.
            result += String.join(" ", " |", track.file, track.title, track.description, track.trackType);
        }
        return result;
    }

    /**
     * The playlist id carried by the first broadcast of the last run.
     */
    private String playlistId() {
        return received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID");
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() {
        setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED SAVED", run(intent("SAVE", "list.json")));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", run(createLoadIntent(app, "list.json")));
        assertEquals("id1", playlistId());
        assertEquals(describe(playlist), describe(getCurrentPlaylist()));
        // A successful load also hands the same playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void failedLoadsAndJobsWithoutPlaylistAreReported() throws Exception {
        setCurrentPlaylist(playlist);
        run(intent("SAVE", "list.json"));
        // Two seconds of looper time, beyond the 1000 ms maximum age given next, so that load
        // reports STALE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(createLoadIntent(app, "missing.json")));
        // An empty name gives an error broadcast, unlike a missing file, which is reported as not
        // loaded.
        assertEquals("ERROR ERROR_LOADING", run(createLoadIntent(app, "")));
        try (FileOutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(createLoadIntent(app, "corrupt.json")));
        // No failed load replaced the current playlist or passed one to AudioService.
        assertSame(playlist, getCurrentPlaylist());
        assertNull(AudioService.getPlaylist());
        setCurrentPlaylist(null);
        // Without a current playlist, saving and expanding have nothing to work on and report
        // errors.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "list.json")));
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
    }

    @Test
    public void expandReplacesTheTracksKeepsTheRestAndSavesOnRequest() {
        setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_EXPANDED EXPANDED", run(expand()));
        assertEquals("id1", playlistId());
        Playlist expanded = getCurrentPlaylist();
        // The tracks come from the four resource arrays, while id, name, track index, shuffle,
        // repeat mode and position are kept.
        assertEquals("id1 Mix 1 true 2 1234 | track1.mp3 Track 1 The first track audio"
                + " | track2.mp3 Track 2 The second track audio", describe(expanded));
        assertSame(expanded, AudioService.getPlaylist());
        Intent expandAndSave = expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.json");
        // With SAVE_AFTER_EXPANDING and a file name, the expand is followed by a save and ends
        // with status SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(expandAndSave));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", run(createLoadIntent(app, "big.json")));
        assertEquals(describe(expanded), describe(getCurrentPlaylist()));
    }

    @Test
    public void cancelReachingTheServiceStopsLoadingAndExpanding() {
        setCurrentPlaylist(playlist);
        run(intent("SAVE", "list.json"));
        Probe.cancel = true;
        // The cancel arrives at the load's first hook: the job ends with an error and AudioService
        // gets no playlist.
        assertEquals("ERROR CANCELLED_LOADING", run(Probe.class, createLoadIntent(app, "list.json")));
        assertNull(AudioService.getPlaylist());
        Probe.cancel = true;
        // Cancelled at its first resource read, the expand leaves the current playlist as it was.
        assertEquals("ERROR CANCELLED_EXPANDING", run(Probe.class, expand()));
        assertSame(playlist, getCurrentPlaylist());
        IntentServiceController<PlaylistManager> service =
                Robolectric.buildIntentService(PlaylistManager.class, expand()).create();
        // A CANCEL delivered before the job is handled still stops it.
        service.get().onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 2);
        assertEquals("ERROR CANCELLED_EXPANDING", run(service));
    }

    @Test
    public void statusHelpersFollowTheStatusLastWritten() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        Probe.seen.clear();
        setCurrentPlaylist(playlist);
        run(Probe.class, intent("SAVE", "list.json"));
        run(Probe.class, createLoadIntent(app, "list.json"));
        run(Probe.class, expand());
        // Saving counts only for isSavingOrExpanding, loading only for isLoadingOrExpanding, and
        // expanding for all three.
        assertEquals("[SAVING false false true, LOADING true false false, EXPANDING true true true]", Probe.seen.toString());
        // Once the jobs end, the last status written is none of the running ones, so all three
        // helpers are false.
        assertFalse(isLoadingOrExpanding(app) || isExpanding(app) || isSavingOrExpanding(app));
    }
}
