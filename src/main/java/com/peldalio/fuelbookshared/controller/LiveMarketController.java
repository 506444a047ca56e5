/*
 * Loads the coupon list from the coupon API once, at construction, and splits it into coupons that
 * have a location and location-less ones kept as shopping coupons. The constructor reads the
 * discount code and token from shared preferences, picks the PFJ or standard list call and
 * enqueues it. The response arrives later in the callback, which stamps lastRefresh, gives located
 * coupons the user's position, buckets them and tells the listener. Until then the list getters
 * return null and counts are 0.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.midario.thunderkhloud.KHCallback;

import retrofit2.Call;

public class LiveMarketController {

    /**
     * onSuccessfulLoad runs only after both lists are filled, so the getters can be read there.
     */
    public interface LiveMarketControllerListener {
        void onSuccessfulLoad();
        void onLoadFailed();
    }

    public enum CouponType {
        TRUCK("Truck"),
        STORE("Store"),
        SHOP("Shop"),
        FOOD("Food"),
        ALL("..."),
        OTHER("Misc"),
        SHOPPING("Shopping");

        private String _marketCategoryName;

        CouponType(String marketCategoryName) {
            _marketCategoryName = marketCategoryName;
        }

        public String getMarketCategoryName() {
            return _marketCategoryName;
        }
    }

    private Date lastRefresh = null;
    private LiveMarketControllerListener listener;

    /**
     * Static, so one value is shared by every instance and outlives any controller; _isReachable
     * starts true until set.
     */
    private static ArrayList<TMCoupon> _currentCoupons;
    private static boolean _isReachable = true;
    private Double _latitude, _longitude;
    private ArrayList<TMCoupon> _allCoupons, _allShopping;

    public LiveMarketController(Context context, Double latitude, Double longitude, LiveMarketControllerListener listener, Boolean isPfj) {

        _latitude = latitude;
        _longitude = longitude;
        this.listener = listener;

        // With a null context no request is made and the listener is never called, leaving both
        // lists null.
        if (context != null) {

            TMOkHttpFactory factory = new TMOkHttpFactory(context, _latitude, _longitude, FuelbookApplicationType.MANAGER);
            SharedPreferences sharedPreferences = context.getSharedPreferences(FuelPriceSearchController.FUELBOOK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String fuelCode = sharedPreferences.getString(FuelPriceSearchController.DISCOUNT_PROGRAM, null);
            String token = sharedPreferences.getString(FuelPriceSearchController.DISCOUNT_TOKEN, null);

            KHCallback<TMCoupon[]> callback = new KHCallback<TMCoupon[]>(context) {
                @Override
                protected void onSuccessfulResponse(TMCoupon[] response) {

                    // Stamped before the lists are rebuilt; isDataWithinWindow measures from this
                    // moment.
                    lastRefresh = new Date();

                    _allCoupons = new ArrayList<>(Arrays.asList(response));

                    // Coordinates are applied only when both are known, and only to coupons with a
                    // location; the rest become shopping coupons below.
                    if (_latitude != null && _longitude != null) {
                        for (TMCoupon coupon : _allCoupons) {
                            if (coupon.getLocation() != null) {
                                coupon.getLocation().setUserLatLnt(_latitude, _longitude);
                            }
                        }
                    }

                    sortAndBucketCoupons();

                    if (listener != null) {
                        listener.onSuccessfulLoad();
                    }
                }

                @Override
                public void onFailure(Call<TMCoupon[]> call, Throwable t) {
                    // Base failure handling runs first, then the listener is told; lastRefresh and
                    // the lists are left untouched.
                    super.onFailure(call, t);

                    if (listener != null) {
                        listener.onLoadFailed();
                    }
                }
            };

            // isPfj is unboxed here, so it must not be null; true selects the list call that sends
            // the code and token under pfj- header names instead of tm- ones.
            if (isPfj) {
                factory.getCouponController().indexPFJ(fuelCode, token).enqueue(callback);
            } else {
                factory.getCouponController().index(fuelCode, token).enqueue(callback);
            }
        }
    }


    public static void setSelectedCoupons(ArrayList<TMCoupon> coupons) {
        _currentCoupons = coupons;
    }

    public static ArrayList<TMCoupon> getSelectedCoupons() {
        return _currentCoupons;
    }

    public static void setIsReachable(boolean isReachable) {
        _isReachable = isReachable;
    }

    public static boolean isReachable() {
        return _isReachable;
    }

    public boolean hasLatLong() {
        return (_latitude != null && _longitude != null);
    }

    // Loaded data counts as current for five minutes after the last refresh
    public boolean isDataWithinWindow() {
        // Data counts only if either list holds a coupon, so an empty response refreshed a minute
        // ago still reports false.
        boolean hasData = ((_allCoupons != null && _allCoupons.size() > 0) || (_allShopping != null && _allShopping.size() > 0));
        return lastRefresh != null && (new Date().getTime() - lastRefresh.getTime()) < 300000 && hasData;
    }


    private void sortAndBucketCoupons() {
        _allShopping = new ArrayList<>();

        // Example: a response [A with location, B without, C with] leaves _allCoupons as [A, C]
        // and _allShopping as [B].
        for (TMCoupon coupon : _allCoupons) {
            if (coupon.getLocation() == null) {
                _allShopping.add(coupon);
            }
        }

        // Removal is a second pass because removing from _allCoupons inside the loop over it would
        // throw ConcurrentModificationException.
        for (TMCoupon coupon : _allShopping) {
            _allCoupons.remove(coupon);
        }

    }

    /**
     * Before the first successful load both lists are null and this does nothing.
     */
    public void setLatLongForCoupons(double lat, double lon) {
        if (_allCoupons != null) {
            for (TMCoupon coupon : _allCoupons) {
                coupon.setLatitude(lat);
                coupon.setLongitude(lon);
            }
        }

        if (_allShopping != null) {
            for (TMCoupon coupon : _allShopping) {
                coupon.setLatitude(lat);
                coupon.setLongitude(lon);
            }
        }
    }

    public int getCouponCountFor(CouponType type) {
        int count = 0;

        // ALL counts only located coupons, since shopping coupons were moved out; every other type
        // except SHOPPING returns 0.
        if (type == CouponType.ALL) {
            count = getCollectionCountReturning0IfNull(_allCoupons);
        } else if (type == CouponType.SHOPPING) {
            count = getCollectionCountReturning0IfNull(_allShopping);
        }

        return count;
    }

    public int getCollectionCountReturning0IfNull(ArrayList<TMCoupon> coupons) {
        return coupons == null ? 0 : coupons.size();
    }

    public ArrayList<TMCoupon> getCoupons() {
        return _allCoupons;
    }

    public ArrayList<TMCoupon> getShopping() {
        return _allShopping;
    }
}
