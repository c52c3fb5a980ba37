package trla.vrla.taxoid;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the application's m_gpslat, m_gpslon, m_bearing and m_gpsspeed up to date from the GPS
 * provider, while the system lets the app use the location service.
 */
public class MyGPSTracker implements LocationListener {
    private static final long MIN_TIME_MS = 2000;
    private static final float MIN_DISTANCE_M = 5;

    private final MyApplication mapp;
    private final LocationManager locationManager;

    public MyGPSTracker(MyApplication app) {
        mapp = app;
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS,
                    MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (Exception e) {
            // no permission or no GPS provider: the position stays unknown
            if (MyConstants.debug) Log.d("GPS", "NEMA LOKACIJE " + e.getMessage());
        }
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        mapp.m_gpslat = location.getLatitude();
        mapp.m_gpslon = location.getLongitude();
        mapp.m_bearing = location.getBearing();
        mapp.m_gpsspeed = (int) location.getSpeed();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
