/*
 * Implements a Cordova plugin whose only action, "play", opens VideoPlayerActivity through an
 * Intent carrying the URL, MIME type, CDN list as a JSON string, stall timeout and a session id. A
 * static callback and a static session counter are shared by all instances and by emit, which
 * other classes in the package can call to push events back to JavaScript. Events keep the JS
 * callback open until a "failed" or "closed" event releases it, and each new play call bumps the
 * session so events tagged with an older id are dropped.
 */
package com.example.exoplayer;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS → 原生调用入口。
 */
public class ExoPlayerPlugin extends CordovaPlugin {

    static final String TAG = "iReadExoPlayer";
    /**
     * Holds the callback of the latest play call; it is cleared by a terminal event, a failed
     * launch or onDestroy.
     */
    private static CallbackContext playCallback;

    /**
     * Only events whose session id equals this value reach JavaScript.
     */
    private static int activeSession = 0;

    static void emit(int sessionId, String event, String code, String message, String cdn) {
        if (sessionId != activeSession) return; // discard events from stale sessions
        CallbackContext cb = playCallback;
        if (cb == null) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("event", event);
            if (code != null) obj.put("code", code);
            if (message != null) obj.put("message", message);
            if (cdn != null) obj.put("cdn", cdn);
        } catch (JSONException e) {
            Log.e(TAG, "emit build payload failed", e);
            return;
        }
        // Non-terminal events such as "started" keep the callback alive so later events can use
        // the same context.
        boolean terminal = "failed".equals(event) || "closed".equals(event);
        PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
        pr.setKeepCallback(!terminal);
        cb.sendPluginResult(pr);
        // After this, hasPendingCallback returns false until the next play call.
        if (terminal) playCallback = null;
    }

    /** 当前是否有未结束的 play 调用 */
    static boolean hasPendingCallback() {
        return playCallback != null;
    }

    /** 日志脱敏：只拼接 host/path，不含完整 URL 与查询参数 */
    private void logPlayUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath() != null ? uri.getPath() : "-";
            String ossCdn = uri.getQueryParameter("oss_cdn");
            boolean hasOssCdn = ossCdn != null && !ossCdn.isEmpty();
            Log.i(TAG, "plugin.play host=" + uri.getHost() + " path=" + path
                + " hasOssCdn=" + hasOssCdn);
            if (hasOssCdn) {
                Log.i(TAG, "plugin.play oss_cdn_host=" + Uri.parse(ossCdn).getHost());
            }
        } catch (Exception ignore) {
            // If parsing throws, only the URL length is logged, so no part of the URL reaches the
            // log.
            Log.i(TAG, "plugin.play len=" + url.length());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("play".equals(action)) {
            play(args, callbackContext);
            return true;
        }
        return false;
    }

    private void play(JSONArray args, CallbackContext callbackContext) {
        String url       = args.optString(0, "");
        String mimeType  = args.optString(1, "");
        JSONArray ossCdnList = args.optJSONArray(2);
        // A missing or non-numeric fourth argument gives a timeout of 0.
        long stallTimeoutMs = args.optLong(3, 0);

        if (url == null || url.trim().isEmpty()) {
            Log.e(TAG, "plugin.play empty url");
            callbackContext.error("empty play url");
            return;
        }

        logPlayUrl(url);

        // Pre-increment means the first session is 1, so the initial 0 never matches a real
        // session.
        int sessionId = ++activeSession;
        // This replaces any earlier callback without completing it; the earlier session's events
        // are then discarded by the id check in emit.
        playCallback = callbackContext;

        try {
            Intent intent = new Intent(cordova.getActivity(), VideoPlayerActivity.class);
            intent.putExtra("videoUrl", url);
            intent.putExtra("mimeType", mimeType);
            if (ossCdnList != null) {
                intent.putExtra("ossCdnList", ossCdnList.toString());
            }
            intent.putExtra("stallTimeoutMs", stallTimeoutMs);
            intent.putExtra("sessionId", sessionId);
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "plugin.play startActivity failed", e);
            // Clearing the callback here keeps hasPendingCallback from reporting a session that
            // never started.
            playCallback = null;
            callbackContext.error("start player failed: " + e.getMessage());
            return;
        }
        // 通知 JS 端播放器已启动
        emit(sessionId, "started", null, null, null);
    }

    @Override
    public void onDestroy() {
        // After this, emit returns without sending anything.
        playCallback = null;
        super.onDestroy();
    }
}
