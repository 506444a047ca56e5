/*
 * Holds one lazily created configuration wrapping the latest TMApp, plus the welcome image URL it
 * last accepted. Static accessors expose the app's support email, portal code, directory titles
 * and services, and each returns null until an app object is set. getInstance creates the object,
 * whereas instance() only returns it, so getInstance must run before updateFromAppObject can
 * supply data.
 */
package com.peldalio.fuelbook.data;

import android.util.Log;

import com.peldalio.fuelbookshared.model.TMApp;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.List;

public class TMAppConfiguration {
	
	private static TMAppConfiguration instance;
	/**
	 * TAG is the simple class name, used as the log tag for the update message.
	 */
	private static String TAG = TMAppConfiguration.class.getSimpleName();
	private static String currentWelcomeImageURL;
	
	private TMApp appObject;
	 
	public static TMAppConfiguration getInstance() {
		if( instance == null )
			instance = new TMAppConfiguration();
		return instance;
	}
	
	private TMAppConfiguration() {}
	private TMAppConfiguration( TMApp app )
	{
		TMAppConfiguration config = new TMAppConfiguration();
		config.appObject = app;
		currentWelcomeImageURL = app.getStringURLForWelcomeImage();
	}
	
	public void updateFromAppObject( TMApp app )
	{
		Log.d(TAG, "updating from app object: "+app.getJson().toString() );
		
		// This writes to the static instance rather than this. The two are the same object when
		// the method is called through getInstance().
		instance.appObject = null;
		instance.appObject = app;
		// Every update also stores the new app's welcome URL as the remembered one.
		currentWelcomeImageURL = app.getStringURLForWelcomeImage();
	}
	
	public static TMAppConfiguration instance()
	{
		return instance;
	}
	
	public String welcomeImageURL()
	{
		// Reads through the static instance, giving null when there is no instance or no app
		// object yet.
		return ( instance != null && instance.appObject != null ) ? instance.appObject.getStringURLForWelcomeImage() : null;
	}

	/**
	 * Needs a prior updateFromAppObject, so that both instance and the remembered URL are set. It
	 * returns true only when the app's URL differs from the remembered one.
	 */
	public static boolean shouldUpdateWelcomImage() {
		return !currentWelcomeImageURL.equals(instance.welcomeImageURL());
	}
	
	public static String supportEmailTo()
	{
		return (instance != null && instance.appObject != null )?
				instance.appObject.getSupportEmailTo() : null;
	}
	
	public static String supportEmailSubject()
	{
		return (instance != null && instance.appObject != null )?
				instance.appObject.getSupportEmailSubject() : null;
	}
	
	public static String supportEmailMessage()
	{
		return (instance != null && instance.appObject != null )?
				instance.appObject.getSupportEmailMessage() : null;
	}
	
	public static String partnerWebPortalCode()
	{
		return (instance != null && instance.appObject != null)?
				instance.appObject.getPartnerWebPortalCode() : null;
	}

	/**
	 * Remembers the app's current URL, so shouldUpdateWelcomImage returns false until the URL
	 * changes. Needs instance to be set.
	 */
	public static void resetCurrentWelcomeImageURL() {
		currentWelcomeImageURL = instance.welcomeImageURL();
	}

	public static String getDirectoryTitle() { return instance != null && instance.appObject != null ? instance.appObject.getDirectoryTitle() : null;}
	public static String getDirectorySubTitle() {return instance != null && instance.appObject != null ? instance.appObject.getDirectorySubtitle() : null;}

	/**
	 * Returns a new ArrayList built from the app's list, so callers can add or remove items
	 * without changing the app object. Returns null when there is no app or no services.
	 */
	public static ArrayList<TMService> getServices() {
		List<TMService> services = instance != null && instance.appObject != null ? instance.appObject.getServices() : null;
		return services != null ? new ArrayList<>(services) : null;
	}
}
