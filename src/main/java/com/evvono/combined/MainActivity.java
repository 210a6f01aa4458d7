/*
 * Hosts one WebView page from the app's assets and gives its JavaScript a bridge that loads public
 * JSON feeds and team crest images on background threads. A page call into PublicData starts a
 * worker thread. The worker reads feeds through cachedFetch, which checks a persistent five-minute
 * store, an in-memory cache, a per-URL failure memo and a shared backoff window before calling
 * fetch. The worker then posts the result back by calling a named page function on the UI thread.
 * Every connect and read a worker makes comes out of one four-minute budget kept by
 * remainingMillis. The sportsBusy flag lets only one football or basketball load run at a time,
 * and football detail is accepted only for IDs a football load has already listed.
 */
package com.evvono.combined;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    // Football event IDs seen in the events feed; detail requests are limited to these.
    final Set<String> listedFootballIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * blockedUntil is a wall-clock time before which cachedFetch makes no uncached requests.
     * failedAt, cache and cacheTime are keyed by URL and guarded by synchronizing on cache. busy
     * guards refresh and sportsBusy guards the sport loads. refresh needs urls[0]; the other two
     * are optional.
     */
    volatile long blockedUntil=0; final HashMap<String,Long> failedAt=new HashMap<>(); final HashMap<String,String> cache=new HashMap<>(); final HashMap<String,Long> cacheTime=new HashMap<>(); final AtomicBoolean sportsBusy=new AtomicBoolean(false), busy=new AtomicBoolean(false); final String[] urls={"https://evvono.com/oddpicks/initial2111-1134.json","https://evvono.com/oddpicks/footballstats2111-1856.json","https://evvono.com/oddpicks/citymetrics2111-1140.json"};
    /**
     * Deadline per worker thread, set by the first remainingMillis call on it; since every request
     * starts a new thread, each request gets a fresh budget.
     */
    final ThreadLocal<Long> operationDeadline=new ThreadLocal<>();
    /**
     * Re-encoded PNG crest bytes keyed by request URL; it takes no new entries after 192 but keeps
     * the ones it has.
     */
    final Map<String,byte[]> crestCache=Collections.synchronizedMap(new HashMap<String,byte[]>());
    /**
     * Crest requests matching the team image pattern are answered by crestResponse, and all other
     * resources load normally. Any http or https link the page tries to follow opens in an
     * external app, and every navigation is cancelled by returning true, so the WebView only ever
     * shows the asset page.
     */
    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState); getWindow().setStatusBarColor(Color.rgb(9,14,11)); getWindow().setNavigationBarColor(Color.rgb(13,20,15)); web=new WebView(this); web.setBackgroundColor(Color.rgb(9,14,11)); web.clearCache(true); web.getSettings().setJavaScriptEnabled(true); WebView.setWebContentsDebuggingEnabled(false); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(true); web.getSettings().setAllowContentAccess(false); web.getSettings().setAllowFileAccessFromFileURLs(false); web.getSettings().setAllowUniversalAccessFromFileURLs(false); web.setWebViewClient(new WebViewClient(){ @Override public WebResourceResponse shouldInterceptRequest(WebView v,String u){if(u.matches("https://sports\\.bzzoiro\\.com/img/team/[0-9]+/(\\?bg=transparent)?")) return crestResponse(u);return null;} @Override public boolean shouldOverrideUrlLoading(WebView v,String u){if(u.startsWith("https://")||u.startsWith("http://")){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}catch(Exception e){}} return true;}}); web.addJavascriptInterface(new PublicData(),"OddpicksPublic"); web.addJavascriptInterface(new Bridge52(this,web),"OddpicksSafe52"); setContentView(web); web.loadUrl("file:///android_asset/index.html");}
    // Connects, reads, and total work must fit one operation budget.
    int remainingMillis() throws SocketTimeoutException{
        Long end=operationDeadline.get();
        // The first call on a thread starts a 240000 ms budget, and later calls count down from
        // it.
        if(end==null){end=System.currentTimeMillis()+240000;operationDeadline.set(end);}
        // Example: with 1500 ms left it returns 1500; at or past the deadline it throws, which
        // aborts the current fetch.
        long remain=end-System.currentTimeMillis(); if(remain<=0) throw new SocketTimeoutException("Operation timeout"); return (int)Math.min(remain,Integer.MAX_VALUE);
    }
    String cachedFetch(String u)throws Exception{
        // Fails early if this thread's budget is already spent, even when the data is cached.
        remainingMillis();
        // Entries younger than 300000 ms (five minutes) count as fresh in both caches.
        long soft=300_000L;

        // Public reports are stored locally by URL, with body and fetch time.
        SharedPreferences prefs=getSharedPreferences("public-cache",MODE_PRIVATE);

        // 0 means nothing is stored for this URL.
        long storedAt=prefs.getLong("at2:"+u,0);

        // A fresh stored body is returned before the backoff and failure checks, so it is still
        // served during a backoff.
        if(storedAt>0&&System.currentTimeMillis()-storedAt<soft&&prefs.contains("body2:"+u))
            return prefs.getString("body2:"+u,"");

        // fetch sets this after a 429 or 503 from any host, so it blocks every URL that has no
        // fresh copy.
        if(System.currentTimeMillis()<blockedUntil)throw new Exception("Backoff");
        // A URL that failed less than 60 s ago fails again without a request; the in-memory copy
        // serves the case where the stored copy is missing.
        synchronized(cache){ Long f=failedAt.get(u); if(f!=null&&System.currentTimeMillis()-f<60000)throw new Exception("Recent failure"); Long t=cacheTime.get(u); if(t!=null&&System.currentTimeMillis()-t<soft)return cache.get(u);}
        // Every failure, including budget timeouts and HTTP errors, stamps failedAt before it is
        // rethrown to the caller.
        final String b;try{b=fetch(u);}catch(Exception e){synchronized(cache){failedAt.put(u,System.currentTimeMillis());Log.w("OddpicksNetwork",e.getClass().getSimpleName()+": "+e.getMessage());}throw e;}
        synchronized(cache){cache.put(u,b);cacheTime.put(u,System.currentTimeMillis());}
        // Stores body and time so a fresh copy is also found by later loads through the preference
        // store.
        prefs.edit().putLong("at2:"+u,System.currentTimeMillis()).putString("body2:"+u,b).apply();
        return b;
    }
    /**
     * Fetches a crest, checks that it decodes to a non-blank image and returns it as a 96 by 96
     * PNG; any failure gives an empty 404 so the page shows no image.
     */
    WebResourceResponse crestResponse(String u){
        try{
            byte[] data=crestCache.get(u);
            if(data==null){
                HttpsURLConnection c=(HttpsURLConnection)new URL(u).openConnection();
                try{
                    // Redirects are not followed, so a redirect is a non-200 answer and counts as
                    // missing.
                    c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent","OddpicksPreview/0.5");
                    if(c.getResponseCode()!=200)throw new Exception("Missing crest");
                    InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int count;
                    // Caps the download at about 500000 bytes, checked after each chunk.
                    while((count=in.read(buffer))!=-1){out.write(buffer,0,count);if(out.size()>500_000)throw new Exception("Image too large");}
                    in.close();
                    Bitmap image=BitmapFactory.decodeByteArray(out.toByteArray(),0,out.size());
                    if(image==null)throw new Exception("Image decode");
                    image=Bitmap.createScaledBitmap(image,96,96,true);
                    // Sample every third pixel; a crest needs a few visible, non-white pixels.
                    int ink=0;
                    // 32 by 32 = 1024 samples. A pixel counts when its alpha is over 24 and any
                    // colour channel is under 245, so transparent and near-white pixels do not
                    // count.
                    for(int y=0;y<96;y+=3)for(int x=0;x<96;x+=3){int p=image.getPixel(x,y);if(Color.alpha(p)>24&&(Color.red(p)<245||Color.green(p)<245||Color.blue(p)<245))ink++;}
                    if(ink<4)throw new Exception("Blank crest");
                    ByteArrayOutputStream png=new ByteArrayOutputStream();image.compress(Bitmap.CompressFormat.PNG,100,png);data=png.toByteArray();
                    // Once 192 crests are cached, new crests are still served but are downloaded
                    // again on every request.
                    if(crestCache.size()<192)crestCache.put(u,data);
                }finally{c.disconnect();}
            }
            return new WebResourceResponse("image/png",null,new ByteArrayInputStream(data));
        }catch(Exception e){return new WebResourceResponse("image/png",null,404,"Not Found",new HashMap<String,String>(),new ByteArrayInputStream(new byte[0]));}
    }
    /**
     * Downloads one URL over HTTPS as a UTF-8 string, with every timeout clipped to this thread's
     * remaining budget.
     */
    String fetch(String u)throws Exception{
        HttpsURLConnection c=(HttpsURLConnection)new URL(u).openConnection();
        // Connect waits at most 10 s and reads at most 45 s, or less when the budget is shorter; a
        // redirect fails as a non-200 code.
        c.setConnectTimeout(Math.min(10000,remainingMillis()));c.setReadTimeout(Math.min(45000,remainingMillis()));c.setInstanceFollowRedirects(false);c.setRequestProperty("Accept","application/json");c.setRequestProperty("User-Agent","OddpicksPreview/0.5");
        try{
            // On 429 or 503 the backoff is Retry-After seconds times 1000, at least 60000 ms; a
            // missing or non-numeric header gives one hour. Example: Retry-After 30 gives
            // max(60000, 30000) = 60000 ms.
            int code=c.getResponseCode(); if(code==429||code==503){long wait=3600000;try{wait=Math.max(60000,Long.parseLong(c.getHeaderField("Retry-After"))*1000);}catch(Exception e){} blockedUntil=System.currentTimeMillis()+wait;} if(code!=200)throw new Exception("HTTP "+code);
            c.setReadTimeout(Math.min(45000,remainingMillis()));InputStream in=c.getInputStream();
            try{
                ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;
                while(true){
                    // Reset before every read so a slow stream cannot outlive the overall budget.
                    c.setReadTimeout(Math.min(45000,remainingMillis()));
                    n=in.read(b);
                    // Throws if the budget ran out during the read.
                    remainingMillis();
                    if(n==-1)break;
                    out.write(b,0,n);
                    // Bodies over 4000000 bytes are rejected, not truncated.
                    if(out.size()>4_000_000) throw new Exception("Response too large");
                }
                return out.toString("UTF-8");
            }finally{
                in.close();
            }
        }finally{
            c.disconnect();
        }
    }
    /**
     * Back never closes the activity; it calls setPage('par') in the page.
     */
    @Override public void onBackPressed(){web.evaluateJavascript("setPage('par')",null);}
    /**
     * Exposed to page JavaScript as OddpicksPublic. Each method checks its input on the calling
     * thread, does its network work on a new thread and replies through a page callback on the UI
     * thread.
     */
    class PublicData{
        @JavascriptInterface public void football(final String day){
            // A malformed date is dropped, and the page gets no reply.
            if(!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))return;
            // If another sport load holds sportsBusy, the call is ignored with no callback.
            // Otherwise result always reaches receiveFootballData; on failure it carries complete
            // false and an error reason, and sportsBusy is cleared before the reply is posted.
            if(sportsBusy.compareAndSet(false,true))new Thread(new Runnable(){public void run(){
                final JSONObject result=new JSONObject();
                try{result.put("day",day);JSONArray events=new JSONArray();String checkedAt=null;
                boolean complete=false;int pages=0,offset=0;
                // Reads event pages until one reports complete. Offsets must rise in steps of 200
                // up to 2000, so offsets 0, 200, ..., 2000 match the 11-page limit. Each event ID
                // is recorded so footballDetail will accept it. A truncated page, a wrong origin
                // or an impossible next offset fails the whole load.
                while(!complete&&pages<11){JSONObject page=new JSONObject(cachedFetch("https://bp-apk-bsd.pages.dev/v1/football/events?date="+day+"&offset="+offset));if(!page.has("schema_version")||!"BSD".equals(page.optString("origin")))throw new Exception("Unknown schema");JSONArray pageEvents=page.getJSONArray("events");for(int i=0;i<pageEvents.length();i++){JSONObject e=pageEvents.getJSONObject(i);events.put(e);listedFootballIds.add(e.getString("id"));}JSONObject pg=page.getJSONObject("pagination");complete=pg.optBoolean("complete",false);if(pg.optBoolean("truncated",false))throw new Exception("Truncated pagination");checkedAt=page.optString("checked_at",checkedAt);pages++;if(!complete){if(pg.isNull("next_offset"))throw new Exception("Incomplete pagination");int next=pg.getInt("next_offset");if(next<=offset||next>2000||next%200!=0)throw new Exception("Invalid pagination");offset=next;}}
                // checked_at comes from the last page that had one. After that, up to four summary
                // pages at offsets 0 to 600 are read. summary_complete is true only if a page
                // reported complete and the last page was not truncated. If the summary fails, the
                // event list is still sent.
                if(!complete)throw new Exception("Incomplete pagination");result.put("events",events);result.put("complete",true);result.put("checked_at",checkedAt);result.put("pages",pages);
                // A failed summary still leaves the complete event list.
                try{JSONArray summary=new JSONArray();int summaryOffset=0;boolean summaryPartial=false,summaryComplete=false;for(int summaryPage=0;summaryPage<4&&!summaryComplete;summaryPage++){JSONObject page=new JSONObject(cachedFetch("https://bp-apk-bsd.pages.dev/v1/football/summary?date="+day+"&offset="+summaryOffset));if(page.optInt("schema_version")!=2||!"BSD".equals(page.optString("origin")))throw new Exception("Summary schema");JSONArray pageEvents=page.getJSONArray("events");for(int i=0;i<pageEvents.length();i++)summary.put(pageEvents.getJSONObject(i));JSONObject pg=page.getJSONObject("pagination");summaryPartial=pg.optBoolean("truncated",false);summaryComplete=pg.optBoolean("complete",false);if(summaryComplete)continue;if(pg.isNull("next_offset"))break;int next=pg.getInt("next_offset");if(next<=summaryOffset||next>600||next%200!=0)throw new Exception("Summary pagination");summaryOffset=next;}result.put("summary",summary);result.put("summary_complete",summaryComplete&&!summaryPartial);result.put("summary_truncated",summaryPartial);}catch(Exception e){result.put("summary_complete",false);}
                }catch(Exception e){try{result.put("complete",false);}catch(Exception ignored){}String reason=e.getClass().getSimpleName()+": "+e.getMessage();try{result.put("error",reason);}catch(JSONException x){throw new RuntimeException(x);}Log.w("OddpicksNetwork",reason);}
                finally{sportsBusy.set(false);runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receiveFootballData("+JSONObject.quote(result.toString())+")",null);}});}
            }}).start();}
        /**
         * Only digit IDs already listed by a football load are fetched. It shares sportsBusy, so
         * it is ignored while any sport load runs.
         */
        @JavascriptInterface public void footballDetail(final String rawId){
            if(!rawId.matches("[0-9]{1,12}")||!listedFootballIds.contains(rawId)||!sportsBusy.compareAndSet(false,true))return;
            // On failure the page still gets a small error object carrying the ID; the ID is
            // digits only, so it is a valid JSON number.
            new Thread(new Runnable(){public void run(){String json;try{json=cachedFetch("https://bp-apk-bsd.pages.dev/v1/football/events/"+rawId);}catch(Exception e){json="{\"error\":true,\"event\":{\"id\":"+rawId+"}}";}finally{sportsBusy.set(false);}final String body=json;runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receiveBsdDetail("+JSONObject.quote(body)+")",null);}});}}).start();}
        /**
         * Has no busy guard, so calls can overlap; any failure replies with an error object.
         */
        @JavascriptInterface public void audit(){new Thread(new Runnable(){public void run(){String j="{\"error\":true}";try{j=cachedFetch("https://tipsaudit.com/api/v1/predictions");}catch(Exception e){}final String b=j;runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receiveAudit04("+JSONObject.quote(b)+")",null);}});}}).start();}
        /**
         * Same as basketball.
         */
        @JavascriptInterface public void sports(String day){basketball(day);}
        /**
         * Makes one request without pagination; a failure replies with an error object, and
         * sportsBusy is cleared before the reply.
         */
        @JavascriptInterface public void basketball(String day){if(!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))return;if(!sportsBusy.compareAndSet(false,true))return;new Thread(new Runnable(){public void run(){String j="{\"error\":true}";try{j=cachedFetch("https://bp-apk-bsd.pages.dev/v1/basketball/events?date="+day);}catch(Exception e){}finally{sportsBusy.set(false);}final String b=j;runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receiveBasketball05("+JSONObject.quote(b)+")",null);}});}}).start();}
        /**
         * For each side, reads season pages at offsets rising in steps of 8 up to 240, at most 31
         * pages. A page is rejected if its sport, event_id or side differ from the request, or if
         * its missing list is absent or non-empty. sample_size copies pagination total_matches,
         * and checked_at ends as the away side's snapshot time. For football, current availability
         * is copied onto historical players with the same id, and a failure there is ignored. Any
         * other failure replies with an error object naming the exception.
         */
        @JavascriptInterface public void players(final String sport,final String id){if((!sport.equals("football")&&!sport.equals("basketball"))||!id.matches("[0-9]{1,12}"))return;new Thread(new Runnable(){public void run(){String j;try{JSONObject out=new JSONObject();out.put("sport",sport);out.put("event_id",Long.parseLong(id));out.put("season_complete",true);JSONObject teams=new JSONObject();for(String side:new String[]{"home","away"}){JSONObject sideJson=null;int offset=0;boolean done=false;for(int page=0;page<31;page++){sideJson=new JSONObject(cachedFetch("https://bp-apk-bsd.pages.dev/v1/"+sport+"/events/"+id+"/players-season?side="+side+"&offset="+offset));if(!sideJson.optString("sport").equals(sport)||!sideJson.optString("event_id").equals(id)||!sideJson.optString("side").equals(side)||sideJson.optJSONArray("missing")==null||sideJson.getJSONArray("missing").length()>0)throw new Exception("Incomplete season");JSONObject pg=sideJson.getJSONObject("pagination");done=pg.optBoolean("complete",false);if(done){if(!pg.isNull("next_offset"))throw new Exception("Season pagination");break;}if(pg.isNull("next_offset"))throw new Exception("Incomplete season");int next=pg.getInt("next_offset");if(next<=offset||next>240||next%8!=0)throw new Exception("Season pagination");offset=next;}if(!done||sideJson==null)throw new Exception("Incomplete season");sideJson.put("sample_size",sideJson.getJSONObject("pagination").getInt("total_matches"));sideJson.put("current_roster_verified",false);teams.put(side,sideJson);out.put("checked_at",sideJson.optString("snapshot_created_at"));}out.put("teams",teams);if(sport.equals("football")){try{JSONObject current=new JSONObject(cachedFetch("https://bp-apk-bsd.pages.dev/v1/football/events/"+id+"/players"));for(String side:new String[]{"home","away"}){JSONArray cur=current.getJSONObject("teams").getJSONObject(side).getJSONArray("players");JSONArray hist=teams.getJSONObject(side).getJSONArray("players");for(int i=0;i<hist.length();i++)for(int k=0;k<cur.length();k++){JSONObject p=hist.getJSONObject(i),c=cur.getJSONObject(k);if(c.optLong("id")==p.optLong("id")&&c.has("availability"))p.put("availability",c.get("availability"));}}}catch(Exception e){}}j=out.toString();}catch(Exception e){j="{\"error\":true,\"sport\":\""+sport+"\",\"event_id\":"+id+",\"reason\":"+JSONObject.quote(e.getClass().getSimpleName()+": "+e.getMessage())+"}";}final String b=j;runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receivePlayers05("+JSONObject.quote(b)+")",null);}});}}).start();}
        /**
         * Guarded by busy, apart from sportsBusy. urls[0] goes straight to fetch, skipping caches,
         * backoff and the failure memo; if it fails, the whole refresh ends in publicDataFailed
         * with either "HTTP nnn" or the exception class. The other feeds are optional: urls[1] and
         * urls[2] go under stats and metrics. readings is the first prediction feed with every key
         * of the football feed copied over it, so the football value wins on a shared key.
         */
        @JavascriptInterface public void refresh(){if(!busy.compareAndSet(false,true))return;new Thread(new Runnable(){public void run(){try{JSONObject all=new JSONObject();all.put("initial",new JSONObject(fetch(urls[0])));for(int i=1;i<urls.length;i++){try{all.put(new String[]{"initial","stats","metrics"}[i],new JSONObject(cachedFetch(urls[i])));}catch(Exception e){}}try{all.put("editorial",new JSONObject(cachedFetch("https://evvono.com/data/editorial-picks/latest.json")));}catch(Exception e){}try{JSONObject independent=new JSONObject(cachedFetch("https://evvono.com/oddpicks/prediction2111-1715.json"));JSONObject football=new JSONObject(cachedFetch("https://evvono.com/oddpicks/footballprediction2111-1845.json"));for(Iterator<String> it=football.keys();it.hasNext();){String k=it.next();independent.put(k,football.get(k));}all.put("readings",independent);}catch(Exception e){}final String result=all.toString();runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("receivePublicData("+JSONObject.quote(result)+")",null);}});}catch(Exception e){String reason=e.getMessage()!=null&&e.getMessage().matches("HTTP [0-9]{3}")?e.getMessage():e.getClass().getSimpleName();Log.w("OddpicksNetwork","Public refresh: "+reason);runOnUiThread(new Runnable(){public void run(){web.evaluateJavascript("publicDataFailed("+JSONObject.quote(reason)+")",null);}});}finally{busy.set(false);}}}).start();}
    }
}
