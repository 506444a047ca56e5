package com.formasytems.fuelbook;

/**
 * Implemented by every Context handed to the web service (the application and the activities):
 * the keys, the base URL and the stored discount values each request is built from.
 */
public interface WebRequestableContext {
    String apiKey();

    /**
     * Must end with "/" (resources are appended to it directly). See WebServiceSettings.
     */
    String baseURL();

    boolean isWhiteLabel();

    String appAPIKey();

    String getDiscountFuelCode();

    String getDiscountToken();
}
