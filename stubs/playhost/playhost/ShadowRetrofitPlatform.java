// Stands in for what Android is to Retrofit (absent under Robolectric): on a device Retrofit sees
// the Dalvik VM and hands every callback, success and failure, to the main thread, which the app's
// callbacks rely on; on the JVM it calls back on OkHttp's thread. Registered in robolectric.properties.
package playhost;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
