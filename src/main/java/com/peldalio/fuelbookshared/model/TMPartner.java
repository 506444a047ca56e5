/*
 * Wraps a partner's JSON record and exposes its branding: the logo and welcome image URLs and the
 * header and cell color codes. The two image values are stored as JSON text inside a string field,
 * so each getter parses that text and reads its "stringUrlForResource" entry.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONObject;

import timber.log.Timber;

public class TMPartner extends KHRootObject {
    public TMPartner(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Three outcomes: null when the logo text cannot be parsed as JSON, where the exception is
     * only logged through Timber; an empty string when the parsed object lacks
     * "stringUrlForResource", since optString returns "" then; and the URL otherwise.
     */
    public String getUrlForLogo() {
        String urlForLogo = null;
        try {
            JSONObject resourceObj = new JSONObject(stringValueForKey(Key.logo.getKeyValue()));
            urlForLogo = resourceObj.optString("stringUrlForResource");
        } catch (Exception e) {
            Timber.e(e);
        }
        return urlForLogo;
    }

    /**
     * Same parsing and outcomes as getUrlForLogo, applied to the "welcomeImage" text.
     */
    public String getUrlForWelcomeImage() {
        String urlForWelcomeImage = null;
        try {
            JSONObject resourceObj = new JSONObject(stringValueForKey(Key.welcomeImage.getKeyValue()));
            urlForWelcomeImage = resourceObj.optString("stringUrlForResource");
        } catch (Exception e) {
            Timber.e(e);
        }
        return urlForWelcomeImage;
    }

    public String getColorCodeForHeader() {
        return stringValueForKey(Key.colorCodeForHeader.getKeyValue());
    }

    /**
     * The constant is spelled colorcodeForCells, but the key text it reads is "colorCodeForCells".
     */
    public String getColorCodeForCells() {
        return stringValueForKey(Key.colorcodeForCells.getKeyValue());
    }

    @Override
    public String getModelName() {
        return "TMPartner";
    }

    /**
     * Maps each constant to its JSON key name; constant names are lower camel case here and are
     * used as they stand.
     */
    private enum Key {
        id("id"),
        type("type"),
        colorCodeForHeader("colorCodeForHeader"),
        colorcodeForCells("colorCodeForCells"),
        countForAnnouncements("countForAnnouncements"),
        countForCoupons("countForCoupons"),
        countForDirectoryEntries("countFoDirectoryEntries"),
        countForFleets("countForFleets"),
        countForFuelCodeUserForm("countForFuelCodeUserForm"),
        countForPartnerUsers("countForPartnerUsers"),
        isDeleted("isDeleted"),
        khEntityName("khEntityName"),
        timeChanged("timeChanged"),
        timeCreated("timeCreated"),
        logo("logo"),
        welcomeImage("welcomeImage");




        private String _value;

        Key(String value) {
            _value = value;
        }

        public String getKeyValue() {
            return _value;
        }
    }
}
