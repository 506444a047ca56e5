/*
 * Extends the base factory with the coupon app's headers and service interfaces. Values from a
 * WebRequestableContext are captured during the base constructor and sent on every request after
 * the common headers. Application type and coordinates are static, so the most recently
 * constructed factory sets them for all instances. It also hands out Retrofit coupon and
 * configuration services and a direct OkHttp image upload.
 */
package com.peldalio.fuelbookshared.khloud.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.formasytems.fuelbook.WebRequestableContext;

import java.io.File;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class TMOkHttpFactory extends KHOkHttpClientFactory {
    /**
     * Assigned in setValuesFromContext while the base constructor runs; they have no initializers,
     * so those values survive.
     */
    private String fuelCode, discountToken;
    private static FuelbookApplicationType type;
    /**
     * These hide the base class's latitude and longitude; every instance sends these shared
     * values.
     */
    private static Double latitude, longitude;
    private String apiKey, appApiKey, devMode;
    private boolean isWhiteLabel;

    public TMOkHttpFactory(Context context, Double lat, Double lon, FuelbookApplicationType appType) {
        super(context, false);

        latitude = lat;
        longitude = lon;

        // A null appType keeps whatever type an earlier instance set.
        if (appType != null) {
            type = appType;
        }
    }

    @Override
    protected void setValuesFromContext(Context context) {
        super.setValuesFromContext(context);

        // Without a WebRequestableContext these stay null and isWhiteLabel stays false, so only
        // the common headers plus any set type and coordinates go out.
        if (context instanceof WebRequestableContext) {
            WebRequestableContext appContext = (WebRequestableContext) context;
            setBaseUrl(appContext.baseURL());

            isWhiteLabel = appContext.isWhiteLabel();
            fuelCode = appContext.getDiscountFuelCode();
            this.discountToken = appContext.getDiscountToken();
            this.apiKey = appContext.apiKey();
            this.appApiKey = appContext.appAPIKey();
            // "Y" when the app is built debuggable, "N" otherwise.
            this.devMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "Y" : "N";
        }
    }

    @Override
    protected void addAppSpecificHeaders(Request.Builder builder) {
        super.addAppSpecificHeaders(builder);

        addHeaderIfArgumentNotNull(builder, "apiKey", apiKey);
        addHeaderIfArgumentNotNull(builder, "dev", devMode);
        addHeaderIfArgumentNotNull(builder, "lat", latitude);
        addHeaderIfArgumentNotNull(builder, "lon", longitude);

        if (isWhiteLabel) {
            addHeaderIfArgumentNotNull(builder, "app-apiKey", appApiKey);
        }

        addHeaderIfArgumentNotNull(builder, "code", fuelCode);
        if (type != null) {
            addHeaderIfArgumentNotNull(builder, "tmappid", type.getHeaderValue());
        }
        addHeaderIfArgumentNotNull(builder, "token", discountToken);

    }

    public void applyImageForAssetToCoupon(long couponId, File file, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(String.format("%s/TMCoupon/%d/applyAssetForImage.json", baseUrl, couponId));
        requestBuilder.post(RequestBody.create(MediaType.parse("image/jpeg"), file));

        Request request = requestBuilder.build();
        // Sent through the shared client, so the upload still gets every request header and the
        // logger.
        Call call = getClient().newCall(request);
        call.enqueue(callback);
    }

    public TMCouponController getCouponController() {
        return getRetrofit().create(TMCouponController.class);
    }

    public TMConfigurationController getConfigurationController() {
        return getRetrofit().create(TMConfigurationController.class);
    }
}
