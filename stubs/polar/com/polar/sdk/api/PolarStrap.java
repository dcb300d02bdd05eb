// Stand-in for a Polar chest strap and its Bluetooth link (no device here). Once connected it
// reports connecting, connected and its battery, then heart-rate notifications computed from RR
// intervals (ms): those of the text file named by the system property polar.rrFile (one value a
// line, played back in real time, one notification a second, from the start again at its end),
// or those a test hands to send(). Callbacks arrive on the strap's own thread.
package com.polar.sdk.api;

import android.os.Looper;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PolarStrap implements PolarBleApi {

    /** The strap that the app made last, for a test to feed. */
    public static volatile PolarStrap last;

    private PolarBleApiCallback callback;
    private Thread thread;
    private String identifier;

    PolarStrap() {
        last = this;
    }

    @Override
    public void setApiCallback(PolarBleApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void connectToDevice(String identifier) throws PolarInvalidArgument {
        if (identifier == null || identifier.isEmpty()) {
            throw new PolarInvalidArgument("empty device id");
        }
        if (thread != null && thread.isAlive() && identifier.equals(this.identifier)) {
            return; // already connected to it
        }
        this.identifier = identifier;
        final List<Integer> rrs = readRrFile();
        thread = new Thread(() -> {
            // a looper thread, as Bluetooth callbacks come on one
            Looper.prepare();
            PolarDeviceInfo info = new PolarDeviceInfo(identifier);
            callback.deviceConnecting(info);
            callback.deviceConnected(info);
            callback.hrFeatureReady(identifier);
            callback.batteryLevelReceived(identifier, 100);
            if (rrs != null) play(rrs);
        }, "polar-strap");
        thread.start();
    }

    private static List<Integer> readRrFile() throws PolarInvalidArgument {
        String file = System.getProperty("polar.rrFile");
        if (file == null) return null;
        try {
            List<Integer> rrs = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (!line.trim().isEmpty()) rrs.add(Integer.parseInt(line.trim()));
            }
            return rrs;
        } catch (IOException | NumberFormatException e) {
            throw new PolarInvalidArgument("can't read " + file + ": " + e);
        }
    }

    /** Each second of real time sends the intervals that ended within it. */
    private void play(List<Integer> rrs) {
        long start = System.currentTimeMillis();
        long beatMs = 0;
        int i = 0;
        try {
            for (long second = 1; ; second++) {
                List<Integer> batch = new ArrayList<>();
                while (beatMs + rrs.get(i) <= second * 1000) {
                    beatMs += rrs.get(i);
                    batch.add(rrs.get(i));
                    i = (i + 1) % rrs.size();
                }
                Thread.sleep(Math.max(0, start + second * 1000 - System.currentTimeMillis()));
                if (!batch.isEmpty()) send(batch);
            }
        } catch (InterruptedException e) {
            // shut down
        }
    }

    /** One notification: the heart rate from the mean interval, and the intervals. */
    public void send(List<Integer> rrsMs) {
        long sum = 0;
        for (int rr : rrsMs) sum += rr;
        int hr = (int) Math.round(60000.0 * rrsMs.size() / sum);
        callback.hrNotificationReceived(identifier, new PolarHrData(hr, new ArrayList<>(rrsMs)));
    }

    @Override
    public void shutDown() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
