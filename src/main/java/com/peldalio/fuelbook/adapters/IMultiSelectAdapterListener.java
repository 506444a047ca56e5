/*
 * Callbacks fired when list objects load and a selection cap is reached.
 */
package com.peldalio.fuelbook.adapters;

public interface IMultiSelectAdapterListener {
    void selectThresholdReached();
    void hasLoadedObjects();
}
