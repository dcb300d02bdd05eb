/*
 * Mutable holder for one sample: a second count, a beats-per-minute value and a text field ms. The
 * constructor sets all three, and each setter replaces one without any check.
 */
package com.alsara.hrvtrain.model;

public class TrainItem {

    private long second;
    private int bpm;
    private String ms;

    public TrainItem(long second, int bpm, String ms){
        this.second = second;
        this.bpm = bpm;
        this.ms = ms;
    }

    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
