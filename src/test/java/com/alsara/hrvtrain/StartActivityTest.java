/*
 * Drives the start screen through its buttons. Each test taps a button, answers the opened
 * activity with a result intent, and then checks what the start screen stored in the preferences.
 * The cases cover a camera HRV measurement, two trainings that exercise the weekly star and level
 * rules under a fixed fake date, and a recovered account.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsara.hrvtrain.activities.ChooseTrainActivity;
import com.alsara.hrvtrain.activities.HrvMeasureNewActivity;
import com.alsara.hrvtrain.activities.RecoverActivityStep1;
import com.alsara.hrvtrain.activities.StartActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Runs the full create, start and resume lifecycle; the first test relies on that to find a
     * first-usage time already stored.
     */
    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Opens the screen behind the button and hands its result back. */
    private Intent returnFrom(StartActivity activity, String button, Intent result) {
        click(activity, button);
        // This is the intent the click started for a result. If the click started none, it is null
        // and reading its intent throws.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Hands RESULT_OK and the given extras to the start screen, as the finished child would,
        // so its result handling has run before the assertions.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        return opened.intent;
    }

    @Test
    public void storesTheFirstUsageAndAMeasuredHrv() {
        StartActivity activity = start();
        assertNotEquals(0, PreferencesHandler.getFirstAppUsage(activity));

        // The measuring screen answers with an rmssd of 48. The start screen must keep it both as
        // today's value and as one entry in the HRV list.
        Intent opened = returnFrom(activity, "Medir HRV con la cámara", new Intent().putExtra("rmssd", 48));

        assertEquals(HrvMeasureNewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(48, PreferencesHandler.getTodayHrvValue(activity));
        assertEquals(1, PreferencesHandler.getHrvValueList(activity).size());
        // No test mode is set here, so the entry's day is the day count since 1 Jan 2020 taken
        // from the real clock.
        assertEquals(DateUtils.dayFromJan012020(System.currentTimeMillis()),
                PreferencesHandler.getHrvValueList(activity).get(0).getDay());
        assertEquals(48, PreferencesHandler.getHrvValueList(activity).get(0).getRMSSD());
    }

    @Test
    public void aTrainingIsStoredAndTheSecondStarOfTheWeekRaisesTheLevel() {
        StartActivity activity = start();
        // Test mode with a fake date makes Wednesday 10 Jan 2024 10:00 count as now. The stored
        // Tuesday high training is then this week's first star, and today's high one is the
        // second.
        PreferencesHandler.saveTestMode(activity, true);
        PreferencesHandler.saveFakeDateMs(activity, ms(2024, 1, 10, 10)); // a Wednesday
        PreferencesHandler.addTrainingDone(activity, new TrainingDone(ms(2024, 1, 9, 10), TrainingDone.HIGH_TRAIN_INTENSITY));

        // intensity 2 at level 1 is a high training
        Intent opened = returnFrom(activity, "Entrenar", new Intent().putExtra("trainIntensity", 2).putExtra("ratingResult", 6));

        assertEquals(ChooseTrainActivity.class.getName(), opened.getComponent().getClassName());
        // The chooser is opened with the level before this training raises it: 1, while the stored
        // level is 2 afterwards.
        assertEquals(1, opened.getIntExtra("userLevel", 0));
        assertEquals(2, PreferencesHandler.getTrainingsDone(activity).size());
        assertEquals(TrainingDone.HIGH_TRAIN_INTENSITY, PreferencesHandler.getTrainingsDone(activity).get(1).getIntensity());
        assertEquals(2, PreferencesHandler.getUserLevel(activity));
        // The upgrade date recorded is the fake now, not the real clock.
        assertEquals(ms(2024, 1, 10, 10), PreferencesHandler.getLastLevelUpgradeDate(activity));

        // a low one the same day: no new star, no new level
        returnFrom(activity, "Entrenar", new Intent().putExtra("trainIntensity", 1));
        assertEquals(TrainingDone.LOW_TRAIN_INTENSITY, PreferencesHandler.getTrainingsDone(activity).get(2).getIntensity());
        assertEquals(2, PreferencesHandler.getUserLevel(activity));
    }

    @Test
    public void aRecoveredAccountIsStored() {
        StartActivity activity = start();

        // The recovery step answers with an id and a key. Both must be stored, along with a
        // restore time other than -1.
        Intent opened = returnFrom(activity, "Recuperar mis datos", new Intent().putExtra("userId", 42).putExtra("recover", "abcde"));

        assertEquals(RecoverActivityStep1.class.getName(), opened.getComponent().getClassName());
        assertEquals(42, PreferencesHandler.getUserId(activity));
        assertEquals("abcde", PreferencesHandler.getUserRecoverKey(activity));
        assertNotEquals(-1, PreferencesHandler.getLastRestoreMs(activity));
    }
}
