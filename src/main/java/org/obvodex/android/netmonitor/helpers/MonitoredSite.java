/*
 * Holds one site's address, credentials, check interval and alert options, with defaults taken
 * from Constants.
 */
package org.obvodex.android.netmonitor.helpers;

import org.obvodex.android.util.TimeUtils;

/*
 * Class to store all wanted informations on a monitored site. 
 */
public final class MonitoredSite {
  public long    siteId          = -1;
  public String  url             = "";
  public String  login           = null;
  public String  password        = null;
  /**
   * The default interval is converted to seconds once here, since the scheduling code multiplies
   * by 1000.
   */
  public int     intervalSeconds = TimeUtils.toSeconds(Constants.DEFAULT_INTERVAL_VALUE, Constants.DEFAULT_INTERVAL_UNIT);
  public boolean alertOnDown    = Constants.DEFAULT_ALERT_ON_DOWN;
  public boolean alertOnUp      = Constants.DEFAULT_ALERT_ON_UP;
  public boolean alertOnError   = Constants.DEFAULT_ALERT_ON_ERROR;
  public boolean alertOnChange  = Constants.DEFAULT_ALERT_ON_CHANGE;
  public boolean enabled        = true;
  
  /**
   * Compares url, interval, the four alert flags, enabled, login and password, treating two nulls
   * as equal. siteId is not compared, so an edited copy with a different id still matches when its
   * settings are unchanged.
   */
  public final boolean isSameAs(final MonitoredSite other){
    if (! ((url==null && other.url==null) || (other.url!=null && other.url.equals(url)) ) ) {
      return false;
    }
    
    if (! (intervalSeconds==other.intervalSeconds && alertOnDown==other.alertOnDown &&
           alertOnUp==other.alertOnUp && alertOnError==other.alertOnError &&
           alertOnChange==other.alertOnChange && enabled==other.enabled) ) {
      return false;
    }
    
    if (! ((login==null && other.login==null) || (other.login!=null && other.login.equals(login)) ) ) {
      return false;
    }
    
    if (! ((password==null && other.password==null) || (other.password!=null && other.password.equals(password)) ) ) {
      return false;
    }
    
    return true;
  }

  @Override
  public final String toString(){
    return siteId+": "+url;
  }
}
