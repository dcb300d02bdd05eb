// Stand-in for the Polar BLE SDK (not served by the registries here): the members the app calls.
package com.polar.sdk.api;

import com.polar.sdk.api.errors.PolarInvalidArgument;

public interface PolarBleApi {

    void setApiCallback(PolarBleApiCallback callback);

    void connectToDevice(String identifier) throws PolarInvalidArgument;

    void shutDown();
}
