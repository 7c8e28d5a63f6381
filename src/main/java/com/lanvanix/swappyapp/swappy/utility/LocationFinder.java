/*
 * Obtains one device location and hands it to a LocationResult callback, and turns coordinates
 * into a readable address string. getLocation must run first, because the listeners and the
 * GetLastLocation task use the manager, timer, callback and provider flags that it sets. It
 * registers one provider listener and starts a 20-second timer. Whichever path runs first cancels
 * the timer and unregisters the listeners: a listener on a live fix, or the timer task falling
 * back to last-known fixes. getLocationName is independent and asks the platform Geocoder for
 * addresses near the given point.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {

	/**
	 * Created anew by each getLocation call; either listener cancels it so the fallback task does
	 * not run after a live fix.
	 */
	Timer timer1;
	LocationManager lm;
	LocationResult locationResult;
	/**
	 * Set by getLocation and read later by GetLastLocation to choose which providers' last-known
	 * fixes to query.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	private static String TAG = "LocationFinder";
	
	
	
    /**
     * Returns false and registers nothing when neither provider is enabled; otherwise returns true
     * at once, and the coordinates arrive later through result.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value to user code.
        locationResult = result;
        // The manager is looked up once and reused on later calls.
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        //exceptions will be thrown if provider is not permitted.
        try {
            // If this check throws, the flag keeps its previous value, which is false on the first
            // call.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            AppLog.Log(TAG, "getLocation   gps_enabled " + gps_enabled);
        } catch (Exception ex) {
           
        	AppLog.Log(TAG, "getLocation  gps_enabled Exception " + ex);
        	
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            AppLog.Log(TAG, "getLocation   network_enabled " + network_enabled);
        } catch (Exception ex) {
            AppLog.Log(TAG, "getLocation   network_enabled   Exception" + ex);
        }

        //don't start listeners if no provider is enabled



        if (!gps_enabled && !network_enabled)
            return false;

        // GPS is preferred; the network provider is only used when GPS is off
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        else if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        // After 20 s without a live fix the task runs on the Timer's background thread,
        // unregisters both listeners and reports the last known fix; a listener wins if its fix
        // arrives first.
        timer1 = new Timer();
        // The delay is in milliseconds, so 20000 is the 20-second timeout.
        timer1.schedule(new GetLastLocation(), 20000);
        return true;
    }

    /**
     * Requests up to 10 addresses and appends the first line of each, followed by a comma; for
     * example, matches "A" and "B" give "A,B,". It returns an empty string when nothing matches or
     * the lookup throws IOException.
     */
    public String getLocationName(Context con, double pLatitude, double pLongitude)
    {
        Geocoder mGeoCoder = new Geocoder(con);
        String detailedAddress = "";
        try
        {
            List<Address> addresses = mGeoCoder.getFromLocation(
                    pLatitude, pLongitude, 10);
            // null when there is no match or no geocoding service.
            if (addresses == null) {
                return detailedAddress;
            }
            for (Address address : addresses) {
                detailedAddress += address.getAddressLine(0) + ",";
            }
        }
        catch (IOException e)
        {
            AppLog.Log("LocateMe", "Could not get Geocoder data" + e);
        }

        return detailedAddress;
    }
    /**
     * Delivers the first GPS fix, then unregisters both listeners so no further updates reach the
     * callback.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location.getLatitude(), location.getLongitude());
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Behaves like the GPS listener, but any exception is printed instead of propagating out of
     * the location callback.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        @SuppressWarnings("static-access")
		public void onLocationChanged(Location location) {
          try{
        	  AppLog.Log(TAG, "getLocation   locationListenerNetwork   onLocationChanged");
              timer1.cancel();
              AppLog.Log(TAG, "getLocation   locationListenerNetwork  onLocationChanged getLatitude " + location.getLatitude());
              AppLog.Log(TAG, "getLocation   locationListenerNetwork onLocationChanged getLongitude  " + location.getLongitude());
              
              locationResult.gotLocation(location.getLatitude(), location.getLongitude());
              lm.removeUpdates(this);
              lm.removeUpdates(locationListenerGps);
          }catch( Exception e)
          {
        	  e.printStackTrace();
          }
        }

        public void onProviderDisabled(String provider) {
        	AppLog.Log(TAG, "getLocation   locationListenerNetwork   onProviderDisabled provider " + provider);
        	
        }

        public void onProviderEnabled(String provider) {
        	AppLog.Log(TAG, "getLocation   locationListenerNetwork   onProviderEnabled provider " + provider);
        	
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        	AppLog.Log(TAG, "getLocation   locationListenerNetwork   onStatusChanged provider " + provider);
        	AppLog.Log(TAG, "getLocation   locationListenerNetwork   onStatusChanged status " + status);
        	AppLog.Log(TAG, "getLocation   locationListenerNetwork   onStatusChanged extras " + extras);
        	
        }
    };

    /**
     * The timeout path reports the newest last-known fix from the enabled providers instead of a
     * live one.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
        	
        	AppLog.Log(TAG, "getLocation  GetLastLocation  " );
        	// The only task of this timer: its thread ends once the task has run.
        	timer1.cancel();
        	
        	
            // Both are removed because this task does not track which listener getLocation
            // registered.
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            
            AppLog.Log(TAG, "getLocation  GetLastLocation  gps_enabled " + gps_enabled);
        	AppLog.Log(TAG, "getLocation  GetLastLocation  network_enabled " + network_enabled );
        	
        	
            // Only providers flagged enabled at request time are queried, so a provider switched
            // on since then is ignored.
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            AppLog.Log(TAG, "getLocation  GetLastLocation  gps_loc " + gps_loc);
            AppLog.Log(TAG, "getLocation  GetLastLocation  net_loc " + net_loc);
            
        	
            // With both fixes present, the one with the later getTime wins, and ties go to
            // network; for example, GPS time 1000 against network 2000 reports the network fix.
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc.getLatitude(), gps_loc.getLongitude());
                else
                    locationResult.gotLocation(net_loc.getLatitude(), net_loc.getLongitude());
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc.getLatitude(), gps_loc.getLongitude());
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc.getLatitude(), net_loc.getLongitude());
                return;
            }
            
            AppLog.Log(TAG, "getLocation  GetLastLocation  location not found " );
            
            // When no fix exists, 0.0, 0.0 is reported, so the callback still runs on this path.
            locationResult.gotLocation(0.0, 0.0);
        }
    }

    /**
     * Callers implement this to receive the coordinates from either a listener or the timer task.
     */
    public static interface LocationResult {
        public void gotLocation(double latitude, double longitude);
    }
}
