/*
 * Runnable that calls the page's publicDataFailed with the given reason, quoted as a JavaScript
 * string; run it on the UI thread.
 */
package com.evvono.combined;

import org.json.JSONObject;

final class PlayersFailure implements Runnable{
 private final MainActivity activity;
 private final String failure;
 PlayersFailure(MainActivity activity,String failure){
  this.activity=activity;
  this.failure=failure;
 }
 public void run(){
  activity.web.evaluateJavascript("publicDataFailed("+JSONObject.quote(failure)+")",null);
 }
}
