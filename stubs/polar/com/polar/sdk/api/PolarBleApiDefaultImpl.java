// Stand-in for the Polar BLE SDK (not served by the registries here): hands out the strap stand-in.
package com.polar.sdk.api;

import android.content.Context;

public class PolarBleApiDefaultImpl {

    public static PolarBleApi defaultImplementation(Context context, int features) {
        return new PolarStrap();
    }
}
