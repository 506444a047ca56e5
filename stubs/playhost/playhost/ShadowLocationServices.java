// Stands in for the Google Play services host (absent under Robolectric): the fused location
// client that LocationServices hands out is a HostFusedLocationClient over the device's
// LocationManager. Registered in robolectric.properties.
package playhost;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new HostFusedLocationClient(context);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new HostFusedLocationClient(activity);
    }
}
