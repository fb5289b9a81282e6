/*
 * Holds one logged check result: url, status, start time, message, round-trip time and an optional
 * location. The package-private constructor builds a record from a test that has just finished and
 * samples the last known network location. The public constructor rebuilds a record from stored
 * values. The static helpers share one lazily opened StatisticsDao: getDatabase opens it on first
 * use, and closeDatabase drops it. Any later list, find or delete call reopens it.
 */
package org.obvodex.android.netmonitor.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.obvodex.android.netmonitor.database.StatisticsDao;

public final class StatRecord {
  public final   String              url;
  public final   int                 status;
  public final   Date                timestamp;
  public final   String              message;
  public final   long                roundTripMillis;
  /**
   * -1 means no location or no accuracy was known, and latitude and longitude are then 0.
   */
  public final   float               accuracy;
  public final   double              latitude;
  public final   double              longitude;
  
  private static StatisticsDao database         = null;
  
  /**
   * Produces timestamps with milliseconds and a numeric zone offset, using Locale.US so that
   * digits stay ASCII.
   */
  private static final  SimpleDateFormat           DATE_FORMAT          = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
  
  
  StatRecord(final Context context, final String url, final long timestamp, final long timeOfTest, final int status, final String message){
    this.timestamp        = new Date(timestamp);
    this.url              = url;
    // timestamp is the test start, so a test started at 1000 and finished at 1250 records 250 ms.
    this.roundTripMillis  = timeOfTest - timestamp;
    this.status           = status;
    this.message          = message;
    
    Location location = null;
    // Below Android M, permissions are granted at install, so no check is needed. From M on, the
    // location is read only when coarse location access has been granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Takes the last cached network fix rather than requesting a new one, and the result may be
      // null.
      location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    if (location != null) {
      this.latitude  = location.getLatitude();
      this.longitude = location.getLongitude();
      // A fix without accuracy still keeps its coordinates, but -1 makes the stats list treat it
      // as having no location.
      this.accuracy  = (location.hasAccuracy()) ? location.getAccuracy() : -1;
    } else {
      this.latitude  = 0;
      this.longitude = 0;
      this.accuracy  = -1;
    }
  }
  
  public StatRecord(final String url, final long timestamp, final long roundTripTime, final double latitude, final double longitude, final float accuracy, final int status, final String message){
    this.url              = url;
    this.timestamp        = new Date(timestamp);
    this.roundTripMillis  = roundTripTime;
    this.latitude         = latitude;
    this.longitude        = longitude;
    this.accuracy         = accuracy;
    this.status           = status;
    this.message          = message;
  }
  
  /**
   * Rows are returned oldest first.
   */
  static final List<StatRecord> listAll(final Context context){
    return getDatabase(context).getLogs(null, "timestamp ASC");
  }
  
 public static final List<StatRecord> listForUrl(final Context context, final String url){
    return getDatabase(context).getLogs(StatisticsDao.urlWhere(url), "timestamp ASC");
  }
 
  public static final List<String> listUrls(final Context context){
    final Cursor       cursor = getDatabase(context).getUrls("url ASC");
    final int          iUrl   = cursor.getColumnIndex("url");
    final List<String> result = new ArrayList<String>(cursor.getCount());
    
    // The loop runs zero times on an empty cursor, because moveToFirst leaves it after the last
    // row.
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
      result.add(cursor.getString(iUrl));
    }
    
    cursor.close();
      
    return result;
  }
  
  /**
   * Expects at most one row. With several, each url is logged and the last row read is kept. With
   * none, the loop is skipped and null is returned.
   */
  static final StatRecord findLatest(final Context context, final String url){
    final Cursor       cursor = getDatabase(context).queryLatest(StatisticsDao.urlWhere(url));
    
    final int iUrl        = cursor.getColumnIndex("url");
    final int iTimestamp  = cursor.getColumnIndex("timestamp");
    final int iRoundtrip  = cursor.getColumnIndex("roundtrip_time");
    final int iLat        = cursor.getColumnIndex("loc_latitude");
    final int iLon        = cursor.getColumnIndex("loc_longitude");
    final int iAcc        = cursor.getColumnIndex("loc_accuracy");
    final int iStatus     = cursor.getColumnIndex("status");
    final int iMessage    = cursor.getColumnIndex("message");
    
    StatRecord result = null;
    cursor.moveToFirst();
    
    final int count = cursor.getCount();
    if (count > 1){
      Log.w("Stats DB adapter", "Expected 0 or 1 result. Got " + count + "!");
    }

    while (!cursor.isAfterLast()){            
      result = new StatRecord(cursor.getString(iUrl), 
                              cursor.getLong(iTimestamp), 
                              cursor.getLong(iRoundtrip), 
                              cursor.getDouble(iLat), 
                              cursor.getDouble(iLon), 
                              cursor.getFloat(iAcc), 
                              cursor.getInt(iStatus), 
                              cursor.getString(iMessage)                                
                             );
      
      cursor.moveToNext();
      
      if (count > 1){
        Log.w("Stats DB adapter", "- " + result.url);
      }
    }
    
    if (count > 1){
      Log.w("Stats DB adapter", "Kept the last.");
    }
      
    cursor.close();
      
    return result;
  }
  
  /**
   * Synchronized on the class together with getDatabase, so opening and closing never interleave.
   * After a close, the next getDatabase call opens a fresh instance.
   */
  public static synchronized final void closeDatabase(){
    if (database != null){
      database.close();
      database = null;
    }
  }

  
  /**
   * Opens the database writable once and hands the same instance to every caller until
   * closeDatabase.
   */
  static synchronized final StatisticsDao getDatabase(final Context context){
    if (database == null){
      database = new StatisticsDao(context);
      database.openWritableDatabase();
    }
    
    return database;
  }
  
  public static final void deleteForUrl(final Context context, final String url){
    getDatabase(context).deleteSite(url);
  }
  
  /**
   * Joins the fields with semicolons, for example "...;48.5;2.25;30.0;250;3;OK" for a located,
   * successful check.
   */
  final String serialize(){
    return DATE_FORMAT.format(timestamp)
        + ";"   + latitude
        + ";"   + longitude
        + ";"   + accuracy
        + ";"   + roundTripMillis
        + ";"   + status
        + ";"   + message;
  }
  
  @Override
  public final String toString(){
    return getClass().getName() +"[" + url + " - " + serialize() + "]";
  }

}
