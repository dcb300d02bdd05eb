/*
 * Turns one HRV recording into the numbers and plot shown on screen. onCreate reads camera samples
 * from a temp file and RR intervals from the intent. processMeasures then works on one of them.
 * Unless "fromPolar" is set, it rebuilds the intervals from the samples with a moving average,
 * valley detection and a centre-of-gravity time per beat. Both paths then mark errors, filter,
 * take successive differences and compute RMSSD through HrvUtils. The results are kept in fields
 * so the share, store and retry button handlers can reuse them after onCreate has run.
 */
package com.alsara.hrvtrain.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.CameraMeasure;
import com.alsara.hrvtrain.utils.FileUtils;
import com.alsara.hrvtrain.utils.HrvUtils;
import com.alsara.hrvtrain.utils.MathUtils;
import com.alsara.hrvtrain.views.HrvView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the RR intervals and RMSSD of an HRV measure, and lets the user share, store or retry it.
 */
public class HrvResultActivity extends AppCompatActivity {

    private ArrayList<CameraMeasure> measures;
    private HrvView hrvView;
    private RelativeLayout plotView;
    private TextView resultsTxt;
    private TextView meanTxt;
    /**
     * peakTimes holds each valley's midpoint time, peakCOGs its weighted centre time and
     * peakPoints the sample index of its lowest raw value; they are filled only on the camera
     * path.
     */
    private ArrayList<Long> peakTimes;
    private ArrayList<Long> peakCOGs;
    private ArrayList<Integer> peakPoints;
    private ArrayList<CameraMeasure> averagedValues;

    /**
     * RR intervals in ms, either from the intent or rebuilt from peakCOGs; errorMarks runs
     * parallel to it, and 0 means the interval is taken as valid.
     */
    private ArrayList<Integer> intervals;
    private ArrayList<Integer> errorMarks;
    private ArrayList<Integer> validIntervals;
    private ArrayList<Long> differences;
    private double hrvRmssd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrv_result);

        prepareActionBar();

        plotView = findViewById(R.id.plotView);
        hrvView = findViewById(R.id.hrvView);
        resultsTxt = findViewById(R.id.resultsTxt);
        meanTxt = findViewById(R.id.meanTxt);

        setTitle("Resultados");
        // Defaults to false, so an intent without the extra takes the camera path.
        boolean fromPolar = getIntent().getBooleanExtra("fromPolar", false);
        measures = (ArrayList<CameraMeasure>) FileUtils.readTempObject(this,
                getIntent().getStringExtra("measurefile"));

        intervals = getIntent().getIntegerArrayListExtra("intervals");

        processMeasures(fromPolar);
    }

    private void prepareActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void processMeasures(boolean fromPolar) {

        float meanInterval = 0;


        if (! fromPolar) {
            // Estimate the beat duration: we will consider this much window to each side in the moving average
            int nMeasuresToEstimate = 500;
            int nMeasures = measures.size();
            // Turns 500 time units into a sample count from the mean sample rate; for example,
            // 1500 samples over 15000 ms give 1500*500/15000 = 50 samples on each side.
            int window = nMeasures * nMeasuresToEstimate / (int) (measures.get(nMeasures - 1).getTimeDelta() -
                    measures.get(0).getTimeDelta());

            // Mean filter to detect where the peaks fall (raw measures are unusable)
            averagedValues = new ArrayList<>();
            for (int i = 0; i < nMeasures; i++) {
                // The window is clipped at both ends, so the means near the edges use fewer
                // samples.
                int startIdx = Math.max(0, i - window);
                int stopIdx = Math.min(nMeasures - 1, i + window);
                float mean = 0;
                float count = 0;
                for (int j = startIdx; j <= stopIdx; j++) {
                    count += 1;
                    mean += measures.get(j).getValue();
                }
                mean /= count;
                averagedValues.add(new CameraMeasure(measures.get(i).getTimeDelta(), mean));
            }

            // Take each R peak point-by-point with the mean filter.
            // An R peak happens when rawValue < rawValueAvg, and its point is the one with the minimum raw value
            int lastState = 0;
            // lastState starts at 0, so the first sample is never collected into a valley.
            int state = 0;
            int STATE_ABOVE_EQUALS = 3;
            int STATE_BELOW = 2;

            ArrayList<CameraMeasure> currPeakPointsRaw = new ArrayList<>();
            ArrayList<CameraMeasure> currPeakPointsDeltas = new ArrayList<>();
            peakPoints = new ArrayList<>();
            peakTimes = new ArrayList<>();
            peakCOGs = new ArrayList<>();

            // A valley must have more than this many samples to count as a beat.
            int NPOINTS_INCLUDE_PEAK = 1;

            for (int i = 0; i < nMeasures; i++) {
                // A sample equal to its average counts as above, so it closes a valley.
                state = (measures.get(i).getValue() < averagedValues.get(i).getValue()) ? STATE_BELOW : STATE_ABOVE_EQUALS;

                if (state == STATE_BELOW && lastState != 0) {
                    currPeakPointsRaw.add(measures.get(i));
                    float delta = averagedValues.get(i).getValue() - measures.get(i).getValue();
                    currPeakPointsDeltas.add(new CameraMeasure(measures.get(i).getTimeDelta(), delta));
                }

                // A valley that is still open when the samples end never reaches this branch and
                // is dropped.
                if (state == STATE_ABOVE_EQUALS && lastState == STATE_BELOW) {
                    // We have stepped out of a valley, looking for the peak
                    if (currPeakPointsRaw.size() > NPOINTS_INCLUDE_PEAK) {

                        // Take the point with the minimum value
                        float minValue = currPeakPointsRaw.get(0).getValue();
                        int minIdx = 0;
                        for (int j = 1; j < currPeakPointsRaw.size(); j++) {
                            if (currPeakPointsRaw.get(j).getValue() < minValue) {
                                minValue = currPeakPointsRaw.get(j).getValue();
                                minIdx = j;
                            }
                        }

                        // The valley samples are consecutive and end at i-1, so the first one is
                        // at i - size; a valley at 10..13 with its minimum at offset 2 gives 12.
                        int peakPointIdx = i - currPeakPointsRaw.size() + minIdx;
                        peakPoints.add(peakPointIdx);

                        // Midpoint between the first and last valley sample times.
                        long currentPeakTime = (currPeakPointsRaw.get(0).getTimeDelta() +
                                currPeakPointsRaw.get(currPeakPointsRaw.size() - 1).getTimeDelta())/2;
                        peakTimes.add(currentPeakTime);

                        // Compute the COG
                        float sum = 0;
                        // Each delta is the depth below the average and is strictly positive, so
                        // the running sum grows at every step.
                        for (CameraMeasure m : currPeakPointsDeltas)
                            sum += m.getValue();

                        float sumPrev = 0;
                        float half = sum / 2f;
                        boolean found = false;
                        int ix = 0;

                        // Finds the point where the cumulative depth reaches half the total; each
                        // point is treated as spanning half a step on each side. For deltas 1,2,1
                        // at times 0,10,20, half is 2, the point at 10 gets fraction 0.5 and the
                        // COG is 10.
                        while (! found && ix < currPeakPointsDeltas.size()) {
                            CameraMeasure currPoint = currPeakPointsDeltas.get(ix);
                            if (currPoint.getValue() + sumPrev < half) {
                                sumPrev += currPoint.getValue();
                                ix += 1;
                            } else {
                                float fraction = (half - sumPrev)/currPoint.getValue();
                                float cog = currPoint.getTimeDelta();
                                // With all deltas positive, fraction cannot exceed 0.5 on the last
                                // point or fall below 0.5 on the first, so the neighbour read here
                                // always exists. For deltas 3,1 at 0,10, fraction is 2/3 and the
                                // COG is 0 + (1/6)*10, cast to 1.
                                if (fraction > 0.5) {
                                    long nextPointTime = currPeakPointsDeltas.get(ix+1).getTimeDelta();
                                    cog += (fraction - 0.5f) * (nextPointTime - currPoint.getTimeDelta());
                                } else if (fraction < 0.5) {
                                    long prevPointTime = currPeakPointsDeltas.get(ix-1).getTimeDelta();
                                    cog -= (0.5f - fraction) * (currPoint.getTimeDelta() - prevPointTime);
                                }

                                peakCOGs.add((long) cog);
                                found = true;
                            }

                        }
                    }

                    // Reset on every exit from a valley, including ones too short to count.
                    currPeakPointsRaw = new ArrayList<>();
                    currPeakPointsDeltas = new ArrayList<>();
                }

                lastState = state;
            }

            // HRV: find the RR intervals
            int count = 0;
            long total = 0;
            intervals = new ArrayList<>();
            // n centre times give n-1 intervals.
            for (int j = 1; j < peakCOGs.size(); j++) {
                long interval = peakCOGs.get(j) - peakCOGs.get(j - 1);
                intervals.add((int) interval);
                count += 1;
                total += interval;
            }

            float meanRRInterval = 0;
            // Fewer than two peaks leave count at 0 and the mean at 0.
            if (count > 0)
                meanRRInterval = ((float) total) / count;

            meanInterval = meanRRInterval;
        } else {
            // Expect measures to be RR intervals in miliseconds
            meanInterval = MathUtils.mean(intervals);
        }

        // HRV
        if (fromPolar) {
            // We consider all the intervals to be valid if they are sent from a polar
            errorMarks = new ArrayList<>();
            for (int i = 0; i < intervals.size(); i++)
                errorMarks.add(0);
        } else {
            // The marks must stay parallel to intervals, since writeResults and createCsvText
            // index both with the same j.
            errorMarks = HrvUtils.detectErrors(intervals, meanInterval);
        }

        // HRV: remove anomalous intervals & compute differences
        validIntervals = HrvUtils.filterIntervals(intervals, errorMarks);
        // Differences are taken only between filtered intervals, so a marked interval never enters
        // the RMSSD.
        differences = HrvUtils.consecutiveDistances(validIntervals);

        // HRV: measures
        int imin = 2;
        int imax = 98;
        hrvRmssd = HrvUtils.computeHrvRmssd(differences, imin, imax);

        // HRV: write the intervals info to screen
        writeResults(intervals, errorMarks, hrvRmssd);

        // Plot the measures
        plotResults(fromPolar);
    }

    private void plotResults(boolean fromPolar) {
        if (fromPolar) {
            plotView.setVisibility(RelativeLayout.GONE);
        } else {
            plotView.setVisibility(RelativeLayout.VISIBLE);
            hrvView.setPointsToScale(-1); // Want to see all the points without miss a single one
            hrvView.update(measures);
            // averagedValues and peakPoints exist only on the camera path, which is why plotting
            // is skipped for fromPolar.
            hrvView.updatePeakPoints(averagedValues, peakPoints);
            hrvView.invalidate();
        }
    }

    /**
     * Lists every interval, but the pulse rate uses only unmarked ones; a mean of 800 ms gives
     * 60000/800 = 75.0 ppm. The second line shows the RMSSD in ms.
     */
    private void writeResults(ArrayList<Integer> intervals, ArrayList<Integer> errorMarks, double rmssd) {
        // Show the intervals on screen, marking the probable errors
        resultsTxt.append("Medidas (para pruebas)\n");

        int actualIntervalCount = 0;
        long actualIntervalsTotal = 0;

        for (int j = 0; j < intervals.size(); j++) {
            int interval = intervals.get(j).intValue();
            String errorComment = (errorMarks.get(j).intValue() == 0 ? "" : "(probable error)");
            String line = String.format("Intervalo %d = %d ms %s\n", j, interval, errorComment);
            if (errorMarks.get(j).intValue() == 0) {
                actualIntervalCount += 1;
                actualIntervalsTotal += interval;
            }
            resultsTxt.append(line);
        }

        float actualMeanRRInterval = 0;
        if (actualIntervalCount > 0)
            actualMeanRRInterval = ((float) actualIntervalsTotal) / actualIntervalCount;

        // Compute pulse rate; 0 when no interval is left
        float meanPPM = (actualIntervalCount > 0) ? 60 * 1000f / actualMeanRRInterval : 0;
        String meanTxtStr = String.format("%.1f ppm\n%.1f ms\n", meanPPM, rmssd);
        meanTxt.append(meanTxtStr);
    }

    /**
     * Builds a semicolon-separated text with one interval and its error mark per row, then the
     * differences, then the RMSSD with two decimals.
     */
    private String createCsvText() {
        String ret = "intervalo(ms);posible error\n";
        for (int i = 0; i < intervals.size(); i++)
            ret += String.format("%d;%d\n", intervals.get(i), errorMarks.get(i));

        ret += "\ndiferencias(ms)\n";
        for (int i = 0; i < differences.size(); i++)
            ret += String.format("%d\n", differences.get(i));

        ret += String.format("\nrmssd(ms);%.2f\n", hrvRmssd);

        return ret;
    }

    private void shareText(String text) {
        // Each share writes to the same file name under the "csv" folder of internal storage.
        File f = FileUtils.writeFileOnInternalStorage(this, "csv", "rmssd.csv", text);

        // FileProvider gives the receiving app a content URI, and the flag below grants it read
        // access; the authority string must match a provider the app declares.
        Uri shareUri = FileProvider.getUriForFile(this, "com.alsara.fileprovider", f);

        Intent i = ShareCompat.IntentBuilder.from(this)
                .setStream(shareUri)
                .setType("text/csv")
                .getIntent()
                .setAction(Intent.ACTION_SEND)
                .setDataAndType(shareUri, "text/csv")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    /**
     * Saves the rounded RMSSD as today's value and returns it with the filtered intervals, not the
     * raw ones, as a RESULT_OK result.
     */
    private void storeLocallyAndGoBack(int rmssd) {
        // Store measurements locally
        PreferencesHandler.saveTodayHrvValue(this, rmssd);

        // Close activity and return RMSSD value on success
        Intent resultIntent = new Intent();
        resultIntent.putExtra("rmssd", rmssd);
        resultIntent.putIntegerArrayListExtra("intervals", validIntervals);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The View parameter lets these handlers be bound as click handlers.
     */
    public void sendResults(View v) {
        shareText(createCsvText());
    }

    public void storeResult(View v) {
        // Math.round on a double returns a long, hence the int cast.
        storeLocallyAndGoBack((int) Math.round(hrvRmssd));
    }

    /**
     * Nothing is stored; the caller gets RESULT_CANCELED with an empty intent.
     */
    public void retryMeasure(View v) {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }
}
