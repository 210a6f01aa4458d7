/*
 * Lets a page in a WebView fetch JSON from a fixed set of routes and get the answer through a
 * JavaScript callback. request checks the id and path and queues the fetch on a small pool.
 * perform makes the HTTPS call off the UI thread and wraps the outcome as status, body and
 * retryAfter. deliver moves to the UI thread and calls window.bridge52Result with the id and that
 * payload.
 */
package com.evvono.combined;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Bridge52 {
    private final Activity activity;
    private final WebView web;
    /**
     * Four threads and 24 queued tasks; once 4 are running and 24 are waiting, further submissions
     * are rejected.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(24));

    public Bridge52(Activity activity, WebView web) { this.activity = activity; this.web = web; }

    // Whitelist of routes the page may request through the bridge.
    public static boolean allowed(String p) {
        // Null or over-long paths are refused before any regex runs; matches needs the whole
        // string to fit, so query parameters must come in exactly the order shown.
        if (p == null || p.length() > 240) return false;
        return p.matches("/v1/(football|basketball)/events\\?date=20[0-9]{2}-[0-9]{2}-[0-9]{2}(&offset=[0-9]{1,5})?")
            || p.matches("/v1/(football|basketball)/events/[0-9]{1,12}/players-season\\?side=(home|away)&offset=[0-9]{1,5}(&history=1)?")
            || p.matches("/v1/football/events/[0-9]{1,12}/(players|goalkeepers|availability)")
            || p.matches("/v1/football/events/[0-9]{1,12}/players-domestic\\?side=(home|away)&offset=0")
            || p.matches("/assets/data/prediction2411/[0-9]{1,12}\\.json")
            || p.matches("/assets/data/infocards2411/(tipsaudit-registry|tipsaudit|nba-registry|nba-absences)\\.json");
    }

    @JavascriptInterface
    public void request(final String id, final String path) {
        // Ids must be r plus 1 to 10 digits, such as r17; anything else, or a refused path, is
        // dropped with no reply.
        if (id == null || !id.matches("r[0-9]{1,10}") || !allowed(path)) return;
        try {
            pool.execute(new Runnable() { @Override public void run() { perform(id, path); } });
        } catch (RejectedExecutionException e) {
            // A saturated pool still answers this id, with status 503 and a 60 second retry hint.
            deliver(id, "{\"status\":503,\"body\":\"\",\"error\":\"queue_full\",\"retryAfter\":\"60\"}");
        }
    }

    private void perform(String id, String path) {
        HttpsURLConnection conn = null;
        InputStream in = null;
        try {
            // Paths under /v1/ go to the API host; the asset JSON files go to the other host.
            String base = path.startsWith("/v1/") ? "https://api-backend.example" : "https://site-assets.example";
            conn = (HttpsURLConnection) new URL(base + path).openConnection();
            conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json"); conn.setRequestProperty("User-Agent", "OddpicksPreview/0.52");
            int status = conn.getResponseCode(); String ct = conn.getContentType();
            // A missing or non-JSON content type ends in the network error reply, even for error
            // statuses.
            if (ct == null || !ct.toLowerCase(Locale.ROOT).contains("application/json")) throw new Exception("content_type");
            in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; long deadline = System.currentTimeMillis() + 25000;
            // The size check runs after each chunk, so the buffer can pass 4,000,000 bytes by up
            // to 8192 before failing.
            if (in != null) for (int n; (n = in.read(buf)) != -1;) { out.write(buf, 0, n); if (out.size() > 4000000 || System.currentTimeMillis() > deadline) throw new Exception("response_limit"); }
            // An empty body passes; a non-empty one must start with { or [ after trimming but is
            // not parsed further.
            String body = out.toString("UTF-8"); if (body.length() > 0) { String b = body.trim(); if (!(b.startsWith("{") || b.startsWith("["))) throw new Exception("not_json"); }
            JSONObject mirror = new JSONObject(); mirror.put("status", status); mirror.put("body", body); String retry = conn.getHeaderField("Retry-After"); mirror.put("retryAfter", retry == null ? "" : retry);
            deliver(id, mirror.toString());
        } catch (Exception e) {
            // Any failure collapses to status 0 with no further detail.
            deliver(id, "{\"status\":0,\"body\":\"\",\"error\":\"network\",\"retryAfter\":\"\"}");
        } finally { try { if (in != null) in.close(); } catch (Exception ignored) {} if (conn != null) conn.disconnect(); }
    }

    private void deliver(final String id, final String payload) {
        // The reply is dropped once the WebView has left the bundled index page; the payload is
        // quoted, so the page receives it as a string.
        activity.runOnUiThread(new Runnable() { @Override public void run() { if (!"file:///android_asset/index.html".equals(web.getUrl())) return; web.evaluateJavascript("window.bridge52Result(" + JSONObject.quote(id) + "," + JSONObject.quote(payload) + ")", null); } });
    }
}
