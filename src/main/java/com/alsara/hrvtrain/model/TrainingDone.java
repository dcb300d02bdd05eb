/*
 * Record of one finished training: its time as epoch milliseconds and an intensity code. The
 * constants give codes 0, 1 and 2, but the constructor and setters accept any int.
 */
package com.alsara.hrvtrain.model;

public class TrainingDone {

    public static final int NO_TRAIN = 0;
    public static final int LOW_TRAIN_INTENSITY = 1;
    public static final int HIGH_TRAIN_INTENSITY = 2;

    private long dateMs;
    private int intensity;

    public TrainingDone(long dateMs, int intensity) { this.dateMs = dateMs; this.intensity = intensity; }

    public long getDateMs() { return dateMs; }

    public void setDateMs(long dateMs) { this.dateMs = dateMs; }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

}
