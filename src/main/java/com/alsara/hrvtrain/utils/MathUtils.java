/*
 * Arithmetic mean of the integers as a float, or 0 for an empty list.
 */
package com.alsara.hrvtrain.utils;

import java.util.ArrayList;

public class MathUtils {
    public static float mean(ArrayList<Integer> intervals){
        float numItems = 0;
        float sumItems = 0;
        for (int interval : intervals) {
            numItems++;
            sumItems += interval;
        }

        return numItems>0?sumItems / numItems:0;
    }
}
