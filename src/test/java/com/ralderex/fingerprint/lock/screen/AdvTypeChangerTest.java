/*
 * Robolectric tests of the own-ad path through MainActivity. One serves the ad JSON from a local
 * HTTP server on adv_url's port. It checks that the ad shows, opens its store page on click, and
 * gives way to the banner on the next start. The other runs with no server and expects the banner
 * at once. The server is stopped after each test so the port is free for the next.
 */
package com.ralderex.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdvTypeChangerTest extends RunningApp {

    HttpServer server;

    /** Serves stubs/adv on adv_url's port, as `python3 -m http.server` does for the app. */
    void serveAd() throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.adv_url));
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext("/", exchange -> {
            // Files are looked up under stubs/adv by request path, relative to the working
            // directory, so adv_url's path must name a file there.
            byte[] body = Files.readAllBytes(Paths.get("stubs/adv", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void servedAdShowsAndOpensItsStorePageThenGivesWayToTheBanner() throws Exception {
        serveAd();
        MainActivity activity = start();
        ImageView ad = activity.findViewById(R.id.myOwnAd);
        // await is needed because the fetch runs on its own thread and reaches the view only
        // through the main looper.
        assertTrue(await(() -> ad.getDrawable() != null));
        click(ad);
        assertEquals("market://details?id=com.example.promoted.app",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // This second activity shares the preferences, where the click marked the served package
        // as clicked. The same JSON now yields a failure, so the banner text appears and the own
        // ad stays empty.
        MainActivity next = start();
        assertTrue(await(() -> ((TextView) next.findViewById(R.id.adView)).length() > 0));
        assertNull(((ImageView) next.findViewById(R.id.myOwnAd)).getDrawable());
    }

    @Test
    public void withoutTheServerTheBannerLoads() throws Exception {
        MainActivity activity = start();
        // With nothing listening on the port the fetch throws, and failure leads to the banner.
        assertTrue(await(() -> ((TextView) activity.findViewById(R.id.adView)).length() > 0));
        assertNull(((ImageView) activity.findViewById(R.id.myOwnAd)).getDrawable());
    }
}
