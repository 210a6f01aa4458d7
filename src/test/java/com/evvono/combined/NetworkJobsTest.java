package com.evvono.combined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The jobs that reach the remote hosts, through the app's bridges and RemoteHosts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * BSD is the host plus version prefix inside the data tree, so write(BSD +
     * "football/events/...") lands where RemoteHosts looks up requests to that host's /v1/ paths.
     */
    private static final String DAY = "2026-12-16", BSD = "bp-apk-bsd.pages.dev/v1/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Not final: the stored-copy test swaps in a second activity to show saved data outlives the
     * first one.
     */
    private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Stays null when a test fails before serve, which is why stopHosts checks it.
     */
    private RemoteHosts hosts;

    @After
    public void stopHosts() { if (hosts != null) hosts.stop(); }

    private void serve(File data) throws Exception { hosts = new RemoteHosts(data); }

    private void serveSample() throws Exception { serve(new File("stubs/data")); }

    /** Writes a file the stand-in answers, HOST/PATH/QUERY or HOST/PATH/index. */
    private void write(String path, byte[] body) throws Exception {
        // The last path part is the raw query, so "football/events/date=D&offset=0" answers GET
        // .../football/events?date=D&offset=0.
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private void write(String path, String body) throws Exception { write(path, body.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Builds a page holding a single event; the pagination fragment is spliced in raw, so
     * "\"complete\":true" gives "pagination":{"complete":true}.
     */
    private static String eventsPage(int id, String pagination) {
        return "{\"schema_version\":1,\"origin\":\"BSD\",\"events\":[{\"id\":" + id + "}],\"pagination\":{" + pagination + "}}";
    }

    /**
     * The object the page reaches as OddpicksPublic.
     */
    private MainActivity.PublicData page() { return (MainActivity.PublicData) shadowOf(activity.web).getJavascriptInterface("OddpicksPublic"); }

    /** Makes the call, waits for the one page function it calls and returns its arguments. */
    private List<Object> arguments(String function, Runnable call) throws Exception {
        List<String> replies = replies(call, 10000);
        // Exactly one reply is required, so a job that both evaluates a script and loads a URL, or
        // evaluates twice, fails here.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0), replies.get(0).startsWith(function + "("));
        // Skips "function(" and reads JSON values separated by commas: for
        // window.bridge52Result("r1","{...}") it reads "r1", sees ',', reads the second string,
        // then sees ')' and stops.
        JSONTokener tokener = new JSONTokener(replies.get(0).substring(function.length() + 1));
        List<Object> arguments = new ArrayList<>();
        do arguments.add(tokener.nextValue()); while (tokener.nextClean() == ',');
        return arguments;
    }

    /**
     * Payloads reach the page as a JSON string argument, so the first argument is parsed a second
     * time into an object.
     */
    private JSONObject json(String function, Runnable call) throws Exception { return new JSONObject((String) arguments(function, call).get(0)); }

    /**
     * A shorter window than the usual ten seconds keeps calls that must stay silent from slowing
     * the suite.
     */
    private void assertNoReply(Runnable call) throws Exception { assertTrue(replies(call, 1500).isEmpty()); }

    /** Makes the call and returns what the app sends the page within the given time. */
    private List<String> replies(Runnable call, long millis) throws Exception {
        ShadowWebView web = shadowOf(activity.web);
        // Taken before the call so Launch.replies counts only what changes after it.
        String script = web.getLastEvaluatedJavascript(), url = web.getLastLoadedUrl();
        call.run();
        return Launch.replies(web, script, url, millis);
    }

    @Test
    public void refreshSendsThePublicFeedsWithTheFootballReadingsOnTop() throws Exception {
        serveSample();
        JSONObject all = json("receivePublicData", () -> page().refresh());
        // Refresh merges each fetched feed under its own key in one object.
        for (String feed : new String[] {"initial", "stats", "metrics", "editorial"}) assertTrue(feed, all.has(feed));
        JSONObject readings = all.getJSONObject("readings");
        assertEquals("football", readings.getString("model"));
        // Readings map event ids to an outcome, tagged with the model that made them.
        assertEquals("home", readings.getString("101"));
        assertEquals("away", readings.getString("102"));
    }

    @Test
    public void footballDayJoinsItsPagesAndSummary() throws Exception {
        serveSample();
        JSONObject day = json("receiveFootballData", () -> page().football(DAY));
        // The sample day spans two pages, whose events are joined into one list of two.
        assertTrue(day.getBoolean("complete"));
        assertEquals(2, day.getJSONArray("events").length());
        assertEquals(2, day.getInt("pages"));
        assertEquals("2026-12-16T08:05:00Z", day.getString("checked_at"));
        assertEquals(2, day.getJSONArray("summary").length());
        assertTrue(day.getBoolean("summary_complete"));
    }

    @Test
    public void footballDetailOfAListedEvent() throws Exception {
        serveSample();
        // The day is loaded first so event 101 is among the listed events when its detail is asked
        // for.
        json("receiveFootballData", () -> page().football(DAY));
        assertEquals("Northbridge Park", json("receiveBsdDetail", () -> page().footballDetail("101")).getString("venue"));
    }

    @Test
    public void basketballDayThroughBothCalls() throws Exception {
        serveSample();
        assertEquals(501, json("receiveBasketball05", () -> page().basketball(DAY)).getJSONArray("events").getJSONObject(0).getInt("id"));
        // sports gives the same basketball reply as basketball for the same day.
        assertEquals(501, json("receiveBasketball05", () -> page().sports(DAY)).getJSONArray("events").getJSONObject(0).getInt("id"));
    }

    @Test
    public void auditPredictions() throws Exception {
        serveSample();
        assertEquals(101, json("receiveAudit04", () -> page().audit()).getJSONArray("predictions").getJSONObject(0).getInt("event_id"));
    }

    @Test
    public void playersOverTheSeasonWithCurrentAvailability() throws Exception {
        serveSample();
        JSONObject players = json("receivePlayers05", () -> page().players("football", "101"));
        JSONObject home = players.getJSONObject("teams").getJSONObject("home");
        // sample_size counts the matches the season figures cover, separate from each player's
        // current availability.
        assertEquals(14, home.getInt("sample_size"));
        assertEquals("doubtful", home.getJSONArray("players").getJSONObject(0).getString("availability"));
        assertEquals("injured", players.getJSONObject("teams").getJSONObject("away").getJSONArray("players").getJSONObject(0).getString("availability"));
        assertEquals("2026-12-16T06:10:00Z", players.getString("checked_at"));
    }

    @Test
    public void bridge52FetchesAWhitelistedRoute() throws Exception {
        serveSample();
        Bridge52 bridge = (Bridge52) shadowOf(activity.web).getJavascriptInterface("OddpicksSafe52");
        List<Object> result = arguments("window.bridge52Result", () -> bridge.request("r1", "/assets/data/prediction2411/101.json"));
        assertEquals("r1", result.get(0));
        JSONObject payload = new JSONObject((String) result.get(1));
        assertEquals(200, payload.getInt("status"));
        // The body is passed on as the served file's text, compared here as UTF-8.
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/site-assets.example/assets/data/prediction2411/101.json/index").toPath()), StandardCharsets.UTF_8), payload.getString("body"));
    }

    @Test
    public void crestIsServedAsA96PixelPng() throws Exception {
        serveSample();
        WebResourceResponse crest = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, "https://sports.bzzoiro.com/img/team/7/?bg=transparent");
        Bitmap image = BitmapFactory.decodeStream(crest.getData());
        // Whatever the crest host sends, the response the WebView gets must decode to a 96 by 96
        // image.
        assertEquals(96, image.getWidth());
        assertEquals(96, image.getHeight());
    }

    @Test
    public void footballRules() throws Exception {
        // Day one claims more pages but is rejected as invalid pagination, day two is complete yet
        // truncated, and day three is one clean page with no summary file.
        write(BSD + "football/events/date=2026-01-01&offset=0", eventsPage(1, "\"complete\":false,\"next_offset\":150"));
        write(BSD + "football/events/date=2026-01-02&offset=0", eventsPage(2, "\"complete\":true,\"truncated\":true"));
        write(BSD + "football/events/date=2026-01-03&offset=0", eventsPage(3, "\"complete\":true"));
        // An empty detail object for event 999 gets no reply at all.
        write(BSD + "football/events/999/index", "{}");
        serve(folder.getRoot());
        JSONObject invalid = json("receiveFootballData", () -> page().football("2026-01-01"));
        // A rejected day still replies, with complete false and the error text, instead of staying
        // silent.
        assertFalse(invalid.getBoolean("complete"));
        assertEquals("Exception: Invalid pagination", invalid.getString("error"));
        assertEquals("Exception: Truncated pagination", json("receiveFootballData", () -> page().football("2026-01-02")).getString("error"));
        JSONObject noSummary = json("receiveFootballData", () -> page().football("2026-01-03"));
        assertTrue(noSummary.getBoolean("complete"));
        assertEquals(3, noSummary.getJSONArray("events").getJSONObject(0).getInt("id"));
        // Without a summary file the day is still complete, only summary_complete is false.
        assertFalse(noSummary.getBoolean("summary_complete"));
        assertNoReply(() -> page().footballDetail("999"));
        // A date not written year first gets no reply.
        assertNoReply(() -> page().football("16-12-2026"));
    }

    @Test
    public void refreshNeedsOnlyTheFirstFeed() throws Exception {
        serve(folder.getRoot());
        // With no files at all, the first feed's 404 fails the whole refresh through
        // publicDataFailed, carrying the status text.
        assertEquals("HTTP 404", arguments("publicDataFailed", () -> page().refresh()).get(0));
        write("evvono.com/oddpicks/initial2111-1134.json/index", "{\"picks\":[]}");
        JSONObject all = json("receivePublicData", () -> page().refresh());
        // Once only the first feed exists, the others' 404s are left out rather than failing the
        // refresh, so the object holds just initial and no readings.
        assertEquals(1, all.length());
        assertTrue(all.has("initial"));
    }

    @Test
    public void playersRejectASeasonPageThatDoesNotMatch() throws Exception {
        // Each page claims a complete season for side home but breaks one rule: 201 says away, 202
        // names event 999 and 203 lists a missing entry.
        String[] pages = {"\"event_id\":201,\"side\":\"away\",\"missing\":[]", "\"event_id\":999,\"side\":\"home\",\"missing\":[]", "\"event_id\":203,\"side\":\"home\",\"missing\":[\"cup\"]"};
        for (int i = 0; i < pages.length; i++)
            write(BSD + "basketball/events/" + (201 + i) + "/players-season/side=home&offset=0", "{\"sport\":\"basketball\"," + pages[i] + ",\"pagination\":{\"complete\":true,\"total_matches\":8}}");
        serve(folder.getRoot());
        for (int id = 201; id <= 203; id++) {
            final String event = String.valueOf(id);
            JSONObject players = json("receivePlayers05", () -> page().players("basketball", event));
            assertTrue(players.getBoolean("error"));
            // Each rejection carries the requested event's id, so the page can tell which one
            // failed.
            assertEquals(id, players.getInt("event_id"));
            assertEquals("Exception: Incomplete season", players.getString("reason"));
        }
    }

    @Test
    public void storedCopyOutlivesTheFileAndTheBackoff() throws Exception {
        write("tipsaudit.com/api/v1/predictions/index", "{\"predictions\":[]}");
        write(BSD + "basketball/events/date=2026-12-16", "{\"events\":[]}");
        serve(folder.getRoot());
        assertTrue(json("receiveAudit04", () -> page().audit()).has("predictions"));
        // After this the host answers 404 for the audit URL.
        new File(folder.getRoot(), "tipsaudit.com/api/v1/predictions/index").delete();
        // A new activity shows the copy is stored beyond the first activity's memory.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(json("receiveAudit04", () -> page().audit()).has("predictions"));
        // With requests held off for a minute, audit still answers from its stored copy, while
        // basketball, never fetched before, has none and replies with an error.
        activity.blockedUntil = System.currentTimeMillis() + 60000;
        assertTrue(json("receiveAudit04", () -> page().audit()).has("predictions"));
        assertTrue(json("receiveBasketball05", () -> page().basketball(DAY)).getBoolean("error"));
    }

    @Test
    public void aFailedUrlFailsForAMinute() throws Exception {
        serve(folder.getRoot());
        // The first audit gets a 404 and replies with an error.
        assertTrue(json("receiveAudit04", () -> page().audit()).getBoolean("error"));
        write("tipsaudit.com/api/v1/predictions/index", "{\"predictions\":[]}");
        // The file now exists, yet the URL that just failed stays failed, so the reply is still an
        // error.
        assertTrue(json("receiveAudit04", () -> page().audit()).getBoolean("error"));
    }

    @Test
    public void bridge52Rules() throws Exception {
        // Allowed paths match known route shapes, with their query keys in a fixed order.
        for (String path : new String[] {"/v1/football/events?date=2026-12-16&offset=200", "/v1/basketball/events?date=2026-12-16",
                "/v1/basketball/events/7/players-season?side=away&offset=8&history=1", "/v1/football/events/7/goalkeepers",
                "/v1/football/events/7/players-domestic?side=home&offset=0", "/assets/data/prediction2411/7.json", "/assets/data/infocards2411/nba-absences.json"})
            assertTrue(path, Bridge52.allowed(path));
        // The same keys in another order, an unknown sub-route, other paths and null are all
        // refused.
        for (String path : new String[] {"/v1/football/events?offset=0&date=2026-12-16", "/v1/football/events/7/players?side=home", "/admin/users", null})
            assertFalse(path, Bridge52.allowed(path));
        serve(folder.getRoot());
        Bridge52 bridge = (Bridge52) shadowOf(activity.web).getJavascriptInterface("OddpicksSafe52");
        // The id x1 gets no reply at all, while r2 with the same path is answered.
        assertNoReply(() -> bridge.request("x1", "/assets/data/prediction2411/7.json"));
        List<Object> result = arguments("window.bridge52Result", () -> bridge.request("r2", "/assets/data/prediction2411/7.json"));
        JSONObject payload = new JSONObject((String) result.get(1));
        // A missing file is reported as status 0 with error network rather than as the host's 404.
        assertEquals(0, payload.getInt("status"));
        assertEquals("network", payload.getString("error"));
    }

    @Test
    public void crestsThatAreBlankOrNoImageAnswerAnEmpty404() throws Exception {
        // An all-white 64 by 64 PNG stands for a blank crest.
        Bitmap white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        write("sports.bzzoiro.com/img/team/1/bg=transparent", png.toByteArray());
        // Team 2's file lacks the PNG signature, so it is served as JSON and is no image.
        write("sports.bzzoiro.com/img/team/2/bg=transparent", "{}");
        serve(folder.getRoot());
        for (String team : new String[] {"1", "2"}) {
            WebResourceResponse crest = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, "https://sports.bzzoiro.com/img/team/" + team + "/?bg=transparent");
            assertEquals(404, crest.getStatusCode());
            // read returning -1 shows the body is empty.
            assertEquals(-1, crest.getData().read());
        }
        // Player images are not intercepted: null lets the WebView load them normally.
        assertNull(shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, "https://sports.bzzoiro.com/img/player/7/"));
    }
}
