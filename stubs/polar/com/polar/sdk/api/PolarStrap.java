// Stand-in for a Polar chest strap and its Bluetooth link (no device here). Once connected it
// reports connecting, connected and its battery, then heart-rate notifications computed from RR
// intervals (ms): those of the text file named by the system property polar.rrFile (one value a
// line, played back in real time, one notification a second, from the start again at its end),
// or those a test hands to send(). Callbacks arrive on the strap's own thread.
package com.polar.sdk.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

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
    private HandlerThread thread;
    private Handler handler;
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
        this.identifier = identifier;
        thread = new HandlerThread("polar-strap");
        thread.start();
        handler = new Handler(thread.getLooper());
        final PolarDeviceInfo info = new PolarDeviceInfo(identifier);
        handler.post(() -> {
            callback.deviceConnecting(info);
            callback.deviceConnected(info);
            callback.hrFeatureReady(identifier);
            callback.batteryLevelReceived(identifier, 100);
        });
        String file = System.getProperty("polar.rrFile");
        if (file != null) {
            try {
                List<Integer> rrs = new ArrayList<>();
                for (String line : Files.readAllLines(Paths.get(file))) {
                    if (!line.trim().isEmpty()) rrs.add(Integer.parseInt(line.trim()));
                }
                playFrom(rrs, 0, SystemClock.uptimeMillis(), 0);
            } catch (IOException | NumberFormatException e) {
                throw new PolarInvalidArgument("can't read " + file + ": " + e);
            }
        }
    }

    /** Each second sends the intervals that ended within it, from index i on. */
    private void playFrom(final List<Integer> rrs, int i, final long start, final long beatMs) {
        long second = (SystemClock.uptimeMillis() - start) / 1000 + 1;
        List<Integer> batch = new ArrayList<>();
        long t = beatMs;
        while (t + rrs.get(i) <= second * 1000) {
            t += rrs.get(i);
            batch.add(rrs.get(i));
            i = (i + 1) % rrs.size();
        }
        final int next = i;
        final long nextBeat = t;
        handler.postAtTime(() -> {
            if (!batch.isEmpty()) send(batch);
            playFrom(rrs, next, start, nextBeat);
        }, start + second * 1000);
    }

    /** One notification: the heart rate from the mean interval, and the intervals. */
    public void send(List<Integer> rrsMs) {
        long sum = 0;
        for (int rr : rrsMs) sum += rr;
        int hr = rrsMs.isEmpty() ? 0 : (int) Math.round(60000.0 * rrsMs.size() / sum);
        callback.hrNotificationReceived(identifier, new PolarHrData(hr, new ArrayList<>(rrsMs)));
    }

    @Override
    public void shutDown() {
        if (thread != null) {
            thread.quit();
            callback.deviceDisconnected(new PolarDeviceInfo(identifier));
        }
    }
}
