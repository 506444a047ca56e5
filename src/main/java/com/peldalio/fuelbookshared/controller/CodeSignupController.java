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
     * Blocking; call it off the main thread. Never null: "TOKEN" (with the program's settings) on
     * success, else "ERROR", which is "Invalid Code" when the server rejects the code.
     */
    public static HashMap<String, String> postSignupCodeFormToServer(Context context, String first, String last, String email, String code) {
        JSONObject form = new JSONObject();
        try {
            form.put("firstName", first);
            form.put("lastName", last);
            form.put("email", email);
        } catch (JSONException ignored) {
        }

        return TMWebService.postFuelCodeFormWithValues(context, form, FuelbookApplicationType.NORMAL, code);
    }
}
