/*
 * Shared base for the service tests: before each test it starts an HTTP server and the service
 * run, and afterward it stops both. Subclasses drive the service only through steps, which
 * substitute the served URIs, and check the printed lines through assertPrinted.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Runs steps through AudioCacheServiceRun against an HTTP server on 127.0.0.1 that serves
 * a.mp3, b.mp3 and page.html and answers 404 for anything else.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceJobTest {
    /**
     * Ten bytes repeated 3000 times gives 30000 bytes, the progress maximum that DownloadTest
     * expects.
     */
    static final byte[] AUDIO = "0123456789".repeat(3000).getBytes();
    final AudioCacheServiceRun run = new AudioCacheServiceRun();
    HttpServer server;
    String a;
    String b;

    @Before
    public void startServerAndService() throws IOException {
        // Port 0 lets the system pick a free port, so a and b are built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Anything but the three served paths gets 404 yet still a body, so error handling is
            // tested against a reply that has content.
            exchange.sendResponseHeaders(name.matches("/(a|b)\\.mp3|/page\\.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = a.replace("a.mp3", "b.mp3");
        run.start();
    }

    /**
     * LocalBroadcastManager and the cache registry are static, so they outlive a test.
     */
    @After
    public void stopServerAndService() {
        run.stop();
        LocalBroadcastManager.getInstance(run.app).unregisterReceiver(run.printer);
        server.stop(0);
    }

    /**
     * Runs the steps, with {a} and {b} standing for the two served URIs and {host} for the server.
     */
    void steps(final String steps) {
        // {a} is replaced first, and {host} is a with /a.mp3 removed, so {host}/missing.mp3 shares
        // a's scheme and port.
        for (String step : steps.replace("{a}", a).replace("{b}", b).replace("{host}", a.replace("/a.mp3", "")).split(";")) {
            run.step(step);
        }
    }

    void assertPrinted(final String line) {
        assertTrue(line + " in " + run.lines, run.lines.contains(line));
    }
}
