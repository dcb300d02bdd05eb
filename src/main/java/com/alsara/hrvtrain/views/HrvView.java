/*
 * Plots a sampled signal as a black polyline, an averaged series as a blue polyline and red
 * circles at peak indices, all scaled to the view's size. update() stores the samples and their
 * count, then recomputes the vertical min/max, optionally over only the newest pointsToScale
 * samples. updatePeakPoints() supplies the averaged series and peak indices. Both series and the
 * peaks take their horizontal spacing from numPoints, which is set in update(), so update() should
 * run before peaks are drawn.
 */
package com.alsara.hrvtrain.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alsara.hrvtrain.model.CameraMeasure;

import java.util.ArrayList;

/**
 * A View for drawing the HRV data.
 */

public class HrvView extends View {

    private ArrayList<CameraMeasure> points;
    private ArrayList<Integer> peakPoints;
    private ArrayList<CameraMeasure> averagedPoints;
    /**
     * Placeholder size used until onSizeChanged reports the real pixel dimensions.
     */
    private float viewWidth = 100;
    private float viewHeight = 100;
    private float maxVal;
    private float minVal;
    private float rangeVal;
    private int numPoints;
    private Paint linePaint, circlePaint, averagePaint;
    /**
     * A value of zero or less makes scaling use every sample; a positive count limits min/max to
     * the newest that many samples.
     */
    private int pointsToScale = -1;

    public HrvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        initPoints();
    }

    public void setPointsToScale(int pointsToScale) {
        this.pointsToScale = pointsToScale;
    }

    private void initPaint() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL);

        averagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        averagePaint.setColor(Color.BLUE);
        averagePaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.RED);
        circlePaint.setStyle(Paint.Style.STROKE);
    }

    private void initPoints() {
        points = new ArrayList<>();
        averagedPoints = new ArrayList<>();
        peakPoints = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, and numPoints fixed here sets the x spacing for every later
     * draw.
     */
    public void update(ArrayList<CameraMeasure> points) {
        this.points = points;
        this.numPoints = points.size();
        getMaxMinValues();
        // Redraw the View
        invalidate();
    }

    public void updatePeakPoints(ArrayList<CameraMeasure> averagedPoints, ArrayList<Integer> peakPoints) {
        this.averagedPoints = averagedPoints;
        this.peakPoints = peakPoints;
        // Redraw the View
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i;
        float xPos = 0;
        float prevXPos = 0;
        float yPos;
        float prevYPos = 0;
        // Draw the HRV Line
        if (points.size() > 0 ) {
            // Maps minVal to y = 0, the top edge, and maxVal to viewHeight; samples outside the
            // scaled window can land off-screen.
            prevYPos = (points.get(0).getValue() - minVal) * viewHeight / rangeVal;
            i = 1;
            while (i < points.size()) {
                // With 5 points and width 100, x runs 20, 40, 60, 80, so the last segment stops
                // one step short of the right edge.
                xPos = (float) i * viewWidth / numPoints;
                yPos = (points.get(i).getValue() - minVal) * viewHeight / rangeVal;
                canvas.drawLine(prevXPos, prevYPos, xPos, yPos, linePaint);
                prevXPos = xPos;
                prevYPos = yPos;
                i++;
            }
        }

        // Draw the Average Line
        if (averagedPoints.size() > 0) {
            // Reset because the first loop left prevXPos at the last raw x.
            prevXPos = 0;
            prevYPos = (averagedPoints.get(0).getValue() - minVal) * viewHeight / rangeVal;
            i = 1;
            while (i < averagedPoints.size()) {
                xPos = (float) i * viewWidth / numPoints;
                yPos = (averagedPoints.get(i).getValue() - minVal) * viewHeight / rangeVal;
                canvas.drawLine(prevXPos, prevYPos, xPos, yPos, averagePaint);
                prevXPos = xPos;
                prevYPos = yPos;
                i++;
            }
        }

        // Draw the Peaks
        float radius = Math.min(viewHeight, viewWidth) / 50;
        for (int peakIdx : peakPoints) {
            // Each peak index must be a valid index into points, because the circle's height comes
            // from the raw series, not the averaged one.
            xPos = (float) peakIdx * viewWidth / numPoints;
            yPos = (points.get(peakIdx).getValue() - minVal) * viewHeight / rangeVal;
            canvas.drawCircle(xPos, yPos, radius, circlePaint);
        }
    }

    private void getMaxMinValues() {
        // Extreme int sentinels ensure that the first scanned sample replaces both bounds.
        maxVal = Integer.MIN_VALUE;
        minVal = Integer.MAX_VALUE;

        int index = 0;
        // Example: with 10 samples and pointsToScale 4, index becomes 6 and only samples 6 to 9
        // set the range.
        if(pointsToScale > 0 && points.size() > pointsToScale) {
            index = points.size() - pointsToScale;
        }
        for (int i = index; i < points.size(); i++) {
            if (points.get(i).getValue() >maxVal) {
                maxVal = points.get(i).getValue();
            }
            if (points.get(i).getValue() < minVal) {
                minVal = points.get(i).getValue();
            }
        }
        rangeVal = maxVal - minVal;
    }
}
