/*
 * Keeps a rotating, shuffled list of announcements for one code, position and application type,
 * and returns them one at a time. getAnnouncement first checks whether the code has changed or the
 * list is missing or more than five minutes old, and if so refetches through the web service. Each
 * fetch also gathers banner and image drawables into a static URL-keyed map that every instance
 * shares. A separate static, synchronized slot holds one StoredAnnouncement built from raw fields
 * and dropped when it has no name or has expired.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMAnnouncement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import net.midario.khtoolbox.foundation.KHTime;
import net.midario.khtoolbox.utility.KHImageCache;

public class AnnouncementController {
    
    /**
     * Position of the next announcement to hand out; it may run past the list size because
     * getAnnouncement wraps it with a modulo before use.
     */
    private int _index;
    
    /**
     * Stays null until a fetch returns a list, and a null list forces a refetch on the next
     * getAnnouncement call.
     */
    private ArrayList<TMAnnouncement> _announcements;  
    
    /**
     * Time of the last fetch attempt, set even when the fetch returned null;
     * needsToQueryWebService measures the five-minute window from it.
     */
    private Date _lastSynced = null;
    
    private static final String DEBUG = "AnnouncementController";
    private static final int CYCLE_MULTIPLIER = 3;
    
    private static boolean shouldDisplayAnnouncements;
    
    /**
     * images of the current announcements, keyed by url.
     */
    private static HashMap<String, Drawable> _images = new HashMap<String, Drawable>();
    
    /**
     * Replaces the whole shared map, so drawables for URLs that are not in the new map can no
     * longer be found through getImageForUrl.
     */
    public static void setImageHashMap(HashMap<String, Drawable> images)
    {
        _images = images;
    }
    
    /**
     * Returns null both when the map itself is null and when the URL has no entry.
     */
    public static Drawable getImageForUrl(String url)
    {
        if(_images != null) return _images.get(url);
        return null;
    }
    
    private String _code;
    private double _latitude;
    private double _longitude;
    private FuelbookApplicationType _type;
    
    /**
     * The code may be null; hasCodeChanged treats a null code that matches a null stored code as
     * unchanged, so no fetch is forced for that reason alone.
     */
    public AnnouncementController(String code, double latitude, double longitude, FuelbookApplicationType type)
    {
        _code = code;
        _index = 0;
        _lastSynced = null;
        _announcements = null;
        _latitude = latitude;
        _longitude = longitude;
        _type = type;
    }
    
    public AnnouncementController(double latitude, double longitude, FuelbookApplicationType type)
    {
        this(null, latitude, longitude, type);
    }
    
    /**
     * Fetches the announcements, collects their image URLs, loads the drawables into a new shared
     * map, shuffles the list and resets the rotation. It runs synchronously on the calling thread
     * and performs network work.
     */
    public void queryWebServiceForAnnouncements(Context context)
    {         
        _announcements = TMWebService.getAnnouncements(context, _code, _latitude, _longitude, _type);
        
        if(_announcements != null)
        {
            HashMap<String, Drawable> images = new HashMap<String, Drawable>();    
            ArrayList<String> urlBank = new ArrayList<String>();
            
            for(TMAnnouncement announcement: _announcements)
            {
                // Takes at most one banner URL per announcement, the large banner in preference to
                // the regular one, and skips null or empty values.
                String url = announcement.getUrlForBannerLarge();
                if(url != null && !url.equals("")) urlBank.add(url);
                else
                {
                    url = announcement.getUrlForBanner();
                    if(url != null && !url.equals("")) urlBank.add(url);
                }
                
                // The image URL is collected whether or not a banner was found, so one
                // announcement can add up to two URLs.
                url = announcement.getUrlForImage();
                if(url != null && !url.equals("")) urlBank.add(url);
            }

            for(String url: urlBank)
            {
                // A drawable that is already in the current shared map is reused, and only the
                // remaining URLs are handed to KHImageCache.
                Drawable image = getImageForUrl(url);
                if(image == null) image = KHImageCache.retrieveDrawableForUrl(url);
                images.put(url, image);
            }
            
            // The map is swapped in only after all drawables have been gathered, so readers see
            // either the old map or the complete new one.
            AnnouncementController.setImageHashMap(images);
            // Shuffling after each fetch gives the rotation a new random order every time the list
            // is refreshed.
            Collections.shuffle(_announcements);
        } 

        // Runs even when the fetch returned null, so the next list always starts from its first
        // entry.
        _index = 0;
        _lastSynced = Calendar.getInstance().getTime();
    }
    
    /**
     * Updates the stored position, refetches when needed, then returns the next announcement in
     * rotation, or null when there are none. Each call advances the rotation by one, so calling it
     * twice skips an entry.
     */
    public TMAnnouncement getAnnouncement(Context context, String code, double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
        
        if(hasCodeChanged(code) || needsToQueryWebService()) queryWebServiceForAnnouncements(context);
       
        TMAnnouncement announcement = null;
        int size = _announcements != null ? _announcements.size() : 0;
        if(size > 0)
        {
            // Wraps the counter to the list size, for example index 5 with 3 announcements gives
            // 2, and the counter then becomes 3.
            _index = _index % size;
            announcement = _announcements.get(_index);
            _index++;
        }
        else
        {
           // With nothing to show, the shared last stored announcement is cleared as well.
           _storedAnnouncement = null;
        }
        
        return announcement;
    }
    
    public boolean hasAnnouncements()
    {
        return _announcements != null && _announcements.size() > 0;
    }
    
    /**
     * True when there is no list yet, or when more than 300000 ms (5 × 60 × 1000) have passed
     * since the last sync.
     */
    private boolean needsToQueryWebService()
    {
        boolean needsToQueryWebService = false;
        
        Date currentDate = Calendar.getInstance().getTime();
        
        if (_lastSynced != null) 
        {
        	// ensure new announcements after five minutes
        	long elapsedTime = currentDate.getTime() - _lastSynced.getTime();
        
        	needsToQueryWebService = elapsedTime > 300000L;
        }
        
        // if this is the first time, then you need to retrieve the announcements
        if(_announcements == null) 
        {
                needsToQueryWebService = true;
        }
        
        return needsToQueryWebService;
    }
    
    
    /**
     * Compares the given code with the stored one and returns true unless both are null or both
     * are equal. As a side effect it stores the new code, so a second call with the same value
     * returns false.
     */
    private boolean hasCodeChanged(String currentCode)
    {
        boolean hasChanged = true;
        
        if(currentCode != null) 
        {
        	// if current code is not null and there is a previous code and 
        	// they are the same, then there will be no code change
            if(_code != null && _code.equals(currentCode)) 
            {
                hasChanged = false;
            }
        } 
        // if the code is null and there is no previous code, then there will be no code change
        else if(_code == null) 
        {
            hasChanged = false;
        }
        
        if (hasChanged) 
        {
        	// because it has changed, update the code
        	_code = currentCode;
        }
        
        return hasChanged;
    }
    
    /**
     * A single slot shared by every instance; the two synchronized static methods below read and
     * write it.
     */
    private static StoredAnnouncement _storedAnnouncement;
    
    public static synchronized StoredAnnouncement getLastAnnouncement()
    {
    	return _storedAnnouncement;
    }
    
    /**
     * Builds and stores a new StoredAnnouncement, or clears the slot when the name is null or the
     * expiry time is now or earlier (epoch milliseconds). It returns whatever the slot then holds.
     */
    public static synchronized StoredAnnouncement setStoredAnnouncement (
    		String name, String details, String imageUrl, String touchUrl, 
    		long timeChanged, long timeExpires, String type, String id, 
    		String bannerUrl, String bannerLargeUrl, boolean opensToBrowserSetting,
    		String phoneNumber, String email)
    {
        // if there is no name or the message has expired then 
        // put _storedAnnouncement back to null
        if (name == null || timeExpires <= new Date().getTime()) 
        {
            _storedAnnouncement = null;            
        } else 
        {
            StoredAnnouncement storedAnnouncement = new StoredAnnouncement();
            _storedAnnouncement = storedAnnouncement;
            
            storedAnnouncement.id = (id == null) ? "" : id;
            storedAnnouncement.name = (name == null) ? "" : name;
            storedAnnouncement.details = (details == null) ? "" : details;
            storedAnnouncement.imageUrl = (imageUrl == null) ? "" : imageUrl;
            storedAnnouncement.touchUrl = (touchUrl == null) ? "" : touchUrl;
            storedAnnouncement.bannerUrl = (bannerUrl == null) ? "" : bannerUrl;
            storedAnnouncement.bannerLargeUrl = (bannerLargeUrl == null) ? "" : bannerLargeUrl;
            
            
            // Unlike the text fields above, the phone number and email are kept as given and may
            // be null.
            storedAnnouncement.phoneNumber = phoneNumber;
            storedAnnouncement.email = email;

            // Only the exact strings "ad" and "alert" select AD and ALERT; any other value becomes
            // NEWS.
            if (type.equals("ad")) 
            {
                storedAnnouncement.type = AnnouncementType.AD;
            } else if (type.equals("alert")) 
            {
                storedAnnouncement.type = AnnouncementType.ALERT;
            } else 
            {
                storedAnnouncement.type = AnnouncementType.NEWS;                    
            }
            storedAnnouncement.opensToBrowser = opensToBrowserSetting;
            storedAnnouncement.timeChanged = timeChanged;
            storedAnnouncement.timeExpires = timeExpires;

        }
        
        return _storedAnnouncement;
    }
    
    /**
     * An immutable snapshot of one announcement, apart from opensToBrowser, which
     * setOpensToBrowser can change later.
     */
    public static class StoredAnnouncement 
    {
    	private String name = "";
        private String details = "";
        private String imageUrl = "";
        private String touchUrl = "";
        private String bannerUrl = "";
        private String bannerLargeUrl;
        private long timeChanged = 0;
        private long timeExpires = 0;
        private AnnouncementType type;
        private String id;
        private boolean opensToBrowser = false;
        
        private String phoneNumber;
        private String email;

        /**
         * The private constructor means instances are created only through setStoredAnnouncement.
         */
        private StoredAnnouncement(){}
        
        public String getName() {
            return name;
        }
        public String getDetails() {
            return details;
        }
        public String getImageUrl() {
            return this.imageUrl;
        }
        
        public String getTouchUrl() {
            return this.touchUrl;
        }        
        public String getBannerUrl() {
            return this.bannerUrl;
        }
        public String getBannerLargeUrl() {
            return bannerLargeUrl;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getEmail() {
            return email;
        }

        public long getExpiration() {
            return timeExpires;
        }
        
        /**
         * Compares against the current time on every call, so the same object can switch from
         * current to expired while it is held.
         */
        public boolean isExpired() {
            long dateNow = new Date().getTime();
            return getExpiration() < dateNow;
        }
        
        public boolean isCurrent()
        {
            return !isExpired();
        }
        
        public AnnouncementType getAnnouncementType() {
            return type;
        }
        
        public String getId() {
            return id;
        }
        
        /**
         * timeChanged is passed to KHTime as a long in the same units that setStoredAnnouncement
         * receives.
         */
        public String getDateString()
        {
           return "Date: " + KHTime.getDescriptiveDateString(timeChanged);
        }
        
        public String getExpirationString()
        {            
           return KHTime.getDescriptiveDateString(timeExpires);
        }

        public String getPostedDateString()
        {
            return "Posted: " + KHTime.getTimeAgoString(timeChanged);
        }
        
        public boolean opensToBrowser() {
            return opensToBrowser;
        }
        
        public void setOpensToBrowser(boolean value)
        {
            opensToBrowser = value;
        }
        
        public String toString()
        {
            return getName() + " " + getDetails() + "posted: " + getPostedDateString() + ", expires: " + getExpirationString();
        }
    }

    public static enum AnnouncementType {
        AD, ALERT, NEWS
    }
}
