/*
 * Drives the HRV result screen through Robolectric from its two sources: an intent flagged as
 * coming from the Polar strap with the RR intervals in it, and a camera capture passed as a file
 * of brightness samples. Each test builds the activity from such an intent and reads the result,
 * mean and plot views. It then clicks the screen's buttons by their labels and checks the result
 * code and intent the activity finishes with, today's stored HRV value and the shared CSV file.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.HrvResultActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.CameraMeasure;
import com.alsara.hrvtrain.utils.FileUtils;
import com.alsara.hrvtrain.utils.HrvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HrvResultActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seven strap intervals that sum to 6420 ms, with one outlier of 1500 at index 5.
     */
    private static final ArrayList<Integer> RR = new ArrayList<>(Arrays.asList(800, 840, 790, 860, 820, 1500, 810));

    /**
     * Builds and starts the activity with the input the strap screen hands over: the flag plus the
     * intervals list.
     */
    private HrvResultActivity fromPolar() {
        Intent intent = new Intent().putExtra("fromPolar", true).putIntegerArrayListExtra("intervals", RR);
        return Robolectric.buildActivity(HrvResultActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndStoresAPolarMeasure() {
        HrvResultActivity activity = fromPolar();
        // every strap interval counts: mean 917.1 ms
        assertTrue(text(activity, R.id.resultsTxt).contains("Intervalo 5 = 1500 ms \n"));
        // The heart rate is 60000 over the mean of all seven, 60000 / 917.14 ≈ 65.4. The RMSSD
        // comes from the six differences 40, -50, 70, -40, 680, -690 with the same 2 and 98
        // arguments, so the check follows HrvUtils rather than a fixed number.
        assertEquals(String.format("%.1f ppm\n%.1f ms\n", 60000 / (6420 / 7f), HrvUtils.computeHrvRmssd(HrvUtils.consecutiveDistances(RR), 2, 98)),
                text(activity, R.id.meanTxt));
        // Strap results have no brightness samples, so the plot stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.plotView).getVisibility());

        click(activity, "Guardar");
        // Both the result extra and today's stored value are the RMSSD rounded to the nearest int,
        // not truncated.
        int rmssd = (int) Math.round(HrvUtils.computeHrvRmssd(HrvUtils.consecutiveDistances(RR), 2, 98));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(rmssd, shadowOf(activity).getResultIntent().getIntExtra("rmssd", 0));
        assertEquals(RR, shadowOf(activity).getResultIntent().getIntegerArrayListExtra("intervals"));
        assertEquals(rmssd, PreferencesHandler.getTodayHrvValue(context));
    }

    @Test
    public void sharesTheCsvThroughTheFileProviderOrRetries() throws Exception {
        HrvResultActivity activity = fromPolar();
        click(activity, "Compartir");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertEquals(Uri.parse("content://com.alsara.fileprovider/csv/rmssd.csv"), share.getData());
        // The CSV is written under the app's files dir at csv/rmssd.csv, the file the content URI
        // points at. It holds a header, each interval with a 0 or 1 mark, then a differences
        // section that starts with 840 - 800 = 40 and 790 - 840 = -50.
        String csv = new String(Files.readAllBytes(new File(context.getFilesDir(), "csv/rmssd.csv").toPath()));
        assertTrue(csv, csv.startsWith("intervalo(ms);posible error\n800;0\n840;0\n"));
        assertTrue(csv, csv.contains("\ndiferencias(ms)\n40\n-50\n"));

        // Repeating discards the measure: the screen closes cancelled and today's value stays at
        // -1, which is what an unsaved value reads as.
        click(activity, "Repetir");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(-1, PreferencesHandler.getTodayHrvValue(context));
    }

    @Test
    public void findsTheBeatsOfCameraSamplesAndMarksTheOddInterval() {
        // a dip in brightness at each beat: 800 ms apart but one of 1400 ms
        ArrayList<Long> beats = new ArrayList<>();
        // Thirteen beats from 500 ms, 800 ms apart except the gap after the seventh beat, which is
        // 1400. The last beat falls at 10700 and beat ends at 11500.
        long beat = 500;
        for (int i = 0; i < 13; i++) {
            beats.add(beat);
            beat += i == 6 ? 1400 : 800;
        }
        ArrayList<CameraMeasure> samples = new ArrayList<>();
        // Brightness is sampled every 20 ms. Each beat subtracts a Gaussian dip with σ = 60 ms
        // (2σ² = 7200), so brightness is about 1 between beats and near 0 at each beat.
        for (long t = 0; t < beat; t += 20) {
            double dip = 0;
            for (long b : beats) dip += Math.exp(-Math.pow(t - b, 2) / (2 * 60 * 60));
            samples.add(new CameraMeasure(t, (float) (1 - dip)));
        }
        // The activity reads the samples back from this temp file, which is named in the
        // measurefile extra.
        FileUtils.writeTempObject(context, "/measures.tmp", samples);

        Intent intent = new Intent().putExtra("measurefile", "/measures.tmp");
        HrvResultActivity activity = Robolectric.buildActivity(HrvResultActivity.class, intent).setup().get();

        String[] lines = text(activity, R.id.resultsTxt).split("\n");
        assertEquals(13, lines.length); // a heading and 12 intervals
        for (int i = 1; i < lines.length; i++) {
            // Keeps only the interval value after "=" and drops the label and any mark.
            int interval = Integer.parseInt(lines[i].replaceAll("Intervalo \\d+ = (-?\\d+) ms.*", "$1"));
            assertEquals(lines[i], i == 7 ? 1400 : 800, interval, 20);
            assertEquals(lines[i], i == 7, lines[i].endsWith("(probable error)"));
        }
        // 75.0 ppm is 60000 / 800, so the mean leaves out the marked 1400. All twelve intervals
        // would give 850 ms and 70.6 ppm.
        assertTrue(text(activity, R.id.meanTxt), text(activity, R.id.meanTxt).startsWith("75.0 ppm\n"));
        // Camera results show the plot.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plotView).getVisibility());
    }
}
