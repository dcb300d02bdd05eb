/*
 * Checks the plain HRV arithmetic in HrvUtils: marking and dropping intervals far from the mean,
 * differences between neighbours, and RMSSD with its extremes trimmed. It also checks the rule
 * that decides whether this week's progression is valid, which reads the stored history, today's
 * value and the range option from the preferences.
 */
package com.alsara.hrvtrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.HrvMeasure;
import com.alsara.hrvtrain.utils.DateUtils;
import com.alsara.hrvtrain.utils.HrvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HrvUtilsTest {

    private static ArrayList<Integer> list(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void intervalsFarFromTheMeanAreMarkedAndLeftOut() {
        ArrayList<Integer> intervals = list(800, 1250, 820, 550, 810);
        // mean 846: 1250 is 1.48 of it, 550 is 0.65
        ArrayList<Integer> marks = HrvUtils.detectErrors(intervals, 846f);
        assertEquals(list(0, 0, 0, 1, 0), marks);
        // 1300 against a mean of 800 is a ratio of 1.625, so the upper cut lies between 1.48 and
        // 1.625. At the low end, 0.65 is already enough to be marked.
        assertEquals(list(0, 1, 0), HrvUtils.detectErrors(list(800, 1300, 820), 800f));
        // Only the 550, marked 1, is dropped.
        assertEquals(list(800, 1250, 820, 810), HrvUtils.filterIntervals(intervals, marks));
        // Each difference is next minus previous: 1250 - 800, 820 - 1250, 810 - 820.
        assertEquals(Arrays.asList(450L, -430L, -10L), HrvUtils.consecutiveDistances(list(800, 1250, 820, 810)));
    }

    @Test
    public void rmssdLeavesOutTheSmallestAndLargestDifferences() {
        // 10 differences: indices 1 to 10 of the sorted absolute values, so the 1 is left out
        ArrayList<Long> deltas = new ArrayList<>(Arrays.asList(-1L, 10L, 10L, 10L, 10L, 10L, 10L, 10L, 10L, -10L));
        // The nine values left all have magnitude 10, so their root mean square is 10.
        assertEquals(10.0, HrvUtils.computeHrvRmssd(deltas, 2, 98), 1e-9);
        // An empty list gives 0.
        assertEquals(0.0, HrvUtils.computeHrvRmssd(new ArrayList<>(), 2, 98), 0);

        // outside test mode the 1500 ms interval is dropped before the differences (20, 30, 20);
        // the smallest difference is always left out
        ArrayList<Integer> intervals = list(800, 820, 1500, 790, 810);
        assertEquals(Math.sqrt((20 * 20 + 30 * 30) / 2.0), HrvUtils.computeHrvRmssdFromIntervals(intervals, false), 1e-9);
        // With true nothing is dropped, so the differences are 20, 680, -710, 20, and one 20 is
        // again left out.
        assertEquals(Math.sqrt((20 * 20 + 680 * 680 + 710 * 710) / 3.0), HrvUtils.computeHrvRmssdFromIntervals(intervals, true), 1e-9);
    }

    @Test
    public void theWeeksMeanMustStayInTheBandThatTheStdOptionSets() {
        Context context = RuntimeEnvironment.getApplication();
        int today = DateUtils.dayFromJan012020(System.currentTimeMillis());
        ArrayList<HrvMeasure> history = new ArrayList<>();
        // days 7 to 34 back: 32 and 48 ms alternating, mean 40 and std 8
        for (int back = 7; back < 35; back++) history.add(new HrvMeasure(today - back, back % 2 == 0 ? 32 : 48));
        // this week: mean 45
        for (int back = 0; back < 7; back++) history.add(new HrvMeasure(today - back, 45));
        PreferencesHandler.saveHrvValueList(context, history);

        assertFalse(HrvUtils.hrvProgressionValid(context)); // not measured today
        PreferencesHandler.saveTodayHrvValue(context, 45);

        // This week's mean of 45 is 5 above 40. That is inside ±8 and ±6, and outside ±4 and ±2.
        PreferencesHandler.saveStdRangeOption(context, 0); // 40 ± 8
        assertTrue(HrvUtils.hrvProgressionValid(context));
        PreferencesHandler.saveStdRangeOption(context, 1); // 40 ± 6
        assertTrue(HrvUtils.hrvProgressionValid(context));
        PreferencesHandler.saveStdRangeOption(context, 2); // 40 ± 4
        assertFalse(HrvUtils.hrvProgressionValid(context));
        PreferencesHandler.saveStdRangeOption(context, 3); // 40 ± 2
        assertFalse(HrvUtils.hrvProgressionValid(context));

        // the first two weeks are always valid
        history.removeIf(measure -> today - measure.getDay() > 14);
        PreferencesHandler.saveHrvValueList(context, history);
        // The trimmed history still has an 8-day block alternating 32 and 48 (mean 40, std 8), and
        // option 3 is still set. So this true comes from the short history, not from the band.
        assertTrue(HrvUtils.hrvProgressionValid(context));
    }
}
