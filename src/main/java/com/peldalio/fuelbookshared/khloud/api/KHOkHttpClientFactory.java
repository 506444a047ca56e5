/*
 * Builds the HTTP stack for the Khloud API: one lazily created OkHttpClient and, on each call, a
 * Retrofit with a Gson converter on top of it. The constructor gathers device and app values
 * through setValuesFromContext, which subclasses override. Each request then passes an interceptor
 * that copies those values into headers named with the app prefix, followed by a body-level
 * logger. addAppSpecificHeaders lets subclasses append their own headers after the common ones,
 * and an optional 10 MiB disk cache is attached when the client is built.
 */
package com.peldalio.fuelbookshared.khloud.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.thunderkhloud.R;
import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Configures OkHttp, Retrofit and Gson for requests to the Khloud API and
 * adds the common request headers.
 */
public class KHOkHttpClientFactory {
    protected static final String HEADER_KEY_FOR_API_KEY = "apikey";
    protected static final String HEADER_KEY_FOR_IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String HEADER_KEY_FOR_COUNT = "count";
    protected static final String HEADER_KEY_FOR_KEYWORD = "keyword";
    protected static final String HEADER_KEY_FOR_LAT = "lat";
    protected static final String HEADER_KEY_FOR_LON = "lon";
    protected static String HEADER_KEY_FOR_TOKEN = "token";
    protected static final String HEADER_KEY_FOR_DEVIATION = "deviation";
    protected static final String HEADER_KEY_FOR_SHARE_CHANNEL = "share-channel";
    protected static final String HEADER_KEY_FOR_CODE = "code";
    protected static final String HEADER_KEY_FOR_BATCH_SIZE = "batchsize";
    protected static final String HEADER_KEY_FOR_BATCH_COUNT = "batchcount";
    protected static final String HEADER_KEY_FOR_BATCH_INDEX = "batchindex";

    protected static final String HEADER_KEY_FOR_ID_LESS_THAN = "Id-Less-Than";
    protected static final String HEADER_KEY_FOR_ID_GREATER_THAN = "Id-Greater-Than";

    // Cache
    private static final String CACHE_FILE_NAME = "khache";

    /**
     * Both are read from string resources in setValuesFromContext; prefix is put in front of every
     * header name added through addHeaderIfArgumentNotNull.
     */
    protected String baseUrl;
    protected String prefix;

    // Header Keys
    protected static String HEADER_KEY_FOR_BUNDLE_IDENTIFIER = "kha-bundle";
    protected static String HEADER_KEY_FOR_OS_VERSION = "kha-osversion";
    protected static String HEADER_KEY_FOR_IDIOM = "kha-idiom";
    protected static String HEADER_KEY_FOR_PLATFORM = "kha-platform";
    protected static String HEADER_KEY_FOR_LANGUAGE = "kha-language";
    protected static String HEADER_KEY_FOR_APP_ID = "kha-appid";
    protected static String HEADER_KEY_FOR_VERSION = "kha-appversion";
    protected static String HEADER_KEY_FOR_UDID = "kha-udid";
    protected static String HEADER_KEY_FOR_DID = "kha-did";
    protected static String HEADER_KEY_FOR_TIMEZONE = "kha-timezone";
    protected static String HEADER_KEY_FOR_DEVELOPMENT_MODE = "kha-dev";

    // Values
    protected Double latitude;
    protected Double longitude;
    protected String languages;
    protected String packageIdentifier;
    protected String androidVersion;
    protected String deviceIdentifier;
    protected String appVersion;
    protected String timeZone;
    protected String token;

    // Built lazily on first use
    private OkHttpClient client;
    private boolean enableCache;
    private File cacheDirectory;

    /**
     * setValuesFromContext runs before enableCache and cacheDirectory are set and, in a subclass,
     * before that subclass's field initializers; fields it fills there must have no initializer or
     * they are overwritten afterwards.
     */
    public KHOkHttpClientFactory(Context context, boolean enableCache) {
        setValuesFromContext(context);
        this.enableCache = enableCache;
        this.cacheDirectory = context.getCacheDir();
    }

    protected void setValuesFromContext(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        PackageInfo packageInfo = null;
        try {
            // If the package lookup fails, packageInfo stays null and the app-version header is
            // left out.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setBaseUrl(context.getString(R.string.base_khloud_request_url));
        setLanguages(String.format("%s", Locale.getDefault().getLanguage()));
        // Example: America/New_York gives "EST-America/New_York"; the short name is the
        // standard-time one because daylight is false.
        setTimeZone(String.format("%s-%s", timeZone.getDisplayName(false, TimeZone.SHORT), timeZone.getID()));
        // The same ANDROID_ID value is later sent under both the udid and did headers.
        setDeviceIdentifier(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setPackageIdentifier(context.getPackageName());
        setPrefix(context.getString(R.string.app_prefix));
        setAndroidVersion(Integer.toString(Build.VERSION.SDK_INT));

        // Example: versionName "2.4" with versionCode 31 gives "2.4(31)".
        String versionName = packageInfo != null ? String.format("%s(%s)",
                packageInfo.versionName, Integer.toString(packageInfo.versionCode)) : null;
        setAppVersion(versionName);
    }

    protected OkHttpClient getClient() {

        // Built once on the first call and reused, so every Retrofit from getRetrofit shares the
        // same interceptors and cache.
        if (client == null) {
            // Set it up
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            // Add a logger
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Timber.tag("OkHttp").d(message);
                }
            });
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Add header values
            // TODO: Consider not logging tokens etc
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // This interceptor is added before the logger, so the logged request already
                    // carries the added headers.
                    Request newRequest = addHeadersToRequest(request);
                    return chain.proceed(newRequest);
                }
            });

            // Add to http client
            httpClient.addInterceptor(logging);

            // Add the cache if enabled
            if (enableCache) {
                // 10 * 1024 * 1024 is 10,485,760 bytes, the most OkHttp keeps on disk before
                // evicting entries.
                httpClient.cache(new Cache(getDirectory(), 10 * 1024 * 1024));
            }

            client = httpClient.build();
        }

        return client;
    }

    private File getDirectory() {
        // In the app's own cache folder. The mkdirs result is ignored. An existing directory
        // returns false and is still used.
        File directory = new File(cacheDirectory, "UCC");
        directory.mkdirs();
        return new File(directory, KHOkHttpClientFactory.CACHE_FILE_NAME);
    }

    protected Retrofit getRetrofit() {
        // Gson and Retrofit are rebuilt on every call; only the client is shared. Parsing is
        // lenient and Date values go through GsonUTCDateAdapter.
        Gson gson = new GsonBuilder().setLenient().addDeserializationExclusionStrategy(new SuperClassExclusionStrategy()).addSerializationExclusionStrategy(new SuperClassExclusionStrategy()).registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        // baseUrl must be set first; Retrofit rejects a null base URL and one with a path that
        // does not end in a slash.
        return new Retrofit.Builder().baseUrl(baseUrl).client(getClient()).addConverterFactory(GsonConverterFactory.create(gson)).build();
    }


    /**
     * Common headers go in first and app headers last; since builder.header replaces a header of
     * the same name, a subclass header with the same final name wins.
     */
    private Request addHeadersToRequest(Request request) {
        // TODO: Extract this to some factory or interface.
        // Add headers
        Request.Builder builder = request.newBuilder();

        // Platform is fixed; the other values come from setValuesFromContext and are skipped when
        // null.
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_PLATFORM, "android");
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_LANGUAGE, languages);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_BUNDLE_IDENTIFIER, packageIdentifier);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_OS_VERSION, androidVersion);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_VERSION, appVersion);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_UDID, deviceIdentifier);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_DID, deviceIdentifier);
        addHeaderIfArgumentNotNull(builder, KHOkHttpClientFactory.HEADER_KEY_FOR_TIMEZONE, timeZone);

        addAppSpecificHeaders(builder);

        return builder.build();
    }

    /**
     * Called on every request after the common headers; the base version adds nothing.
     */
    protected void addAppSpecificHeaders(Request.Builder builder) {
        // To be overridden by subclasses
    }

    protected void addHeaderIfArgumentNotNull(Request.Builder builder, String key, Object value) {

        // Null values add nothing; only String and Double become text, and any other type is
        // logged and skipped.
        if (value != null) {
            String valueString = null;
            if (value instanceof String) {
                valueString = (String) value;
            } else if (value instanceof Double) {
                // Example: 40.75 becomes "40.75".
                valueString = Double.toString((Double) value);
            }

            if (valueString != null) {
                // Example: with prefix "ab-", key "kha-platform" is sent as "ab-kha-platform".
                builder.header(String.format("%s%s", this.prefix, key), valueString);
            } else {
                Timber.e("Could not add header %s because argument was null", key);
            }
        }
    }

    /**
     * Setters only store values; the interceptor reads the fields on each request, so a later
     * change applies to the next request.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setPackageIdentifier(String packageIdentifier) {
        this.packageIdentifier = packageIdentifier;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
