/*
 * Backs a coupon editing screen by loading the market categories, apps and location from the web
 * service, and for an existing coupon also its current selections. The UI then adds and removes
 * categories and apps by display name. Category names can carry a descriptive suffix, which
 * addSelectedMarketCategory strips back to the plain name. A coupon keeps at most one category but
 * any number of distinct apps. createCoupon and updateCoupon turn the chosen values into JSON
 * through TMCoupon and send it with the manager application type.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMApp;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CouponController {
    
    /**
     * Full catalogue lists as returned by the web service; every name-based lookup searches these.
     */
    private ArrayList<TMApp> _apps;
    private ArrayList<TMMarketCategory> _marketCategories;
    private HashMap<String, String> _categorySubtextMapping; 
    
    private TMCoupon _coupon;
    private TMLocation _location;
    
    /**
     * A coupon id equal to this value means a new coupon, so nothing is loaded and _coupon starts
     * as null.
     */
    private final static long DEFAULT_ID = 0;
    
    /**
     * The current selections, created empty in the constructor so the accessors below never see
     * null.
     */
    private ArrayList<TMMarketCategory> _selectedMarketCategories;
    private ArrayList<TMApp> _selectedApps;
    
    /**
     * Makes three or four blocking web service calls, so it must not run on the UI thread. The
     * location id is sent as its decimal string.
     */
    public CouponController(Context context, long couponId, long locationId)
    {
        _marketCategories = TMWebService.getAllMarketCategories(context, FuelbookApplicationType.MANAGER);
        _apps = TMWebService.getAllApps(context, FuelbookApplicationType.MANAGER);        
        _location = TMWebService.getLocationById(context, "" + locationId, null, null, FuelbookApplicationType.MANAGER);
        
        _selectedMarketCategories = new ArrayList<TMMarketCategory>();
        _selectedApps = new ArrayList<TMApp>();
        
        if(couponId != DEFAULT_ID)
        {
            _coupon = TMWebService.getCouponById(context, "" + couponId, FuelbookApplicationType.MANAGER);
            
            // The existing coupon's categories and apps are copied into the selection lists, so
            // later edits change the copies and not the coupon's own lists.
            for(TMMarketCategory mc: _coupon.getMarketCategories())
            {
                _selectedMarketCategories.add(mc);
            }
            
            for(TMApp a: _coupon.getApps())
            {
                _selectedApps.add(a);
            }
        }
        else
        {
            _coupon = null;
        }
        
        // The suffix map is built last; the display and parsing methods below depend on it and
        // must not be called before construction ends.
        constructSubTextMappings();
    }
    
    /**
     * Each key is a category name and each value is the text appended to it for display.
     */
    private void constructSubTextMappings()
    {
        _categorySubtextMapping = new HashMap<String, String>();
        _categorySubtextMapping.put("Food", " (Rest, Fast Food, Deli)");
        _categorySubtextMapping.put("Misc", " (Open)");
        _categorySubtextMapping.put("Shop", " (Services, Products)");
        _categorySubtextMapping.put("Store", " (All Items)");
        _categorySubtextMapping.put("Truck", " (Parts, Tires, Etc.)");
    }
    
    public HashMap<String, String> getSubTextMappings()
    {
        return _categorySubtextMapping;
    }
    
    public ArrayList<TMMarketCategory> getAllMarketCategories()
    {
        return _marketCategories;
    }
    
    public ArrayList<TMApp> getAllApps()
    {
        return _apps;
    }

    /**
     * Returns an empty array when the app list is null, so callers can bind it directly.
     */
    public String[] getAllAppsAsStringArray()
    {
        String[] appsStringArray = null;
        
        int size = _apps != null ? _apps.size() : 0;        
        appsStringArray = new String[size];
        
        for(int i=0; i<size; i++)
        {
            appsStringArray[i] = _apps.get(i).getName();
        }
        
        return appsStringArray;
    }
    
    /**
     * Adds each category's suffix to its name, for example "Truck" becomes "Truck (Parts, Tires,
     * Etc.)".
     */
    public String[] getAllMarketCategoriesWithSubtext()
    {
        String[] names = null;
        
        int size = _marketCategories != null ? _marketCategories.size() : 0;
       
        names = new String[size];
        
        for(int i=0; i<size; i++)
        {
            String s = _marketCategories.get(i).getName();
            s += _categorySubtextMapping.get(s);            
            names[i] = s;
        }
        
        return names;
    }
    
    /**
     * Accepts either the plain name or the suffixed display form, and replaces the whole selection
     * with the one matching category; a name with no match leaves the selection as it was.
     */
    public void addSelectedMarketCategory(String category)
    {
        if(category != null && !category.equals("")) // ignore blank values
        {            
            // check if category has extension added to text
            for(String subtext: _categorySubtextMapping.keySet())
            {
                // Matches on the plain key, for example "Shop" inside "Shop (Services, Products)",
                // then removes the mapped suffix so only "Shop" remains.
                if(category.contains(subtext))
                {
                    // remove the extension to get value in middle
                    category = category.replace(_categorySubtextMapping.get(subtext), "");
                    break;
                }                
            }
            
            TMMarketCategory tmc = null;
            
            for(TMMarketCategory mc: _marketCategories)
            {
                // Plain names are compared exactly and with case sensitivity against the
                // catalogue.
                if(category.equals(mc.getName()))
                {
                    tmc = mc;
                    break;
                }
            }
            
            if(tmc != null)
            {
                // we can share only one category at a time
                _selectedMarketCategories.clear();
                _selectedMarketCategories.add(tmc);
            }
        }
    }
    
    /**
     * Lookup the app object for the incoming app name.
     * if it exists, remove from selected apps 
     * O(n) runtime
     * @param app name of the app
     */
    public void removeSelectedApp(String app)
    {
        TMApp a = getAppForName(app);
        
        // List.remove drops only the first matching entry, and addSelectedApp never adds
        // duplicates, so this clears the app completely.
        if(a != null) _selectedApps.remove(a);
    }
    
    /**
     * Lookup the app object for the incoming app name.
     * if it exists and is NOT currently added to selected apps, add it. 
     * O(n) runtime
     * @param app name of the app
     */
    public void addSelectedApp(String app)
    {
        TMApp a = getAppForName(app);
        
        if(a != null)
        {
            // The contains check keeps each app in the selection only once.
            if(!_selectedApps.contains(a)) _selectedApps.add(a);
        }
    }
    
    /**
     * A linear search by exact name that returns the first match, or null for a null, empty or
     * unknown name.
     */
    private TMApp getAppForName(String name)
    {
        if(name == null || name.equals("")) return null;
        
        for(TMApp a: _apps)
        {
            if(name.equals(a.getName()))
            {
                return a;
            }
        }
        
        return null;
    }
    
    public boolean hasSelectedCategory()
    {
        return _selectedMarketCategories.size() > 0;
    }
    
    public boolean hasSelectedApp()
    {
        return _selectedApps.size() > 0;
    }
    
    /**
     * Coupons can only have one category
     * Use this method to get the name of that category
     * @return name of the category, or null if none exists
     */
    public String getSelectedCategory()
    {
        String name = null;
        
        if(hasSelectedCategory())
        {
            // Only index 0 is read, because addSelectedMarketCategory clears the list before it
            // adds.
            name = _selectedMarketCategories.get(0).getName();
        }
        
        return name;
    }
    
    public String[] getSelectedApps() 
    {
        String[] appsStringArray = null;
        
        int size = _selectedApps.size();        
        // Returns null rather than an empty array when no app is selected, unlike
        // getAllAppsAsStringArray.
        if(size > 0) 
        {
            appsStringArray = new String[size];
           
           for(int i=0; i<size; i++)
           {
               appsStringArray[i] = _selectedApps.get(i).getName();
           }
        }
        
        return appsStringArray;
    }
    
    /**
     * Get all the selected apps and return a string in format: app1, app2, ..., appN
     */
    public String getSelectedAppsDisplayString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("");
        
        int size = _selectedApps.size();
        
        // For apps named A, B and C this builds "A, B, C"; with no selection it returns "".
        for(int i=0; i<size; i++)
        {
            if(i+1 == size) // last element, do not need ', ', ONLY app name
            {
                sb.append(_selectedApps.get(i).getName());
            }
            else
            {
                sb.append(_selectedApps.get(i).getName());
                sb.append(", ");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Returns the live list, so changes made by the caller change this controller's selection.
     */
    public ArrayList<TMApp> getSelectedAppsCollection()
    {
        return _selectedApps;
    }
    
    public ArrayList<TMMarketCategory> getSelectedMarketsCollection()
    {
        return _selectedMarketCategories;
    }
    
    public TMCoupon getCoupon()
    {
        return _coupon;
    }
    
    /**
     * Builds the update JSON through a temporary TMCoupon. It returns true once the PUT has been
     * issued, without looking at what the service returned, and it leaves _coupon unchanged.
     */
    public boolean updateCoupon(Context context, long couponId, String couponName, String couponDetail, String verbiage, ArrayList<TMMarketCategory> marketCategories, ArrayList<TMApp> apps) {
        TMCoupon coupon = new TMCoupon(null);
        JSONObject json = coupon.getUpdateJson(couponName, couponDetail, verbiage, marketCategories, apps);
        
        if(json != null) {
            TMWebService.putCoupon(context, "" + couponId, json, FuelbookApplicationType.MANAGER);
            return true;
        }
        
        return false;
    }
    
    /**
     * Needs the location loaded in the constructor for its id JSON. On success it stores the
     * service's returned coupon in _coupon so later calls can see it.
     */
    public boolean createCoupon(Context context, String couponName, String couponDetail, String verbiage, ArrayList<TMMarketCategory> marketCategories, ArrayList<TMApp> apps) {
        JSONObject locationJson = _location.getIdJson();
        JSONObject json = null;
        
        if(locationJson != null) {
            TMCoupon coupon = new TMCoupon(null);
            json = coupon.getCreateJson(locationJson, couponName, couponDetail, verbiage, null, marketCategories, apps);
            if(json != null) {
                _coupon = TMWebService.createCoupon(context, json, FuelbookApplicationType.MANAGER);
                return true;
            }
        }
        
        return false;
    }
}
