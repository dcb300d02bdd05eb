/*
 * Robolectric tests pinning two DateUtils calculations. One is day numbers counted from the first
 * day of 2020, which is day 1. The other is exercise week numbers counted in Monday-to-Sunday
 * weeks from the stored first app usage.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.ms;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void dayNumbersCountFromTheFirstOf2020() {
        assertEquals(1, DateUtils.dayFromJan012020(ms(2020, 1, 1, 0)));
        // 2020 is a leap year, so its last day is 366 and the next year starts at 367.
        assertEquals(366, DateUtils.dayFromJan012020(ms(2020, 12, 31, 23)));
        assertEquals(367, DateUtils.dayFromJan012020(ms(2021, 1, 1, 0)));
        // The 366 days of 2020, 31 of January and 28 of February, plus this first day of March,
        // give 426.
        assertEquals(426, DateUtils.dayFromJan012020(ms(2021, 3, 1, 12)));
        assertEquals(1461, DateUtils.dayFromJan012020(ms(2023, 12, 31, 12)));
        // each new year follows the day before, leap years or not
        assertEquals(1462, DateUtils.dayFromJan012020(ms(2024, 1, 1, 12)));
        assertEquals(1827, DateUtils.dayFromJan012020(ms(2024, 12, 31, 12)));
        assertEquals(1828, DateUtils.dayFromJan012020(ms(2025, 1, 1, 12)));
        assertEquals(3288, DateUtils.dayFromJan012020(ms(2028, 12, 31, 12)));
        assertEquals(3289, DateUtils.dayFromJan012020(ms(2029, 1, 1, 12)));
    }

    @Test
    public void exerciseWeeksEndOnTheSundayOfTheFirstUsageWeek() {
        Context context = RuntimeEnvironment.getApplication();
        // updateFirstAppUsage sets the first usage to this time, and currentExerciseWeek counts
        // from it.
        PreferencesHandler.updateFirstAppUsage(context, ms(2024, 1, 10, 9)); // a Wednesday
        assertEquals(1, DateUtils.currentExerciseWeek(context, ms(2024, 1, 10, 12)));
        assertEquals(1, DateUtils.currentExerciseWeek(context, ms(2024, 1, 14, 23))); // Sunday
        assertEquals(2, DateUtils.currentExerciseWeek(context, ms(2024, 1, 15, 0)));  // Monday
        assertEquals(3, DateUtils.currentExerciseWeek(context, ms(2024, 1, 28, 12)));

        // Starting on a Sunday makes week 1 a single day.
        PreferencesHandler.updateFirstAppUsage(context, ms(2024, 1, 14, 9)); // a Sunday
        assertEquals(1, DateUtils.currentExerciseWeek(context, ms(2024, 1, 14, 12)));
        assertEquals(2, DateUtils.currentExerciseWeek(context, ms(2024, 1, 15, 12)));
    }
}
