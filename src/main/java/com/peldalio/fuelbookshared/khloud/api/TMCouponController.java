/*
 * Retrofit description of the coupon endpoints, relative to the factory's base URL; both list
 * calls hit the same path and differ only in header names, and Retrofit leaves out a header whose
 * argument is null.
 */
package com.peldalio.fuelbookshared.khloud.api;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface TMCouponController {
    @Headers("tm-IncludeFeed: true")
    @GET("TMCoupon/index.json")
    Call<TMCoupon[]> index(@Header("tm-code")String fuelcode, @Header("tm-token")String token);

    @Headers("pfj-IncludeFeed: true")
    @GET("TMCoupon/index.json")
    Call<TMCoupon[]> indexPFJ(@Header("pfj-code")String fuelcode, @Header("pfj-token")String token);


    @GET("TMCoupon/{id}.json")
    Call<TMCoupon> show(@Path("id") long id);
}
