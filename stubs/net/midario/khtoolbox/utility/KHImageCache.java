// Stand-in for the maker's net.midario.khtoolbox.utility.KHImageCache (not available): downloads
// an image URL into a Drawable and keeps it in memory by URL. Members used only.
package net.midario.khtoolbox.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class KHImageCache {
    private static final ConcurrentHashMap<String, Drawable> CACHE = new ConcurrentHashMap<>();

    /** Callers keep an instance; the cache itself is shared by URL. */
    public KHImageCache(Context context, BaseAdapter adapter) {
    }

    /**
     * The cached image, else a download of it. On the main thread no network request is made:
     * only a cached image, or null.
     */
    public static Drawable retrieveDrawableForUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Drawable cached = CACHE.get(url);
        if (cached != null || Looper.myLooper() == Looper.getMainLooper()) {
            return cached;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                Drawable drawable = new BitmapDrawable(null, bitmap);
                CACHE.put(url, drawable);
                return drawable;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
