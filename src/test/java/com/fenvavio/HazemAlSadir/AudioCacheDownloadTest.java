/*
 * Tests the audio cache through a ServiceHost wrapping its service and a JDK HttpServer on a
 * loopback port. Every local broadcast from the cache or FileDownloader is recorded as a short
 * string. setUp binds to the service so tests can call it directly, such as downloadFile,
 * setItemFlag and getItem, while host.command sends start intents. Each test then compares the
 * recorded broadcasts, the cached flag and status from state, the file bytes and the download
 * notification. The last two tests check least-recently-used eviction, first through the service
 * and then through AudioCacheMap alone.
 */
package com.fenvavio.HazemAlSadir;

import static com.fenvavio.HazemAlSadir.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 1, 5, 8 and 9 of the audio cache (AudioCacheService, its workers, a local HTTP server); AudioCacheMap's LRU order. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * This prefix is added to every intent extra name that the test sends or reads.
     */
    static final String EXTRA = "com.fenvavio.HazemAlSadir.extra.";
    // Each broadcast: its action's last word (+ if the service was in the foreground) and extras
    final List<String> got = new ArrayList<>(), statuses = new ArrayList<>();
    Notification shown; // the download notification at the downloader's last PROGRESS
    /**
     * firstChunk opens once the server has flushed its first 8192 bytes. goOn releases the rest
     * for paths ending in "slow". Both waits give up after 9 seconds.
     */
    final CountDownLatch firstChunk = new CountDownLatch(1), goOn = new CountDownLatch(1);
    /**
     * The HTTP handler reads this on the server's thread while tests reassign it. 20000 bytes
     * gives a first chunk of 8192 and 11808 more.
     */
    volatile byte[] body = "x".repeat(20000).getBytes();
    HttpServer server;
    ServiceHost host;
    AudioCacheService cache;
    ShadowApplication app;
    ShadowNotificationManager notifications;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // outside /f/: 404
        server.createContext("/f/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = body;
            // Paths ending in .html are served as text/html, which the error test expects the
            // download to reject.
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Writing a fixed 8192 bytes first means every body must be at least that long.
                // The 9000-byte body set later qualifies.
                out.write(b, 0, 8192);
                out.flush();
                firstChunk.countDown();
                if (p.endsWith("slow")) {
                    goOn.await(9, TimeUnit.SECONDS); // the rest once the test says so
                }
                out.write(b, 8192, b.length - 8192);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        host = new ServiceHost();
        app = shadowOf(RuntimeEnvironment.getApplication());
        notifications = shadowOf((NotificationManager) host.service.getSystemService(Context.NOTIFICATION_SERVICE));
        // The binder from onBind gives direct access to the running AudioCacheService. The cast is
        // unchecked, hence the suppression above.
        cache = ((LocalBinder<AudioCacheService>) host.service.onBind(host.action("START"))).getService();
        IntentFilter filter = new IntentFilter("com.fenvavio.HazemAlSadir.FileDownloader.broadcast.PROGRESS");
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE".split(" ")) {
            filter.addAction("com.fenvavio.HazemAlSadir.AudioCache.broadcast." + a);
        }
        // IntentFilter matching requires every category of the intent in the filter, so the filter
        // needs the default category the broadcasts carry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Foreground state is sampled when each broadcast arrives, not when it was sent.
                boolean fg = shadowOf(host.service).getLastForegroundNotification() != null;
                // For example, an action ending in .DOWNLOADED, delivered while a foreground
                // notification is shown, becomes "DOWNLOADED+".
                String e = i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (fg ? "+" : "");
                // Extras are appended in this fixed order when present, giving entries like
                // "DOWNLOADED <uri> <path>".
                for (String x : "FROM_URI TO_PATH FILE ERROR_MESSAGE STATUS".split(" ")) {
                    e += i.hasExtra(EXTRA + x) ? " " + i.getStringExtra(EXTRA + x) : "";
                }
                // PROGRESS broadcasts are never recorded; only the notification seen at the last
                // foreground PROGRESS is kept. The STATUS prefix also matches STATUS_CHANGE.
                if (!e.startsWith("PROGRESS")) {
                    (e.startsWith("STATUS") ? statuses : got).add(e);
                } else if (fg) {
                    shown = notifications.getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndAutoplays() throws Exception {
        String key = url("a.mp3");
        PendingIntent play = PendingIntent.getActivity(host.service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.command(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        String path = cache.getFilePath(key);
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(body, read(key));
        assertEquals(List.of("DOWNLOADING " + key + " " + path, "DOWNLOADED " + key + " " + path), got);
        assertEquals("true DOWNLOADED", state(key));
        // At the last PROGRESS, the title and counts read, for example, "<downloading text>
        // 20000/20000".
        assertEquals(host.service.getString(R.string.status_downloading) + " " + body.length + "/" + body.length,
                shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNoDownloadNotification();
        // Autoplay launched the activity behind the supplied PendingIntent.
        assertEquals("play", app.getNextStartedActivity().getAction());
    }

    @Test
    public void twoAtOnceBothEndCachedAndACachedFileIsFetchedAgainOnlyToOverwrite() throws Exception {
        String one = url("1.mp3"), two = url("2.mp3");
        // downloadFile returns true when the download is queued, and host.run then carries both
        // downloads out.
        assertTrue(cache.downloadFile(one) && cache.downloadFile(two));
        host.run();
        assertEquals("true DOWNLOADED true DOWNLOADED", state(one) + " " + state(two));
        assertArrayEquals(body, read(two));
        assertEquals("[DOWNLOADING+, DOWNLOADED+, DOWNLOADING, DOWNLOADED]", actions()); // the last leaves the foreground
        assertNoDownloadNotification();

        got.clear();
        // Without overwrite, a cached key yields only ALREADY_IN_CACHE and no fetch.
        download(one, false);
        assertEquals("[ALREADY_IN_CACHE]", actions());
        assertNoDownloadNotification();
        // The new 9000-byte body lets the overwrite be seen in the file contents.
        body = "y".repeat(9000).getBytes();
        download(one, true);
        assertArrayEquals(body, read(one));
        assertEquals("true DOWNLOADED", state(one));
    }

    @Test
    public void a404OrHtmlEndsInErrorAndOfflineQueuesNothing() throws Exception {
        // The first path is outside the /f/ context, so the server answers 404. The second is
        // served as text/html.
        for (String key : new String[] {url("").replace("/f/", "/missing"), url("a.html")}) {
            got.clear();
            download(key, false);
            assertEquals("[DOWNLOADING, ERROR]", actions());
            // The error entry names the reason: the content type, or the 404 status code.
            assertTrue(got.get(1).contains(key.endsWith("html") ? "text/html" : " 404"));
            assertEquals("false ERROR", state(key));
        }

        String missing = url("").replace("/f/", "/missing");
        assertTrue(cache.downloadFile(missing));
        cache.switchCache("elsewhere", true); // the error comes after a switch: still released
        host.run();
        assertNoDownloadNotification();

        got.clear();
        // With the active network disconnected, downloadFile refuses, no service is started and a
        // DOWNLOAD command sends nothing.
        shadowOf((ConnectivityManager) host.service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.downloadFile(url("a.mp3")));
        assertNull(app.peekNextStartedService());
        download(url("a.mp3"), false);
        assertEquals(List.of(), got);
        assertNoDownloadNotification();
    }

    @Test
    public void stoppingTheDownloaderMidDownloadCancels() throws Exception {
        String key = url("slow");
        assertTrue(cache.downloadFile(key));
        // Takes the FileDownloader intent that downloadFile started, so it can be run by hand.
        Intent job = app.getNextStartedService();
        var downloader = Robolectric.buildIntentService(FileDownloader.class, job).create();
        // onHandleIntent runs on its own thread, which lets the test destroy the service while the
        // transfer is paused.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(job));
        worker.start();
        assertTrue(firstChunk.await(9, TimeUnit.SECONDS));
        // Destroying the service after the first chunk and only then releasing the rest makes the
        // stop fall in the middle of the download.
        downloader.destroy();
        goOn.countDown();
        worker.join(9000);
        host.run();
        // The item ends CANCELLED and the partial file is gone.
        assertEquals("false CANCELLED", state(key));
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertNoDownloadNotification();
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCannot() throws Exception {
        String key = url("a.mp3"), key2 = url("b.mp3");
        download(key, false);
        download(key2, false);
        String path = cache.getFilePath(key);
        File dir = new File(cache.getFilePath(key2));
        // key2's file is swapped for a directory that holds a file, so deleting it cannot succeed.
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "x").createNewFile());
        got.clear();
        host.command(host.action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        host.command(host.action("DELETE").putExtra(EXTRA + "FROM_URI", key2));

        assertFalse(new File(path).exists());
        assertEquals("false READY", state(key));
        String message = host.service.getString(R.string.unable_to_delete_file, dir.getPath());
        // key is deleted with its path, and key2 gets an ERROR whose message comes from the
        // unable_to_delete_file resource with the directory path.
        assertEquals(List.of("DELETED " + key + " " + path, "ERROR " + key2 + " " + message), got);
        assertTrue(dir.exists());
    }

    @Test
    public void boundItemCallsSetItemsAndReportEachStatusChange() {
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((key, status) -> heard.add("STATUS_CHANGE " + key + " " + status));
        assertFalse(cache.getItem("a").cached || cache.isCached("a") || cache.containsItem("a"));
        // The status alone already spells READY, so both paths for an unknown key add no
        // characters.
        assertEquals("READY", cache.getItem("a").status + cache.getFilePath("a") + cache.getAlternatePath("a"));
        cache.setItemFlag("a", true);
        assertTrue(cache.containsItem("a") && cache.isCached("a"));
        cache.setStatus("a", QUEUED);
        cache.setProgressStatus("a", 40, DOWNLOADING);
        assertEquals(40, cache.getItem("a").progress);
        cache.setProgress("a", 70);
        cache.setItemFlag("a", false);
        // Only the three setStatus and setProgressStatus calls change a status. setProgress and
        // setItemFlag send no STATUS_CHANGE.
        cache.setStatus("b", ERROR);
        CacheItem a = cache.getItem("a");
        assertEquals("70 DOWNLOADING false", a.progress + " " + a.status + " " + cache.isCached("a"));
        host.run();
        // The STATUS_CHANGE broadcasts are recorded only after host.run.
        assertEquals(List.of("STATUS_CHANGE a QUEUED", "STATUS_CHANGE a DOWNLOADING", "STATUS_CHANGE b ERROR"), statuses);
        // The listener heard the same three changes in the same order as the broadcasts.
        assertEquals(statuses, heard);
    }

    @Test
    public void oneItemPastTheBoundDropsTheLeastRecentlyUsedAndItsFile() throws Exception {
        String key = url("a.mp3");
        download(key, false);
        String path = cache.getFilePath(key);
        // Adding k1 onward up to one below the bound, together with key, fills the cache exactly.
        for (int i = 1; i < AudioCacheService.getMaxCacheSize(); i++) {
            cache.setItemFlag("k" + i, true);
        }
        assertTrue(cache.containsItem(key));
        got.clear();
        // A key not yet in the cache pushes it one past its bound, and key goes because it was
        // used least recently.
        cache.setItemFlag("k1024", true);
        host.run();
        assertFalse(cache.containsItem(key) || new File(path).exists());
        assertTrue(cache.containsItem("k1"));
        assertEquals(List.of("DELETED " + key + " " + path), got);
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> dropped = new ArrayList<>();
        // The bound is 2, and the listener records each dropped key followed by whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> dropped.add(key + success));
        File file = Files.createTempFile("a", ".mp3").toFile(), dir = Files.createTempDirectory("c").toFile();
        assertTrue(new File(dir, "x").createNewFile());
        map.setFilePath("a", file.getPath());
        map.setFlag("b", true);
        map.getItem("a"); // a read is a use: b goes next
        map.setFilePath("c", dir.getPath());
        map.setStatus("a", READY); // so is a write: c goes next, though its file can't be deleted
        map.setFlag("d", true);
        map.setFlag("e", true);
        // The trace runs as follows. Adding c, the third item, drops b, since reading a made b the
        // oldest. Writing a makes c the oldest, so adding d drops c, whose directory is not empty,
        // giving false. Adding e then drops a and deletes its file.
        assertEquals(List.of("btrue", "cfalse", "atrue"), dropped);
        assertFalse(file.exists() || map.contains("a") || map.contains("c"));
        assertTrue(dir.exists() && map.contains("d"));
    }

    private void download(String key, boolean overwrite) {
        host.command(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "OVERWRITE", overwrite));
    }

    /**
     * Keeps only the first word of each recorded broadcast, for example [DOWNLOADING, ERROR].
     */
    private String actions() {
        return got.stream().map(s -> s.split(" ")[0]).toList().toString();
    }

    /**
     * Gives the cached flag and status, for example "true DOWNLOADED".
     */
    private String state(String key) {
        return cache.isCached(key) + " " + cache.getItem(key).status;
    }

    private byte[] read(String key) throws IOException {
        return Files.readAllBytes(new File(cache.getFilePath(key)).toPath());
    }

    /**
     * Both the foreground notification and any posted download notification must be gone.
     */
    private void assertNoDownloadNotification() {
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/f/" + name;
    }
}
