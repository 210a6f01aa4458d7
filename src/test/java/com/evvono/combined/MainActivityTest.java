/*
 * Builds a fresh MainActivity under Robolectric for each test and checks what its WebView holds
 * right after setup: the asset page it loads, the two JavaScript bridges it registers, and the
 * page functions the app calls back into by name. It also checks that Back switches the page home
 * while the activity keeps running. Link clicks are cancelled in the WebView and opened elsewhere
 * through an ACTION_VIEW intent, leaving the loaded URL where it was.
 */
package com.evvono.combined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity already
     * through setup.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(activity.web);

    @Test
    public void opensTheAssetPageWithBothBridges() throws Exception {
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("OddpicksPublic") instanceof MainActivity.PublicData);
        assertTrue(web.getJavascriptInterface("OddpicksSafe52") instanceof Bridge52);
        String page;
        try (InputStream in = activity.getAssets().open("index.html")) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // The function name doubles as the failure message, so a failing run names the page
        // function that is not defined.
        for (String function : new String[] {"receivePublicData(", "publicDataFailed(", "receiveFootballData(", "receiveBsdDetail(", "receiveBasketball05(", "receiveAudit04(", "receivePlayers05(", "setPage("})
            assertTrue(function, page.contains("function " + function));
        assertTrue(page.contains("window.bridge52Result=function("));
    }

    @Test
    public void backReturnsHomeAndKeepsTheActivity() {
        activity.onBackPressed();
        // Back is turned into a page switch: this script is evaluated and, as the next line
        // checks, the activity is not finishing.
        assertEquals("setPage('par')", web.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksOpenInAnotherAppAndThePageStays() {
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, "https://tipsaudit.com/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://tipsaudit.com/", started.getDataString());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, "intent://elsewhere"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    }
}
