/*
 * Drives the ResProxy plugin through AppHost against a loopback HTTP server that serves files from
 * a temporary folder, then checks the replies and the files cached on disk. Each test first runs
 * start with a first URL and a JSON array of further URLs or null, and the plugin records its
 * cache folder in lastCachePath.txt, which cacheFolder and cached read back. Replies are taken
 * with Reply.next in the order they were sent, so actions that answer several times, such as
 * preload, are checked result by result.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {
    /**
     * Statuses are compared as ordinals, since PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private final AppHost app = new AppHost();
    private HttpServer server;
    private File served;
    private String url;
    /**
     * Every request under /stall/ waits on this latch, and only stop counts it down, so a stalled
     * exchange never ends on its own during a test.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);

    /**
     * A loopback server for the files under served/, answering 404 for any other path; under
     * stall/ it sends the headers and then nothing until the test ends.
     */
    @Before
    public void serve() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // Port 0 lets the system pick a free port; url is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under served, so /lobby/a.txt maps to
            // served/lobby/a.txt.
            File file = new File(served, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } else {
                // A length of -1 sends no body, so folders and absent files both answer a bare
                // 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // The more specific /stall/ context takes paths under it ahead of /; it declares one byte
        // of body and never writes it, so the client is left waiting.
        server.createContext("/stall/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            try {
                stalled.await();
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        // A pool lets a stalled exchange hold one thread while fallback requests are served on
        // others; the default executor serves exchanges one at a time on the server's own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Releases stalled handlers first so that stop(0) does not leave their threads waiting.
        stalled.countDown();
        server.stop(0);
    }

    private void write(String path, String content) throws Exception {
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the absolute path that start saved in the app's files folder; trim drops any
     * surrounding whitespace such as a trailing newline.
     */
    private File cacheFolder() throws Exception {
        File saved = new File(app.activity.getFilesDir(), "lastCachePath.txt");
        return new File(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).trim());
    }

    private String cached(String path) throws Exception {
        return new String(Files.readAllBytes(new File(cacheFolder(), path).toPath()), StandardCharsets.UTF_8);
    }

    /** The files under folder that this process holds open. */
    private List<String> openFilesUnder(File folder) throws Exception {
        List<String> open = new ArrayList<>();
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
        // check needs a Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(folder.getPath())) {
                    open.add(target);
                }
            } catch (NoSuchFileException e) {
                // closed while listed
            }
        }
        return open;
    }

    private void start(String args) throws Exception {
        assertEquals(OK, app.exec("ResProxy", "start", args).next().getStatus());
    }

    @Test
    public void startRemembersTheCacheFolder() throws Exception {
        // null as the second argument gives no fallback URLs.
        start("[\"" + url + "\", null]");
        assertTrue(cacheFolder().isDirectory());
    }

    @Test
    public void detectUpdateAnswersOneForANewVersionThenZero() throws Exception {
        start("[\"" + url + "\", null]");
        write("lobby/version", "1.0.1");
        // detectUpdate is expected to report the realm's folder under the cache folder as an
        // absolute path.
        String folder = new File(cacheFolder(), "lobby").getAbsolutePath();
        // The first check fetches version 1.0.1 and answers 1; the second finds that version
        // already cached and answers 0.
        for (String expected : new String[] {"1", "0"}) {
            PluginResult result = app.exec("ResProxy", "detectUpdate", "[\"lobby\"]").next();
            // One multipart result: the code as its first part and the folder as its second.
            assertEquals(PluginResult.MESSAGE_TYPE_MULTIPART, result.getMessageType());
            assertEquals(expected, result.getMultipartMessage(0).getMessage());
            assertEquals(folder, result.getMultipartMessage(1).getStrMessage());
        }
        assertEquals("1.0.1", cached("lobby/version"));
    }

    @Test
    public void preloadReportsProgressThenCompletes() throws Exception {
        start("[\"" + url + "\", null]");
        // The files list names the realm's resources one per line, relative to the realm.
        write("lobby/files", "a.txt\nimg/b.png\n");
        write("lobby/a.txt", "A");
        write("lobby/img/b.png", "B");
        AppHost.Reply reply = app.exec("ResProxy", "preload", "[\"lobby\"]");
        PluginResult list = reply.next();
        // Progress results keep the callback open; phase 0 counts the one list file, then phase 1
        // counts the two listed resources.
        assertTrue(list.getKeepCallback());
        assertEquals("{\"loaded\":1,\"total\":1,\"phase\":0}", list.getMessage());
        for (int loaded = 1; loaded <= 2; ++loaded) {
            JSONObject progress = new JSONObject(reply.next().getMessage());
            assertEquals(loaded, progress.getInt("loaded"));
            assertEquals(2, progress.getInt("total"));
            assertEquals(1, progress.getInt("phase"));
        }
        // Completion arrives with status ERROR and the empty string encoded as JSON, which is what
        // a download without failures is expected to answer.
        PluginResult done = reply.next();
        assertEquals(ERROR, done.getStatus());
        assertEquals("\"\"", done.getMessage());
        assertEquals("A", cached("lobby/a.txt"));
        assertEquals("B", cached("lobby/img/b.png"));
    }

    @Test
    public void preloadResThenDeleteCachedRes() throws Exception {
        start("[\"" + url + "\", null]");
        write("lobby/a.txt", "A");
        // preloadRes takes resource then realm, while deleteCachedRes takes realm then resource.
        PluginResult done = app.exec("ResProxy", "preloadRes", "[\"a.txt\", \"lobby\"]").next();
        assertEquals(OK, done.getStatus());
        assertEquals("\"\"", done.getMessage());
        assertEquals("A", cached("lobby/a.txt"));

        assertEquals(OK, app.exec("ResProxy", "deleteCachedRes", "[\"lobby\", \"a.txt\"]").next().getStatus());
        assertFalse(new File(cacheFolder(), "lobby/a.txt").exists());
    }

    /** Starts with firstUrl ahead of the serving URL; preloadRes must still fetch and cache a.txt. */
    private void preloadResFallsBackPast(String firstUrl) throws Exception {
        start("[\"" + firstUrl + "\", [\"" + url + "\"]]");
        write("lobby/a.txt", "A");
        assertEquals("\"\"", app.exec("ResProxy", "preloadRes", "[\"a.txt\", \"lobby\"]").next().getMessage());
        assertEquals("A", cached("lobby/a.txt"));
    }

    @Test
    public void aRefusingUrlFallsBackToTheNext() throws Exception {
        // Nothing exists under missing/ in served, so the first URL answers 404 for every file and
        // the fallback must serve it.
        preloadResFallsBackPast(url + "missing/");
    }

    @Test
    public void aStalledDownloadGivesWayToTheNextUrlAndIsClosed() throws Exception {
        preloadResFallsBackPast(url + "stall/");
        // The download that gave way must not keep its partial file open in the cache folder.
        assertEquals(List.of(), openFilesUnder(cacheFolder()));
    }

    @Test
    public void aResourceThatNoUrlServesIsNamed() throws Exception {
        start("[\"" + url + "\", null]");
        // none.png is listed but served by no URL.
        write("lobby/files", "a.txt\nnone.png\n");
        write("lobby/a.txt", "A");
        AppHost.Reply reply = app.exec("ResProxy", "preload", "[\"lobby\"]");
        PluginResult result = reply.next();
        // Skips the progress results, which keep the callback, up to the final one.
        while (result.getKeepCallback()) {
            result = reply.next();
        }
        assertEquals(ERROR, result.getStatus());
        // The failure text names the realm and resource path that could not be fetched.
        assertEquals("cannot download lobby/none.png", result.getStrMessage());
    }
}
