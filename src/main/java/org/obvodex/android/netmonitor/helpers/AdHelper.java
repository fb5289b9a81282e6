/*
 * Loads a banner ad into the activity's ad view. When coarse location access is available, the
 * request carries the last known location from the network provider. On the stats screen only, it
 * also wires the paid-version button to open a link. That link is held as a string encoded twice
 * and is decoded when the button is clicked; if decoding fails, the failure is only logged.
 */
package org.obvodex.android.netmonitor.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.obvodex.android.netmonitor.StatsActivity;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.util.AppResources;
import org.obvodex.android.util.codec.CodecException;
import org.obvodex.android.util.codec.Codec;
import org.obvodex.android.util.net.NetworkUtils;

public abstract class AdHelper
{
    /** Setup ads on current activity
     *
     * @param currentActivity the current activity
     */
    public static void setupAds(final Activity currentActivity)
    {
        AdView mAdView = (AdView) currentActivity.findViewById(R.id.adView);

        // Location
        Location currentLocation = null;

        // Before API 23 (M), permissions are granted at install, so the runtime check is skipped.
        // The short-circuit also keeps checkSelfPermission, which only exists from API 23, from
        // being called on older releases.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
            LocationManager locationManager = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
            // Without the permission, currentLocation stays null and the request is built with a
            // null location.
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        // Two test devices are registered: a fixed identifier and one read from the app's string
        // resources.
        AdRequest request = new AdRequest.Builder()
                                    .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                                    .addTestDevice(currentActivity.getString(AppResources.StringRes.admob_testing_device_id))
                                    .setLocation(currentLocation)
                                    .build();
        
        mAdView.loadAd(request);

        // Only the stats screen has the button leading to the paid version

        if (currentActivity instanceof StatsActivity)
        {
            currentActivity.findViewById(R.id.switchToPaidVersionButton).setOnClickListener(new OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    try
                    {
                        // The string is decoded twice, and the output of the first decoding is the
                        // input of the second. The final text is what NetworkUtils.openUrl
                        // receives.
                        NetworkUtils.openUrl(currentActivity, Codec.decodeToString(Codec.decodeToString("YUhSMGNITTZMeTl3YkdGNUxtZHZiMmRzWlM1amIyMHZjM1J2Y21VdllYQndjeTlrWlhSaGFXeHpQMmxrUFc5eVp5NXphR3gxWW14MUxtRnVaSEp2YVdRdWJtVjBiVzl1YVhSdmNnPT0=")));
                    }
                    catch (CodecException e)
                    {
                        // A CodecException leaves the click with no effect beyond this log entry.
                        Log.wtf("SpecificUtilities", "Internal error");
                    }
                }
            });
        }
    }
}
