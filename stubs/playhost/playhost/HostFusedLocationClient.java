// Stands in for the Google Play services host's fused location provider (absent under
// Robolectric): last location and updates come from the device's LocationManager, whose fix a
// run sets (Robolectric's location shadows, or the start command's location setting).
package playhost;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@SuppressLint("MissingPermission")
public class HostFusedLocationClient implements FusedLocationProviderClient {
    private static final Map<LocationCallback, android.location.LocationListener> updates = new HashMap<>();
    private final LocationManager locationManager;

    HostFusedLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return Tasks.forResult(best);
    }

    /**
     * The request is ignored in this stub: updates always come from the GPS provider with no
     * minimum time or distance, where the real client follows the request's interval and priority,
     * and onLocationAvailability is never called.
     */
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        android.location.LocationListener listener =
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        updates.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
        return Tasks.forResult(null);
    }

    @Override public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = updates.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /**
     * The methods below give a failed Task in this stub where the real client serves them, and
     * getApiKey gives null.
     */
    private static <T> Task<T> unsupported() { return Tasks.forException(new UnsupportedOperationException()); }

    /**
     * The request's limits, such as a maximum age, are ignored here, unlike the real client.
     */
    @Override public Task<Location> getLastLocation(LastLocationRequest request) { return getLastLocation(); }
    @Override public Task<Void> flushLocations() { return unsupported(); }
    @Override public Task<Location> getCurrentLocation(int priority, CancellationToken token) { return unsupported(); }
    @Override public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) { return unsupported(); }
    @Override public Task<LocationAvailability> getLocationAvailability() { return unsupported(); }
    @Override public Task<Void> removeLocationUpdates(PendingIntent intent) { return unsupported(); }
    @Override public Task<Void> removeLocationUpdates(LocationListener listener) { return unsupported(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) { return unsupported(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) { return unsupported(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) { return unsupported(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) { return unsupported(); }
    @Override public Task<Void> setMockLocation(Location location) { return unsupported(); }
    @Override public Task<Void> setMockMode(boolean mode) { return unsupported(); }
    @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
}
