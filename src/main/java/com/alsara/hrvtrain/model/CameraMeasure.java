package com.alsara.hrvtrain.model;

import java.io.Serializable;

/**
 * One camera sample: ms since the measurement started and its filtered brightness value.
 */
public class CameraMeasure implements Serializable {

    private long timeDelta;
    private float value;

    public CameraMeasure(long timeDelta, float value) { this.timeDelta = timeDelta; this.value = value; }

    public long getTimeDelta() { return timeDelta; }

    public float getValue() { return value; }
}
