/*
 * The start: runs the app under Robolectric against RemoteHosts over DATA (-Ddata, default
 * stubs/data) and hands it the calls in -Dcalls, as the WebView's page would, printing each reply.
 * mvn -q test -Dtest=Launch -Dcalls="refresh;football 2026-12-16;crest URL;open URL;back"
 */
package com.evvono.combined;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        RemoteHosts hosts = new RemoteHosts(new File(System.getProperty("data", "stubs/data")));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.web);
            System.out.println("loaded " + web.getLastLoadedUrl());
            for (String call : System.getProperty("calls", "").split(";")) {
                String[] words = call.trim().split(" +");
                if (words[0].isEmpty()) continue;
                System.out.println("> " + call.trim());
                if (words[0].equals("crest")) {
                    WebResourceResponse crest = web.getWebViewClient().shouldInterceptRequest(activity.web, words[1]);
                    if (crest == null) { System.out.println("loads normally"); continue; }
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    BitmapFactory.decodeStream(crest.getData(), null, size);
                    System.out.println("status " + crest.getStatusCode() + " " + crest.getMimeType() + " " + size.outWidth + "x" + size.outHeight);
                    continue;
                }
                if (words[0].equals("open")) {
                    System.out.println("cancelled " + web.getWebViewClient().shouldOverrideUrlLoading(activity.web, words[1]) + ", started " + shadowOf(activity).getNextStartedActivity());
                    continue;
                }
                String script = web.getLastEvaluatedJavascript(), url = web.getLastLoadedUrl();
                if (words[0].equals("back")) activity.onBackPressed();
                else if (words[0].equals("request")) ((Bridge52) web.getJavascriptInterface("OddpicksSafe52")).request(words[1], words[2]);
                else {
                    Object page = web.getJavascriptInterface("OddpicksPublic");
                    Method method = page.getClass().getMethod(words[0], Arrays.stream(words).skip(1).map(w -> String.class).toArray(Class[]::new));
                    method.setAccessible(true);
                    method.invoke(page, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                }
                List<String> replies = replies(web, script, url, 5000);
                if (replies.isEmpty()) System.out.println("(no reply)");
                for (String reply : replies) System.out.println(reply);
            }
        } finally {
            hosts.stop();
        }
    }

    /**
     * Runs the main looper's tasks as the app's workers post them, and returns each script the
     * WebView evaluated or URL it loaded after the given ones, once a reply has come
     * and the looper is idle, or when the time is up. Scripts are told apart by identity, so the
     * same text evaluated again counts as a new reply.
     */
    static List<String> replies(ShadowWebView web, String script, String url, long millis) throws InterruptedException {
        List<String> replies = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (true) {
            if (web.getLastEvaluatedJavascript() != script) replies.add(script = web.getLastEvaluatedJavascript());
            if (web.getLastLoadedUrl() != url) replies.add(url = web.getLastLoadedUrl());
            if (!looper.isIdle()) { looper.runOneTask(); continue; }
            if (!replies.isEmpty() || System.currentTimeMillis() > end) return replies;
            Thread.sleep(20);
        }
    }
}
