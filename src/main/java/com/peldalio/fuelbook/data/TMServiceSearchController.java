package com.peldalio.fuelbook.data;

import android.content.Context;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbookshared.controller.ServiceController;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

/**
 * What the service-location search is narrowed to: one state and the services wanted. The state
 * list and the services on offer are fetched once, in the background, when it is created.
 */
public class TMServiceSearchController {
    private TMState selectedState;
    private volatile StateController stateController;
    private volatile ServiceController serviceController;
    private final ArrayList<TMService> selectedServices = new ArrayList<>();

    public TMServiceSearchController(final Context context) {
        final FuelbookApplicationType type = FuelbookApp.instance.isWhiteLabel()
                ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL;
        new Thread(new Runnable() {
            @Override
            public void run() {
                stateController = TMWebService.getStateController(context, type);
                serviceController = TMWebService.getServiceController(context, type);
            }
        }).start();
    }

    public TMState getSelectedState() {
        return selectedState;
    }

    public void setSelectedState(TMState state) {
        selectedState = state;
    }

    /** Empty until the state list has arrived. */
    public ArrayList<TMState> getStates(StateController.StateType type) {
        return stateController != null ? stateController.getStates(type) : new ArrayList<TMState>();
    }

    /** Empty until the service list has arrived. */
    public ArrayList<TMService> getAvailableServices() {
        return serviceController != null ? serviceController.getAllServices() : new ArrayList<TMService>();
    }

    public ArrayList<TMService> getSelectedServices() {
        return selectedServices;
    }
}
