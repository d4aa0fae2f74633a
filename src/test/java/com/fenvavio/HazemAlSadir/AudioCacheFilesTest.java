/*
 * Drives AudioCacheService through ServiceHost to check named cache files: switching the current
 * cache, saving, reloading, downloading from a local HTTP server and merging an old file in. Every
 * local broadcast is recorded as its action suffix plus a file name or URI, so each test compares
 * the whole ordered sequence. Cache maps are registered statically per name, so setUp clears the
 * names used before each test.
 */
package com.fenvavio.HazemAlSadir;

import static com.fenvavio.HazemAlSadir.CacheItem.Status.CANCELLED;
import static com.fenvavio.HazemAlSadir.CacheItem.Status.DOWNLOADED;
import static com.fenvavio.HazemAlSadir.CacheItem.Status.ERROR;
import static com.fenvavio.HazemAlSadir.CacheItem.Status.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Switching, saving, reloading and merging cache files, through AudioCacheService and its workers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.AudioCache.broadcast.";
    private final List<String> events = new ArrayList<>();
    /**
     * Falls back from the file name extra to the source URI extra; with neither, "null" is
     * appended, as in the "ERROR null" that a switch to a missing file records.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            events.add(intent.getAction().substring(BROADCAST.length()) + " "
                    + (name != null ? name : intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
        }
    };
    private ServiceHost host;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears the static registration of every name used here, so a switch reads the file
        // rather than a map left by an earlier test.
        for (String name : new String[] {"a", "b", "c", "old"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // The host resets LocalBroadcastManager's shared instance, so it is created first; a
        // receiver registered earlier would sit on the discarded instance.
        host = new ServiceHost();
        service = host.service;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Port 0 lets the system pick a free port; every path answers with four bytes typed
     * audio/mpeg, and the URL carries the port actually bound.
     */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    /**
     * switchCache only requests the work; run delivers the started intents and main-looper tasks,
     * so the load and its broadcast finish here.
     */
    private void switchTo(String name) {
        service.switchCache(name, true);
        host.run();
    }

    /** Forgets the registered map, so that the switch reads the file. */
    private void reload(String name) {
        AudioCacheService.putCacheMap(name, null);
        switchTo(name);
    }

    /**
     * Builds the intent only; callers run it with host.command or leave it pending with
     * onStartCommand.
     */
    private Intent save(String name) {
        return host.action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, name);
    }

    /**
     * AudioCacheLoader is started as its own service; host.run finds it among the started services
     * and handles it as an IntentService.
     */
    private void mergeAndDelete(String name) {
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        host.run();
    }

    private SharedPreferences preferences() {
        return service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    }

    @Test
    public void switchLoadsTheFileOnceTheRunningSaveEndsAndMergesItemsSetMeanwhile() throws IOException {
        // No file b exists: the switch reports an error, yet a registered, empty map for b still
        // becomes current.
        switchTo("b");
        assertEquals(Arrays.asList("ERROR null"), events);
        assertSame(AudioCacheService.getCacheMap("b"), service.cache);
        service.setStatus("k", DOWNLOADED);
        host.command(save("b"));
        switchTo("a");
        events.clear();

        // Delivered without run, so the save of a stays pending while the switches below queue
        // behind it.
        service.onStartCommand(save("a"), 0, 100);
        // Forgetting b's map makes the coming switch read the file saved with item k.
        AudioCacheService.putCacheMap("b", null);
        AudioCacheMap fileC = new AudioCacheMap(8, null);
        fileC.setStatus("c", DOWNLOADED);
        fileC.write(service.getFileStreamPath("c"));
        service.switchCache("c", true); // gives way to b, and is read when switched to again
        service.switchCache("b", true);
        service.setStatus("meanwhile", QUEUED);
        // Exactly one started intent waits: the switches requested while the save was pending
        // started no worker of their own.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
        host.run();
        // No broadcast comes for c, whose switch the one to b superseded; k comes from b's file,
        // while "meanwhile", set before the load ran, survives the merge.
        assertEquals(Arrays.asList("SAVED a", "LOADED b"), events);
        assertEquals(DOWNLOADED, service.getItem("k").status);
        assertEquals(QUEUED, service.getItem("meanwhile").status);
        switchTo("c");
        assertEquals(DOWNLOADED, service.getItem("c").status);
    }

    @Test
    public void saveWritesTheCacheSkipsAnUnchangedOneAndTheLastDownloadSavesByItself() throws Exception {
        String url = serve();
        switchTo("a");
        service.setItemFlag("k", true);
        service.setProgressStatus("k", 40, CANCELLED);
        Intent save = host.action("SAVE_CACHE");
        host.command(save);
        // putExtra changes the same intent object, so this send and the later ones carry
        // ONLY_IF_CHANGED; this one finds nothing changed and writes nothing.
        host.command(save.putExtra("com.fenvavio.HazemAlSadir.extra.ONLY_IF_CHANGED", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(2); // a flag alone is a change, stamped after the last save
        service.setItemFlag("flag", true);
        host.command(save);
        // No save is sent after this: the last SAVED a comes from the end of the download.
        service.downloadFile(url);
        host.run();
        assertEquals(Arrays.asList("ERROR null", "SAVED a", "SAVED a", "DOWNLOADED " + url, "SAVED a"), events);

        String path = service.getFilePath(url);
        reload("a");
        CacheItem item = service.getItem("k");
        CacheItem track = service.getItem(url);
        // The flag, progress, status and file path all survive a write and a fresh read.
        assertTrue(item.cached && track.cached && service.isCached("flag"));
        assertEquals(40, item.progress);
        assertEquals(CANCELLED, item.status);
        assertEquals(DOWNLOADED, track.status);
        assertEquals(path, track.filePath);
    }

    @Test
    public void loadWithoutANameReloadsTheCurrentFileAlsoOneLoadedBeforeItBecameCurrent() throws IOException {
        switchTo("a");
        AudioCacheMap file = new AudioCacheMap(8, null);
        file.setStatus("k", DOWNLOADED);
        file.write(service.getFileStreamPath("b"));
        // Loads b by name while a is current, before the switch below makes b current.
        host.command(host.action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "b"));
        service.switchCache("b", true);
        service.setStatus("kept", QUEUED);
        file.setStatus("added", DOWNLOADED);
        file.write(service.getFileStreamPath("b"));
        events.clear();
        // With no name, the load takes the current file b, merging "added" from the rewritten file
        // with "kept", which exists only in memory.
        host.command(host.action("LOAD_CACHE"));
        assertEquals(Arrays.asList("LOADED b"), events);
        assertEquals(DOWNLOADED, service.getItem("added").status);
        assertEquals(QUEUED, service.getItem("kept").status);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheFileItBeganUnder() throws IOException {
        String url = serve();
        switchTo("a");
        service.downloadFile(url);
        service.switchCache("b", true);
        host.run();
        assertEquals(Arrays.asList("ERROR null", "ERROR null", "DOWNLOADED " + url, "SAVED b"), events);
        // The download began under a and ends after the switch, yet b's map never holds the track;
        // it is found only by reading a's file back.
        assertFalse(service.containsItem(url));

        reload("a");
        CacheItem track = service.getItem(url);
        assertTrue(track.cached && new File(track.filePath).exists());
        assertEquals(DOWNLOADED, track.status);
    }

    @Test
    public void mergeAndDeleteJoinsTheOldFileToTheCurrentCacheAndForgetsIt() {
        switchTo("old");
        service.setStatus("k", DOWNLOADED);
        host.command(save("old"));
        switchTo("b");
        service.setStatus("current", QUEUED);
        events.clear();
        mergeAndDelete("old");
        assertEquals(Arrays.asList("LOADED old"), events);
        assertEquals(DOWNLOADED, service.getItem("k").status);
        assertEquals(QUEUED, service.getItem("current").status);
        // The old file is deleted, notfound_old is set, old's registration is cleared, and b's
        // registered map stays current with both items merged in.
        assertFalse(service.getFileStreamPath("old").exists());
        assertTrue(preferences().getBoolean("notfound_old", false));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertSame(service.cache, AudioCacheService.getCacheMap("b"));
    }

    @Test
    public void mergeKeepsTheOtherMapsItemForAKeyInBoth() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setStatus("both", ERROR);
        map.setFilePath("mine", "/mine.mp3");
        other.setStatus("both", DOWNLOADED);
        other.setFlag("theirs", true);
        // For "both" the other map's status wins; keys found in only one map are all kept.
        map.merge(other);
        // A change to other after the merge does not show in map.
        other.setStatus("both", CANCELLED);
        assertEquals(DOWNLOADED, map.getItem("both").status);
        assertEquals("/mine.mp3", map.getFilePath("mine"));
        assertTrue(map.exists("theirs"));
    }

    @Test
    public void corruptFileGivesAnErrorAndIsKeptByMergeAndDelete() throws IOException {
        // File a stops mid-object; file b is complete JSON whose item has no key and an unknown
        // status.
        Files.write(service.getFileStreamPath("a").toPath(), "[{\"key\":".getBytes());
        Files.write(service.getFileStreamPath("b").toPath(), "[{\"cached\":true,\"status\":\"LOST\"}]".getBytes());
        switchTo("a");
        switchTo("b");
        assertEquals(Arrays.asList("ERROR null", "ERROR null"), events);
        assertSame(AudioCacheService.getCacheMap("b"), service.cache);

        events.clear();
        // Merging the unreadable a sends nothing, keeps its file and sets no flag; merging c,
        // which this test never wrote, sets notfound_c, also without a broadcast.
        mergeAndDelete("a");
        mergeAndDelete("c");
        assertTrue(events.isEmpty());
        assertTrue(service.getFileStreamPath("a").exists());
        assertFalse(preferences().contains("notfound_a"));
        assertTrue(preferences().getBoolean("notfound_c", false));
    }
}
