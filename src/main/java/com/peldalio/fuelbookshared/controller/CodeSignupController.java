package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Registers a discount fuel code with the user's name and email.
 */
public class CodeSignupController {
    /**
     * The error the form shows as an invalid code.
     */
    private static final String BAD_CODE = "BAD CODE";

    /**
     * Blocking; call it off the main thread. Never null: "TOKEN" (with the program's settings) on
     * success, else "ERROR", which is BAD_CODE when the server rejects the code.
     */
    public static HashMap<String, String> postSignupCodeFormToServer(Context context, String first, String last, String email, String code) {
        JSONObject form = new JSONObject();
        try {
            form.put("firstName", first);
            form.put("lastName", last);
            form.put("email", email);
        } catch (JSONException ignored) {
        }

        HashMap<String, String> result = TMWebService.postFuelCodeFormWithValues(context, form, FuelbookApplicationType.NORMAL, code);
        // TMWebService reports a rejected code (409) as "Invalid Code"
        if ("Invalid Code".equals(result.get("ERROR"))) {
            result.put("ERROR", BAD_CODE);
        }
        return result;
    }
}
