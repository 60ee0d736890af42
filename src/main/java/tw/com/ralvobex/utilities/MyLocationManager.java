/*
 * Wraps the platform location service to keep one latest location and turn it into a street
 * address. The constructor picks a provider, starts updates on it and seeds the location from last
 * known fixes. Each update callback then replaces the stored location, which getCurrentLocation
 * and getCurrentAddress read. The other listener callbacks do nothing.
 */
package tw.com.ralvobex.utilities;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Starts listening for location updates as soon as it is built, when a provider is enabled.
 * Callers must call pauseUpdateLocation to stop updates, since the manager holds this listener
 * until then.
 */
public class MyLocationManager implements LocationListener {

    private LocationManager locMan;
    private Location myLocation;
    private String locationProvider;

    public MyLocationManager() {

        locMan = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

        Criteria myCri = new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        myCri.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否需要海拔信息
        myCri.setAltitudeRequired(false);
        // 设置是否需要方位信息
        myCri.setBearingRequired(false);
        // 设置是否允许产生费用
        myCri.setCostAllowed(true);
        // 设置对电源的需求
        myCri.setPowerRequirement(Criteria.POWER_LOW);

        // Asks only for enabled providers, so the result is null when none are enabled; then no
        // updates are asked for.
        locationProvider = locMan.getBestProvider(myCri, true);

        // Listening starts at once, since updates go to this listener through the calling thread's
        // looper; the seeding below runs first.
        updateLocation();

        if(locationProvider != null) {
            myLocation = locMan.getLastKnownLocation(locationProvider);
        }
        // Falls back to the network provider's last fix when no provider was chosen or it had
        // none; the location may still be null.
        if(myLocation == null) {
            myLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    public void updateLocation() {
        if(locationProvider != null) {
            // Asks for a fix about every 1000 ms with no minimum distance, so even small moves
            // replace the stored location.
            locMan.requestLocationUpdates(locationProvider, 1000, 0, this);
        }
    }
    public void pauseUpdateLocation() {
        // Removes this listener from every provider; updateLocation restarts updates on the
        // provider chosen at construction.
        locMan.removeUpdates(this);
    }

    public Location getCurrentLocation() {
        return myLocation;
    }

    public String getCurrentAddress() {
        String addressString = null;
        // The result stays null with no network, no location, no match, or a failed lookup.
        if(Config.haveInternet()) {
            if (myLocation != null) {
                Geocoder gc = new Geocoder(App.getContext(), Locale.TRADITIONAL_CHINESE);
                try {
                    List<Address> lstAddress = null;
                    // Asks for at most one match and keeps only its first address line.
                    lstAddress = gc.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                    if (lstAddress != null && !lstAddress.isEmpty()) {
                        addressString = lstAddress.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return addressString;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = location;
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
