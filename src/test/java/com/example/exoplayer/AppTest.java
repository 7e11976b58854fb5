/*
 * Robolectric tests that start the app's main activity and get the ExoPlayer plugin from its
 * Cordova web view. They call execute with a Recorder callback, then build the VideoPlayerActivity
 * from the intent the plugin started. Failing media comes from temp files with unplayable bytes
 * and from a socket that never replies. Time moves by idling the main looper and also sleeping for
 * real, because the player loads media off the main thread.
 */
package com.example.exoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import mall.xj20260902182429.app.MainActivity;
import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Keeps every plugin result instead of sending it to the web view; last(key) reads one field
     * from the newest result's JSON message.
     */
    static class Recorder extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        String last(String key) throws JSONException {
            return new JSONObject(results.get(results.size() - 1).getMessage()).getString(key);
        }
    }

    private MainActivity app;
    private ExoPlayerPlugin plugin;
    /**
     * Results pile up across calls within one test, so index positions follow the order of events.
     */
    private final Recorder cb = new Recorder();

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(app, "appView");
        plugin = (ExoPlayerPlugin) appView.getPluginManager().getPlugin("ExoPlayer");
    }

    /**
     * The arguments form play's JSON array by position: URL, MIME type, CDN list, stall timeout.
     * setup() runs onCreate, so the first source is already loading when this returns.
     */
    private ActivityController<VideoPlayerActivity> play(Recorder cb, Object... args) {
        assertTrue(plugin.execute("play", new JSONArray(List.of(args)), cb));
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * idleFor runs posted main-thread tasks such as the stall check; the sleep gives the player's
     * own threads real time to fail or stall.
     */
    private static void advance(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /**
     * The bytes are not a container the player can parse, so loading fails with the parsing error
     * checked below.
     */
    private static String randomFile() throws Exception {
        return Files.write(Files.createTempFile("video", ".bin"), new byte[] {7, 1, 99})
            .toUri().toString();
    }

    @Test
    public void appLoadsLaunchPageAndMovesBackOnlyWithExtra() {
        WebView webView = app.findViewById(100); // the id Cordova gives its WebView
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(app).isTaskMovedToBack());
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void playPassesExtrasAndRefusesBlankUrlOrOtherAction() throws Exception {
        // The CDN list is passed on unchanged as a string extra, escaped slashes included.
        String cdns = "[\"https:\\/\\/b.example\\/v.mp4\"]";
        plugin.execute("play", new JSONArray("[\"https://a.example/v.mp4\",\"video/mp4\"," + cdns + ",5000]"), cb);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://a.example/v.mp4", intent.getStringExtra("videoUrl"));
        assertEquals("video/mp4", intent.getStringExtra("mimeType"));
        assertEquals(cdns, intent.getStringExtra("ossCdnList"));
        assertEquals(5000L, intent.getLongExtra("stallTimeoutMs", 0));
        assertEquals("started", cb.last("event"));
        // The callback is kept open so later events reuse it.
        assertTrue(cb.results.get(0).getKeepCallback());
        assertTrue(ShadowLog.getLogsForTag(ExoPlayerPlugin.TAG).get(0).msg.contains("host=a.example"));

        // A whitespace-only URL is refused, and the error is the second result.
        plugin.execute("play", new JSONArray("[\" \"]"), cb);
        assertEquals("empty play url", cb.results.get(1).getStrMessage());
        plugin.execute("play", new JSONArray("[\"https://a.example/w.mp4\"]"), cb);
        // Each play gets a session id one higher than the last.
        assertEquals(intent.getIntExtra("sessionId", 0) + 1,
            shadowOf(app).getNextStartedActivity().getIntExtra("sessionId", 0));
        assertFalse(plugin.execute("pause", new JSONArray(), cb));
    }

    @Test
    public void errorsFallBackToCdnThenFailOnce() throws Exception {
        String cdn = randomFile();
        // An empty MIME type is left unset, and a timeout of 0 turns stall checks off, so only
        // errors drive the fallback.
        play(cb, randomFile(), "", new JSONArray(List.of(cdn)), 0);
        // Waits up to 200 × 50 ms = 10 s for "started" plus "failed".
        for (int i = 0; i < 200 && cb.results.size() < 2; i++) advance(50);
        assertEquals(2, cb.results.size());
        assertEquals("ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", cb.last("code"));
        assertEquals(cdn, cb.last("cdn"));
        assertFalse(ExoPlayerPlugin.hasPendingCallback());
    }

    @Test
    public void stallAndCloseEndTheNewestSessionOnly() throws Exception {
        // The player stays buffering against this server, so only the stall timer can end the
        // session.
        try (ServerSocket silent = new ServerSocket(0)) { // accepts and never answers
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/v.mp4";
            var older = play(new Recorder(), url);
            play(cb, url, "", JSONObject.NULL, 500);
            // Destroying the older session must not add a result to the newer session's callback.
            older.destroy();
            // 400 ms is under the 500 ms timeout; the next 200 ms takes it past.
            advance(400);
            assertEquals(1, cb.results.size());
            advance(200);
            assertEquals("failed", cb.last("event"));
            assertEquals("STALL_TIMEOUT", cb.last("code"));

            // Closing right away sends "closed" to the newest callback.
            play(cb, url).destroy();
            assertEquals("closed", cb.last("event"));
        }
    }
}
