/*
 * Runs one periodic check loop per monitored site on its own thread. run first sets nextCheckTime:
 * from the latest stored record when its status is not 1, otherwise to the current time. It then
 * alternates check and waitUntilDue until stopRequested is set. check clears the status and
 * reports it to the service, lets the superclass run the test, then decides whether the outcome
 * should raise a notification. Finally it schedules the next check intervalSeconds after the check
 * started.
 */
package org.obvodex.android.netmonitor.helpers;

import android.util.Log;

import org.obvodex.android.netmonitor.MonitorService;

public final class MonitorThread extends SiteChecker implements Runnable {  
  public    long    nextCheckTime = 0;
  public    Thread  thread        = null;
  
  /**
   * Volatile so that a stop written from another thread is seen by the loops in run and
   * waitUntilDue without locking.
   */
  public volatile boolean stopRequested = false;
  
  public MonitorThread(final MonitorService service, final MonitoredSite site) {
    super(service, site);
    // The thread is only created here and must be started by the owner of the monitor.
    thread = new Thread(this);
  }
  
  private void waitUntilDue(){
    long t = System.currentTimeMillis();
    while (t<nextCheckTime && !stopRequested){
      // Sleeping at most MAX_SLEEP_MILLIS at a time means the countdown is resent and
      // stopRequested is rechecked at least that often.
      final long delay = Math.min(nextCheckTime-t, Constants.MAX_SLEEP_MILLIS);
      service.sendCountdown(this);
      
      try {
        Thread.sleep(delay);      
      } catch (InterruptedException e) {
        Log.w("MonitorService", "Monitor " + site.url + " was interrupted.");
        service.notifyStatusChange(this, true);
      }
      t = System.currentTimeMillis();
    }
  }
  
  @Override
  public final void check(){
    final long now        = System.currentTimeMillis();
    final int  prevStatus = status;
    status = 0;
    service.sendCountdown(this);
    service.sendStatusMessage(this);
    
    super.check();
    
    // Statuses other than 2 and 3 keep alertOnChange as the notify flag.
    boolean notify = site.alertOnChange;
    switch (status){
      case 2: // down
        
        //Notified only when the status changed
        notify = (prevStatus != status);
        
        break;
        
      case 3: // up
        
        //Not notified after no previous test, after an unknown status without change alerts, or without change
        notify = !(prevStatus == -1 || (prevStatus == 1 && !site.alertOnChange) || (prevStatus == status));
        
        break;
    }
    
    service.notifyStatusChange(this, notify);
    
    nextCheckTime = now + (site.intervalSeconds*1000); 
    Log.i("Scheduled monitor", "Monitoring " + site.url + ": status former=" + prevStatus + " ; current=" + status);    
  }
  
  @Override
  public final void run() {
    //Attempting to retrieve a last test found in logs
    final StatRecord record = StatRecord.findLatest(service, site.url);
    // A stored status of 1 is ignored, so the first check runs at once.
    if (record != null && record.status != 1){
      nextCheckTime = record.timestamp.getTime() + (site.intervalSeconds*1000);
      status        = record.status;
      statusMessage = record.message;
      Log.i("Monitor", "Monitoring " + site.url + ": status retrieved from logs:" + status);
      this.waitUntilDue();
    } else {
      nextCheckTime = System.currentTimeMillis();
    }
    
    //Main loop
    do {
      this.check();
      this.waitUntilDue();
    } while (!stopRequested);
  }
  
}
