/*
 * Pins the training calculations to fixed dates in January 2024, where Monday 8 Jan starts the
 * week. The first two tests pass a reference time in directly: stars are distinct days with a high
 * training from that week's Monday up to the reference, and the level may rise once a week given
 * enough stars. The third test sets test mode and a fake date in the preferences; the weekly
 * counts and the checks on recent days take that date as now.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.TrainMeasurementUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrainMeasurementUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static TrainingDone high(int month, int day, int hour) {
        return new TrainingDone(ms(2024, month, day, hour), TrainingDone.HIGH_TRAIN_INTENSITY);
    }

    private static TrainingDone low(int month, int day, int hour) {
        return new TrainingDone(ms(2024, month, day, hour), TrainingDone.LOW_TRAIN_INTENSITY);
    }

    @Test
    public void starsAreDaysWithAHighTrainingFromThisMondayOn() {
        // Sun 7 Jan is last week; Tue 9 twice counts once; Wed 10 is low; Fri 12 is after the reference
        ArrayList<TrainingDone> trainings = new ArrayList<>(Arrays.asList(
                high(1, 7, 10), high(1, 8, 10), high(1, 9, 8), high(1, 9, 18), low(1, 10, 10), high(1, 12, 10)));
        // Reference Thursday 11: Mon 8 and Tue 9 count. Sun 7 is the week before, Wed 10 is low
        // and Fri 12 is later, which gives 2.
        assertEquals(2, TrainMeasurementUtils.getStars(context, trainings, ms(2024, 1, 11, 12)));
        // A reference of Friday 12 at noon adds the Friday 10:00 training, which gives 3.
        assertEquals(3, TrainMeasurementUtils.getStars(context, trainings, ms(2024, 1, 12, 12)));
        // 22 Jan starts a later week, so none of these trainings count.
        assertEquals(0, TrainMeasurementUtils.getStars(context, trainings, ms(2024, 1, 22, 12)));
    }

    @Test
    public void theLevelRisesOnEnoughStarsOncePerWeek() {
        ArrayList<TrainingDone> twoStars = new ArrayList<>(Arrays.asList(high(1, 8, 10), high(1, 10, 10)));
        long wednesday = ms(2024, 1, 10, 12);
        // Used as a last upgrade far in the past, so only the stars and the level decide.
        long longAgo = Long.MIN_VALUE / 2;

        // Two stars are enough at level 20 but not at 21, and level 33 never rises. The
        // starsForUpgrade check shows level 29 needs 4.
        assertTrue(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, longAgo, 20));
        assertFalse(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, longAgo, 21)); // needs 3
        assertFalse(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, longAgo, 33)); // the top
        assertEquals(4, TrainMeasurementUtils.starsForUpgrade(29));

        // already risen this week (Monday), or a day ago
        assertFalse(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, ms(2024, 1, 8, 12), 5));
        assertFalse(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, ms(2024, 1, 9, 13), 5));
        // risen last Friday: a new week
        assertTrue(TrainMeasurementUtils.increaseLevel(context, twoStars, wednesday, ms(2024, 1, 5, 12), 5));
    }

    @Test
    public void weekCountsAndTheLastTwoDaysFollowTheClock() {
        PreferencesHandler.saveTestMode(context, true);
        PreferencesHandler.saveFakeDateMs(context, ms(2024, 1, 10, 20)); // Wednesday
        ArrayList<TrainingDone> trainings = new ArrayList<>(Arrays.asList(
                high(1, 7, 10), high(1, 8, 10), low(1, 9, 10), high(1, 10, 8)));

        // From Monday 8 to Wednesday 10 there are three trainings, since Sun 7 belongs to the week
        // before. With true the count is 2, which matches only the two high ones.
        assertEquals(3, TrainMeasurementUtils.getAllTrainingsThisWeek(context, trainings, false));
        assertEquals(2, TrainMeasurementUtils.getAllTrainingsThisWeek(context, trainings, true));
        // The Wednesday 08:00 training falls on the fake date, so today counts as trained.
        assertTrue(TrainMeasurementUtils.alreadyTrainedToday(context, trainings));
        // The list is yesterday first, then the day before, and today is left out. For Wednesday
        // that gives Tuesday low, then Monday high.
        assertEquals(Arrays.asList(TrainingDone.LOW_TRAIN_INTENSITY, TrainingDone.HIGH_TRAIN_INTENSITY),
                TrainMeasurementUtils.lastTwoTrainingSessions(context, trainings));

        PreferencesHandler.saveFakeDateMs(context, ms(2024, 1, 12, 20)); // Friday: none on Thursday, a high one on Wednesday
        assertFalse(TrainMeasurementUtils.alreadyTrainedToday(context, trainings));
        assertEquals(Arrays.asList(TrainingDone.NO_TRAIN, TrainingDone.HIGH_TRAIN_INTENSITY),
                TrainMeasurementUtils.lastTwoTrainingSessions(context, trainings));
    }
}
