/*
 * Runnable that calls the page's publicDataFailed with no reason; run it on the UI thread.
 */
package com.evvono.combined;

final class AuditFailure implements Runnable{
 private final MainActivity activity;
 AuditFailure(MainActivity activity){
  this.activity=activity;
 }
 public void run(){
  activity.web.evaluateJavascript("publicDataFailed()",null);
 }
}
