/*
 * Runs AudioCacheService and the IntentServices it starts under Robolectric against a loopback
 * HTTP server, then checks entries, files, notifications and local broadcasts. Robolectric only
 * records startService calls, so host takes each recorded start, runs it on a service instance and
 * idles the main looper, where broadcasts and AsyncTask results are delivered, until a test's
 * condition holds. recorder keeps every broadcast the filter admits, and received returns the
 * newest one of an action. Each test gets a fresh server, latch and request count.
 */
package com.dalrivik.almulk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.dalrivik.almulk.extra.";
    private static final String BROADCAST = "com.dalrivik.almulk.AudioCache.broadcast.";
    private static final String SAVER_SAVED = "com.dalrivik.almulk.AudioCacheSaver.broadcast.SAVED";
    /**
     * Served as every audio body; the server writes two bytes, flushes and then writes the rest,
     * so a held download stops at 2 of 4.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4};

    private Application app;
    /**
     * Filled on the main thread as the looper delivers broadcasts; tests clear it before a step
     * whose broadcast must be new.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Class name of every start that host has run, in order; one test clears it to prove that no
     * saver was started.
     */
    private final List<String> hosted = new ArrayList<>();
    /**
     * The one AudioCacheService instance, reused for every start so that state carries over
     * between starts; null before the first start and after a test destroys it.
     */
    private ServiceController<AudioCacheService> controller;
    /**
     * Raised for each start host runs, so every start gets a new id.
     */
    private int startId;
    /**
     * The loopback server: "/held.mp3" sends half its body and waits for this latch.
     */
    private HttpServer server;
    /**
     * Counted down by a test to let /held.mp3 finish, and again in tearDown so that no handler
     * stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request the server gets, so a test can tell whether a download reached the
     * network.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The saver's own SAVED is recorded too, for the save that runs after the service is
        // destroyed.
        IntentFilter filter = new IntentFilter(SAVER_SAVED);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an IntentFilter matches only intents whose
        // categories it all lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.incrementAndGet();
            if (path.equals("/missing.mp3")) {
                // A length of -1 means no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                // The html type comes with a parameter, so the downloader has to strip it to
                // reject text/html.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 2);
                // The flush lets the first two bytes reach the client before /held.mp3 waits,
                // which is what lets the notification show progress 2.
                out.flush();
                if (path.equals("/held.mp3")) {
                    try {
                        // Waits at most 20 s, so a test that never releases still ends.
                        release.await(20, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                    }
                }
                out.write(AUDIO, 2, AUDIO.length - 2);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs onDestroy for tests that left the service alive; tests that destroyed it have
            // set controller to null.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        release.countDown();
        server.stop(0);
    }

    //region The host's part, as ../shared/BUILD-NOTES.md says
    private static Intent action(String name) {
        // An explicit intent for the service with one of its actions, e.g. action("DOWNLOAD")
        // gives com.dalrivik.almulk.AudioCache.action.DOWNLOAD.
        return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class).setAction("com.dalrivik.almulk.AudioCache.action." + name);
    }

    /**
     * Runs each service start that was asked for and idles the main looper, until done or 20 s.
     */
    private void host(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Drains every start recorded so far; a start run here can record more, such as the
            // service starting FileDownloader, and those are picked up in the same or the next
            // pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                hosted.add(name);
                if (name.equals(AudioCacheService.class.getName())) {
                    // Created with the first start's intent and kept, so that later starts reach
                    // the same service.
                    if (controller == null) {
                        controller = Robolectric.buildService(AudioCacheService.class, intent).create();
                    }
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
                else {
                    // The other services are IntentServices, so startCommand hands the intent to a
                    // worker thread whose results come back as broadcasts on the main looper.
                    Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().startCommand(0, ++startId);
                }
            }
            // Idling delivers pending broadcasts and other main-thread work, which is why done is
            // checked only after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives worker and server threads time before the next pass.
            Thread.sleep(10);
        }
    }

    /**
     * Starts the service with START and binds to it, as an app does.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() throws Exception {
        // START makes the service run onCreate and onStartCommand; onBind is then called directly
        // on that same instance.
        app.startService(action("START"));
        host(() -> controller != null);
        // The cast matches the binder onBind returns, and tests then reach the service's
        // package-private members through it.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(action("START"))).getService();
    }
    //endregion

    private Intent received(String action) {
        // Searched from the end, so the newest broadcast of the action is returned; null if none
        // came.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private BooleanSupplier got(String action) {
        return () -> received(action) != null;
    }

    private String uri(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private PendingIntent autoplayIntent() {
        // Sending it is recorded by Robolectric as an application broadcast; tests find it at
        // index 0, since LocalBroadcastManager does not send through the application.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private AudioCacheService downloaded(String uri) throws Exception {
        AudioCacheService service = bind();
        assertTrue(service.download(uri));
        host(got(BROADCAST + "DOWNLOADED"));
        return service;
    }

    private void saveFile(String filename, String... uris) throws Exception {
        // Capacity 8 is more than any call here uses, so nothing is evicted; /saved/path.mp3 need
        // not exist, as only the entry is read back.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        for (String uri : uris) {
            cache.setPath(uri, "/saved/path.mp3");
            cache.setFlag(uri, true);
        }
        cache.save(app, filename);
    }

    @Test
    public void startMakesTheChannelAndBindingHandsOverTheCache() throws Exception {
        AudioCache cache = bind();
        // The channel exists once START has run, and the cache folder is audio under the app's
        // files.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), cache.getCacheDirectory());
        assertFalse(cache.isTracked("http://example.invalid/a.mp3"));
    }

    @Test
    public void clientSetsAndReadsEntriesAndStatusChangesAreBroadcast() throws Exception {
        AudioCache cache = bind();
        String uri = "http://example.invalid/a.mp3";
        // Sets progress 40 and status DOWNLOADING in one call; the flag is set on its own
        // afterwards.
        cache.setItemProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(uri, true);
        // STATUS_CHANGE is delivered on the main looper, so host has to idle it first.
        host(got(BROADCAST + "STATUS_CHANGE"));
        assertTrue(cache.isTracked(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(40, cache.getItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);
        // The broadcast names the status in STATUS and the uri in FILE.
        assertEquals("DOWNLOADING", received(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, received(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void entryBeyondCapacityEvictsTheLeastRecentlyUsed() throws Exception {
        AudioCacheService service = bind();
        // Real files let the test see which one eviction deletes.
        File first = new File(app.getFilesDir(), "first.mp3");
        File second = new File(app.getFilesDir(), "second.mp3");
        assertTrue(first.createNewFile() && second.createNewFile());
        // u0 and u1 go in first, so they are the two least recently used entries.
        service.currentCache.setPath("u0", first.getPath());
        service.currentCache.setPath("u1", second.getPath());
        // u2 to u1023 bring the cache to 1024 entries, and u0 must still be tracked after them, so
        // the test expects a capacity of 1024.
        for (int i = 2; i < 1024; i++) {
            service.setItemStatus("u" + i, CacheItem.Status.READY);
        }
        // Reading u0 moves it to the most recent end, which leaves u1 as the eldest.
        service.getItem("u0");
        // The 1025th entry goes past the capacity and evicts u1, deleting second.mp3.
        service.setItemStatus("u1024", CacheItem.Status.READY);
        host(got(BROADCAST + "DELETED"));
        assertEquals("u1", received(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertFalse(service.isTracked("u1"));
        assertTrue(first.exists());
        assertTrue(service.isTracked("u0"));
    }

    @Test
    public void downloadFillsTheCacheShowsProgressAndAutoplays() throws Exception {
        AudioCacheService service = bind();
        String uri = uri("/held.mp3");
        // Started as an app would, with the DOWNLOAD action, autoplay and the PendingIntent to
        // fire at the end.
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Progress 2 while the server still holds the rest shows that progress was reported
        // partway through the download.
        host(() -> {
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == 2;
        });
        Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        // 4 is the Content-Length, passed on as TOTAL_BYTES.
        assertEquals(4, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(service.getFileName(uri), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Lets the server send the last two bytes.
        release.countDown();
        host(got(BROADCAST + "DOWNLOADED"));

        String path = service.getFilePath(uri);
        // The path the service chose is the TO_PATH of both broadcasts and lies in the cache
        // folder, named by generateFileName.
        assertEquals(path, received(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(uri)).getPath(), path);
        assertTrue(service.getFileName(uri).endsWith("_held.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // With no download left, the service is out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Autoplay fired the test.PLAY PendingIntent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void errorAnswersAndNoNetworkEndTheDownload() throws Exception {
        AudioCacheService service = bind();
        // Each pair is a path and text the error message must contain: 404 from the status code,
        // text/html from the rejected type.
        String[][] answers = {{"/missing.mp3", "404"}, {"/page.html", "text/html"}};
        for (String[] answer : answers) {
            String uri = uri(answer[0]);
            // Cleared so that received finds only this round's ERROR.
            broadcasts.clear();
            assertTrue(service.download(uri));
            host(got(BROADCAST + "ERROR"));
            assertEquals(uri, received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
            assertTrue(received(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(answer[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // Both answers are rejected before the downloader opens the file, so nothing is left
            // at the entry's path.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, download returns false and starts no service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("/a1.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedUriAnswersAlreadyInCache() throws Exception {
        String uri = uri("/a1.mp3");
        AudioCacheService service = downloaded(uri);
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host(got(BROADCAST + "ALREADY_IN_CACHE"));
        assertEquals(service.getFilePath(uri), received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Only the first download reached the server; the second was answered from the cache.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception {
        String uri = uri("/a1.mp3");
        AudioCacheService service = downloaded(uri);
        File file = new File(service.getFilePath(uri));
        // DELETE deletes the file but keeps the entry, now unflagged and READY.
        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host(got(BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertTrue(service.isTracked(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A delete that ends after the service is destroyed still resets its entry.
        String next = uri("/a2.mp3");
        broadcasts.clear();
        assertTrue(service.download(next));
        host(got(BROADCAST + "DOWNLOADED"));
        // Kept so the entry can still be checked once the service is gone.
        AudioCacheMap cache = service.currentCache;
        broadcasts.clear();
        // The service is destroyed before host idles the looper, so the deletion's result comes in
        // after onDestroy.
        assertTrue(service.deleteItem(next));
        controller.destroy();
        controller = null;
        host(got(BROADCAST + "DELETED"));
        assertFalse(cache.isCached(next));
    }

    @Test
    public void switchCacheLoadsTheSavedCache() throws Exception {
        // Written before binding, with saved-uri flagged at /saved/path.mp3.
        saveFile("switch.cache", "saved-uri");
        AudioCacheService service = bind();
        // With true the switch loads switch.cache, as LOADED and the entries below show; other
        // tests pass false.
        service.switchCache("switch.cache", true);
        host(got(BROADCAST + "LOADED"));
        assertEquals("switch.cache", received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("saved-uri"));
        assertEquals("/saved/path.mp3", service.getFilePath("saved-uri"));
        // The loaded map is both the registered cache and the service's current one.
        assertSame(service.currentCache, AudioCacheService.getCache("switch.cache"));
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedAndOnDestroy() throws Exception {
        AudioCacheService service = bind();
        // Changes to the current cache that SAVE_CACHE has to write.
        service.setItemFlag("u", true);
        service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        host(got(BROADCAST + "SAVED"));
        assertEquals("save.cache", received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back shows the status was saved.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(app, "save.cache").getItem("u").status);

        hosted.clear();
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no saver is started and
        // host runs only the service's own start.
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // done is true at once, so host runs the recorded starts and idles a single time.
        host(() -> true);
        assertEquals(List.of(AudioCacheService.class.getName()), hosted);

        // Makes save.cache current again without loading it.
        service.switchCache("save.cache", false);
        Thread.sleep(5);
        // An entry added after the switch, which only the save on destroy can write.
        service.setItemStatus("v", CacheItem.Status.READY);
        broadcasts.clear();
        // onDestroy leads to a saver run; with the service gone, the test waits for the saver's
        // own SAVED.
        controller.destroy();
        controller = null;
        host(got(SAVER_SAVED));
        assertTrue(AudioCacheMap.load(app, "save.cache").isTracked("v"));
    }

    @Test
    public void loadCacheOfTheCurrentFileBringsBackItsEntries() throws Exception {
        saveFile("reload.cache", "saved-uri");
        AudioCacheService service = bind();
        // As in a new process: the current file is known and no cache is registered under it.
        service.currentFilename = "reload.cache";
        // LOAD_CACHE acts on the current file, after which saved-uri is cached again.
        app.startService(action("LOAD_CACHE"));
        host(got(BROADCAST + "LOADED"));
        assertTrue(service.isCached("saved-uri"));

        // A current file that doesn't exist ends in the service's ERROR broadcast.
        service.currentFilename = "missing.cache";
        app.startService(action("LOAD_CACHE"));
        host(got(BROADCAST + "ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        saveFile("merge.cache", "saved-uri", "current-uri");
        AudioCacheService service = bind();
        // current-uri is tracked but not cached here, while the file has it cached.
        service.setItemStatus("current-uri", CacheItem.Status.READY);
        // The loader is started directly; MERGE_AND_DELETE travels back to the service on its
        // LOADED broadcast.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The file's deletion is waited for apart from LOADED, since both must have happened
        // before the checks.
        host(() -> received(BROADCAST + "LOADED") != null && !app.getFileStreamPath("merge.cache").exists());
        assertTrue(service.isCached("saved-uri"));
        // The current entry wins over the file's.
        assertTrue(service.isTracked("current-uri"));
        assertFalse(service.isCached("current-uri"));
        // The deleted file counts as not found, and no cache stays registered under its name.
        assertTrue(AudioCacheService.isNotFound(app, "merge.cache"));
        assertNull(AudioCacheService.getCache("merge.cache"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsFinishedByTheUpdater() throws Exception {
        AudioCacheService service = bind();
        // The download below starts while a.cache is the current file.
        service.switchCache("a.cache", false);
        String uri = uri("/held.mp3");
        // Overwrite false and autoplay on; /held.mp3 stays half sent until release.
        assertTrue(service.startDownload(uri, false, true, autoplayIntent()));
        host(got(BROADCAST + "DOWNLOADING"));
        // The path the download writes to, recorded before the switch.
        String path = received(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
        // Switching to b.cache while the download is held makes it finish for a file that is no
        // longer current.
        service.switchCache("b.cache", false);
        release.countDown();
        // By the time the service's SAVED comes, the updater has written a.cache, which the checks
        // below read from disk.
        host(got(BROADCAST + "SAVED"));

        assertEquals(path, received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a.cache on disk holds the finished entry, even though b.cache is now current.
        AudioCacheMap cache = AudioCacheMap.load(app, "a.cache");
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // The last download's end saves the current cache.
        assertEquals("b.cache", received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    }
}
