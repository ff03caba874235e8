/*
 * Returns the device's last known location without asking for updates, trying the network provider
 * first and then GPS.
 */
package com.wiyun.common.info.device;

import android.Manifest.permission;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.Utilities;

public class LocationHelper {
    public static boolean hasLocation() {
        return getLastLocation() != null;
    }

    /**
     * The last known location of the network or the GPS provider, where permitted, or null.
     */
    public static Location getLastLocation() {
        LocationManager lm = (LocationManager) WiCommon.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        // Fine permission allows both providers and coarse allows only the network provider; with
        // neither, null is returned.
        boolean fine = Utilities.hasPermission(permission.ACCESS_FINE_LOCATION);
        Location l = null;
        // An exception from the location service leaves l as it stood, so a network result
        // survives a failing GPS lookup.
        try {
            if (fine || Utilities.hasPermission(permission.ACCESS_COARSE_LOCATION)) {
                l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (l == null && fine) {
                l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        catch (Exception e) {
        }
        return l;
    }
}
