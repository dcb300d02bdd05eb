// Stand-in for the Polar BLE SDK (not served by the registries here).
package com.polar.sdk.api.errors;

public class PolarInvalidArgument extends Exception {

    public PolarInvalidArgument(String message) { super(message); }
}
