/*
 * Runs fuel price searches against the web service and returns the results sorted by one
 * comparator shared by every instance. Both search methods take the same split: without a discount
 * code they fetch locations, and with one they fetch discounted prices. When a coded search
 * returns plain TMLocation objects instead, the stored discount enrollment and branding
 * preferences are removed and refresh flags are set. quickSearch filters only by position, while
 * powerSearch adds chain, state, highway, service and route filters.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMWLSortType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FuelPriceSearchController {
    private static final String TAG = FuelPriceSearchController.class.getSimpleName();
    
    /**
     * The name of the SharedPreferences file and the keys under which the discount enrollment
     * details are stored there.
     */
    public static final String FUELBOOK_SHARED_PREFERENCES = "fuelbook";

    public static final String DISCOUNT_ALLOW_SERVICE = "allowsServiceOption"; 
    public static final String DISCOUNT_EMAIl = "DiscountEmail"; 
    public static final String DISCOUNT_FIRST = "DiscountFirst"; 
    public static final String DISCOUNT_LAST = "DiscountLast"; 
    public static final String DISCOUNT_PROGRAM = "DiscountProgram"; 
    public static final String DISCOUNT_TOKEN = "DiscountToken"; 
    
    /**
     * Static, so the comparator is shared by all instances, and each new controller resets it to
     * the fuel rate ordering.
     */
    private static Comparator<TMPrice> _sortBy;    
    
    private List<TMPrice> _displayedResults;
    private TMFuelFilterType _currentFilterType;
    private TMWLSortType _currentSortType;
    private boolean isTopTen;
    
    public FuelPriceSearchController()
    {
        _sortBy = TMPrice.FUEL_RATE_SORT;
    }
    
    /**
     * Returns results sorted with _sortBy. TMLocation is a subtype of TMPrice, which lets location
     * results be copied into the TMPrice list.
     */
    public ArrayList<TMPrice> quickSearch(Context context, String discountCode, double latitude, double longitude, FuelbookApplicationType appType) {
        ArrayList<TMPrice> results = null;        

        // Without a discount code, the search is by location only, and the locations are returned as
        // TMPrice entries.
        if(discountCode == null || discountCode.equals("")) {
            ArrayList<TMLocation> tmLocations = TMWebService.getLocations(context, latitude, longitude, true, appType);
            Collections.sort(tmLocations, _sortBy);        
            results = new ArrayList<TMPrice>(tmLocations);
        } else {
            ArrayList<TMPrice> prices = TMWebService.getFuelPrices(context, latitude, longitude, discountCode, appType);

            // Only the exact class TMLocation is checked, on the first element; an empty list or a
            // TMLocation subclass leaves the stored code in place.
            if(prices.size() > 0 && prices.get(0).getClass() == TMLocation.class) {
                clearCodeAndToken(context);
            }

            Collections.sort(prices, _sortBy);
            results = new ArrayList<TMPrice>(prices);
        }
        
        return results;
    }
    
    /**
     * Removes the discount enrollment and partner branding keys, then sets flags that ask for a
     * market refresh and a UI restart.
     */
    private void clearCodeAndToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FUELBOOK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(DISCOUNT_PROGRAM);
        editor.remove(DISCOUNT_TOKEN);
        editor.remove(DISCOUNT_EMAIl);
        editor.remove(DISCOUNT_FIRST);
        editor.remove(DISCOUNT_LAST);
        editor.remove(DISCOUNT_ALLOW_SERVICE);
        
        editor.remove("ColorCodeHeader");
        editor.remove("ColorCodeCells");
        editor.remove("UrlPartnerLogo");
        editor.remove("UrlWelcomeImage");
                
        editor.putBoolean("LiveMarketNeedsRefresh", true);
        editor.putBoolean("restartForUI", true);
        // commit writes synchronously on the calling thread, so the cleared values are saved
        // before the search returns.
        editor.commit();
    }
    
    /**
     * The position overloads are used only when both coordinates are non-null; otherwise the
     * filters and route alone drive the search, with searchEntireArea passed through.
     */
    public ArrayList<TMPrice> powerSearch(Context context, Double userLatitude, Double userLongitude, FuelbookApplicationType appType, String discountCode, 
                                          ArrayList<TMChain> chainFilters, ArrayList<TMState> stateFilters, ArrayList<TMHighway> highwayFilter, 
                                          ArrayList<TMService> serviceFilters, List<LatLng> route, boolean searchEntireArea) {
        
        ArrayList<TMPrice> results = null;
        
        // Same split as quickSearch: an empty discount code searches locations, otherwise fuel
        // prices are searched with the code.
        if(discountCode == null || discountCode.equals("")) {
            ArrayList<TMLocation> tmLocations;
            
            if(userLatitude != null && userLongitude != null) {
                tmLocations = TMWebService.getLocations(context, chainFilters, stateFilters, highwayFilter, serviceFilters, route, userLatitude, userLongitude, appType, searchEntireArea);
            } else {
                tmLocations = TMWebService.getLocations(context, chainFilters, stateFilters, highwayFilter, serviceFilters, route, appType, searchEntireArea);
            }
            
            Collections.sort(tmLocations, _sortBy);        
            results = new ArrayList<TMPrice>(tmLocations);
        } else {
            ArrayList<TMPrice> prices;
            
            if(userLatitude != null && userLongitude != null) {
                prices = TMWebService.getFuelPrices(context, chainFilters, stateFilters, highwayFilter, serviceFilters, route, discountCode, userLatitude, userLongitude, appType, searchEntireArea);
            } else {
                prices = TMWebService.getFuelPrices(context, chainFilters, stateFilters, highwayFilter, serviceFilters, route, discountCode, appType, searchEntireArea);
            }
            
            // The same exact-class check as in quickSearch, so a code that yields plain locations
            // clears the stored discount settings here as well.
            if(prices.size() > 0 && prices.get(0).getClass() == TMLocation.class) {
                clearCodeAndToken(context);
            }
            
            Collections.sort(prices, _sortBy);
            results = new ArrayList<TMPrice>(prices);
        }
        
        return results;
    }
    
    /**
     * Returns the static comparator, which reflects the most recently constructed controller.
     */
    public Comparator<TMPrice> getSortBy() {
        return _sortBy;
    }
}
