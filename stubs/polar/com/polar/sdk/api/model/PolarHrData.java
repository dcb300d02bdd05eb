// Stand-in for the Polar BLE SDK (not served by the registries here): one heart-rate notification.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarHrData {

    public final int hr;
    public final List<Integer> rrsMs;

    public PolarHrData(int hr, List<Integer> rrsMs) { this.hr = hr; this.rrsMs = rrsMs; }
}
