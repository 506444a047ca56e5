// Stands in for the Google Play services host behind GoogleApiClient, which Robolectric lacks:
// connect() reports a connection to the registered callbacks on the main thread, as the host does.
// Built by ShadowGoogleApiClientBuilder; the library's own classes stay.
package playhost;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HostGoogleApiClient extends GoogleApiClient {
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connected;

    HostGoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.callbacks.addAll(callbacks);
        this.failedListeners.addAll(failedListeners);
    }

    /**
     * Connection never fails in this stub: isConnected turns true at once and isConnecting stays
     * false, while onConnected comes in a later main-thread message, and failed listeners are
     * never called, unlike the real client.
     */
    @Override public void connect() {
        if (connected) return;
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                if (connected) callback.onConnected(null);
            }
        });
    }

    @Override public void disconnect() { connected = false; }
    @Override public void reconnect() { disconnect(); connect(); }
    @Override public ConnectionResult blockingConnect() { connected = true; return ConnectionResult.RESULT_SUCCESS; }
    @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    /**
     * Throws, where the real client returns a PendingResult.
     */
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { writer.println(prefix + "connected=" + connected); }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { failedListeners.add(listener); }
    /**
     * Does nothing; the real client stops its auto-management here.
     */
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callback) { callbacks.remove(callback); }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { failedListeners.remove(listener); }
    @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isConnecting() { return false; }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) { return callbacks.contains(callback); }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return failedListeners.contains(listener); }
}
