/*
 * Shows the service_account layout on top of the FBBaseActivity setup, with no logic of its own.
 */
package com.peldalio.fuelbook;

import android.os.Bundle;

import com.peldalio.fuelbook.activity.R;

public class ServiceAccountEditActivity extends FBBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_account);
    }

}
