package com.peldalio.fuelbookshared.khloud.api;

/**
 * Retrofit service for the app configuration; the app calls none of its requests yet.
 */
public interface TMConfigurationController {
}
