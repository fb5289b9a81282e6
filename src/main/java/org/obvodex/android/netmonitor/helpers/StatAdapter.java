/*
 * Feeds one list row per logged check result to a ListView. Recycled rows are reused through a
 * view holder. Each row shows the url, date, message, a status icon and the round-trip time. When
 * the record carries a location, the row shows its coordinates as blue text, and tapping them
 * opens a map centred there. Otherwise the row shows grey not-applicable text.
 */
package org.obvodex.android.netmonitor.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.obvodex.android.util.net.NetworkUtils;
import org.obvodex.android.netmonitor.free.R;

public final class StatAdapter extends BaseAdapter {
  /**
   * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
   */
  private final class StatViewHolder {
    TextView  urlView       = null;
    TextView  dateView      = null;
    ImageView statusIcon    = null;
    TextView  messageView   = null;
    TextView  roundTripView = null;
    TextView  coordsView    = null;
  }
  
  private Context             context  = null;
  public  List<StatRecord>    records  = null;
    
  public StatAdapter(final Context c, final List<StatRecord> r) {
    context  = c;
    records  = r;
  } 

  @Override
  public final int getCount() {
    return records.size();
  }

  @Override
  public final Object getItem(final int position) {
    return records.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    return position;
  }
  
  @Override
  public final View getView(final int row, View v, final ViewGroup parent) {
    final StatViewHolder holder;
    if (v == null) {      
      holder = new StatViewHolder();
      
      v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stat_line, parent, false);
 
      holder.urlView        = (TextView ) v.findViewById(R.id.statline_url        );
      holder.dateView       = (TextView ) v.findViewById(R.id.statline_date       );
      holder.statusIcon     = (ImageView) v.findViewById(R.id.statline_status     );
      holder.messageView    = (TextView ) v.findViewById(R.id.statline_message    );
      holder.roundTripView  = (TextView ) v.findViewById(R.id.statline_roundtriptime  );
      holder.coordsView     = (TextView ) v.findViewById(R.id.statline_coords     );
   
      v.setTag(holder);
    } else {
      holder = (StatViewHolder) v.getTag();
    }
    
    final StatRecord record = records.get(row);
     
    holder.urlView.     setText(record.url                                   );
    // Date.toString renders the time in the device's default time zone and fixed English format.
    holder.dateView.    setText(record.timestamp.toString()                  );
    holder.messageView. setText(record.message                               );
    
    int resource;
    // Codes 1, 2 and 3 map to the unknown, down and up icons. Any other value also shows the
    // unknown icon and logs a warning with the record.
    switch (record.status){
      case 1: // unknown
        resource = R.drawable.status_unknown;
        break;
        
      case 2: // down
        resource = R.drawable.status_down;
        break;
        
      case 3: // up
        resource = R.drawable.status_up;
        break;
        
      default:
        resource = R.drawable.status_unknown;
        Log.w("Stats adapter", "Invalid status: " + record.status + " in " + record.toString());
    }
    holder.statusIcon.setImageResource(resource                            );
    
    // Locale.US keeps ASCII digits whatever the device locale.
    holder.roundTripView.setText(String.format(Locale.US, "%d ms", record.roundTripMillis)      );
    
    final double accuracy = record.accuracy;
    // A negative accuracy marks a record without a location, as StatRecord stores -1 when no fix
    // or no accuracy is available.
    if (record.accuracy >= 0) {
      final double latitude = record.latitude;
      final double longitude = record.longitude;
      holder.coordsView.setTextColor(Color.BLUE                                          );
      // For example, latitude 48.5, longitude 2.25 and accuracy 30 give "48.500000°N - 2.250000°E
      // (~30m)". Southern and western positions appear as negative numbers with the same N and E
      // suffixes.
      holder.coordsView.setText(String.format(Locale.US, "%f°N - %f°E (~%.0fm)", latitude, longitude, accuracy) );
      holder.coordsView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // %s prints each double through Double.toString, so the link always uses a dot as the
          // decimal point. The map opens at zoom level 12 with a marker on the point.
          NetworkUtils.openUrl(context, String.format("http://www.openstreetmap.org/?mlat=%s&mlon=%s#map=12/%s/%s", latitude, longitude, latitude, longitude));
        }
      });
    } else {
      // The listener is cleared, so a recycled row does not keep the previous row's map link.
      holder.coordsView.setOnClickListener(null                                          );
      holder.coordsView.setTextColor(Color.GRAY                                          );
      holder.coordsView.setText(context.getString(R.string.statline_coords_notApplicable));
    }

    return v;
  }
}
