/*
 * Plays one video full screen, moving through a list of source URLs until one plays or the list
 * runs out. onCreate builds the list and the player, then calls next, which loads the current
 * source. Player errors and a stall timer both call next to advance. The stall timer is re-armed
 * on every playback state change, but only while the player is buffering. The plugin is told
 * "failed" when every source has been tried, and "closed" when the activity is destroyed.
 */
package com.example.exoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** 全屏播放；出错或卡顿超时就换下一个 CDN 地址。 */
public class VideoPlayerActivity extends Activity {

    private final List<String> sources = new ArrayList<>();
    /**
     * Posted on the surface's handler by watchStall, so it runs on the main thread once the
     * timeout passes.
     */
    private final Runnable stallCheck = () -> next("STALL_TIMEOUT", "buffering timed out");
    private SurfaceView surface;
    private ExoPlayer player;
    private String mimeType;
    private long stallTimeoutMs;
    private int sessionId;
    /**
     * Starts at -1 so the first next() call moves to index 0, the primary URL.
     */
    private int index = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The primary URL comes first and the CDN entries follow it, so fallback tries them in
        // this order.
        sources.add(getIntent().getStringExtra("videoUrl"));
        mimeType = getIntent().getStringExtra("mimeType");
        stallTimeoutMs = getIntent().getLongExtra("stallTimeoutMs", 0);
        sessionId = getIntent().getIntExtra("sessionId", 0);
        String ossCdnList = getIntent().getStringExtra("ossCdnList");
        try {
            // A missing list counts as empty. Malformed JSON is logged, and any entries added
            // before the exception are kept.
            JSONArray cdns = new JSONArray(ossCdnList != null ? ossCdnList : "[]");
            for (int i = 0; i < cdns.length(); i++) sources.add(cdns.getString(i));
        } catch (JSONException e) {
            Log.e(ExoPlayerPlugin.TAG, "player bad ossCdnList", e);
        }
        surface = new SurfaceView(this);
        setContentView(surface);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                next(error.getErrorCodeName(), error.getMessage());
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Each state change cancels the timer, then re-arms it only if the new state is
                // buffering, so every new buffering phase gets a fresh countdown.
                watchStall();
            }
        });
        next(null, null);
    }

    private void next(String code, String message) {
        // Cancels any pending timeout so a stall from the old source cannot skip the new one.
        surface.removeCallbacks(stallCheck);
        // With a URL and one CDN, size is 2: a first error moves index to 1, a second moves it to
        // 2 and reports sources[1], the last one tried.
        if (++index >= sources.size()) {
            ExoPlayerPlugin.emit(sessionId, "failed", code, message, sources.get(index - 1));
            finish();
            return;
        }
        MediaItem.Builder item = new MediaItem.Builder().setUri(sources.get(index));
        if (mimeType != null && !mimeType.isEmpty()) item.setMimeType(mimeType);
        player.setMediaItem(item.build());
        player.prepare();
        player.play();
        watchStall();
    }

    private void watchStall() {
        surface.removeCallbacks(stallCheck);
        // A timeout of 0, the default when the extra is absent, turns stall detection off.
        if (stallTimeoutMs > 0 && player.getPlaybackState() == Player.STATE_BUFFERING) {
            surface.postDelayed(stallCheck, stallTimeoutMs);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before release so a pending check cannot call next on a released player.
        surface.removeCallbacks(stallCheck);
        player.release();
        ExoPlayerPlugin.emit(sessionId, "closed", null, null, null);
        super.onDestroy();
    }
}
