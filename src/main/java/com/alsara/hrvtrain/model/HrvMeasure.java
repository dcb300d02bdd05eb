package com.alsara.hrvtrain.model;

/**
 * One day's HRV: the day number (DateUtils.dayFromJan012020) and its RMSSD in ms. Stored as JSON
 * by PreferencesHandler.
 */
public class HrvMeasure {

    private int day;
    private int rmssd;

    public HrvMeasure(int day, int rmssd) { this.day = day; this.rmssd = rmssd; }

    public int getDay() { return day; }

    public int getRMSSD() { return rmssd; }
}
