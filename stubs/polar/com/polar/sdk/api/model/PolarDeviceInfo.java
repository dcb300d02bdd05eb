// Stand-in for the Polar BLE SDK (not served by the registries here).
package com.polar.sdk.api.model;

public class PolarDeviceInfo {

    public final String deviceId;

    public PolarDeviceInfo(String deviceId) { this.deviceId = deviceId; }
}
