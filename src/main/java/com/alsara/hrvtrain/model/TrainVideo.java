package com.alsara.hrvtrain.model;

/**
 * A training video from the server: its url, length in minutes, intensity and description.
 */
public class TrainVideo {

    private String url;
    private int minutes;
    private int intensity;
    private String description;

    public TrainVideo(String url, int minutes, int intensity, String description) {
        this.url = url;
        this.minutes = minutes;
        this.intensity = intensity;
        this.description = description;
    }

    public String getUrl() { return url; }

    public int getMinutes() { return minutes; }

    public int getIntensity() { return intensity; }

    public String getDescription() { return description; }
}
