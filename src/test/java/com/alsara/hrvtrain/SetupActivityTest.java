/*
 * Checks the settings screen: the RMSSD range and measuring duration it saves, and test mode with
 * its fake date. Turning test mode on, with a saved fake date moved forward by days, asks for
 * confirmation. It then trims stored trainings and HRV values to that date and clears today's
 * value. Turning test mode off, when the screen opened in it, saves without asking and keeps the
 * stored data.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.clickInDialog;
import static com.alsara.hrvtrain.Screens.dialogText;
import static com.alsara.hrvtrain.Screens.inDialog;
import static com.alsara.hrvtrain.Screens.ms;
import static com.alsara.hrvtrain.Screens.pickInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.SetupActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.HrvMeasure;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savesTheRangeAndDurationAndTurnsOnTestModeAtTheFakeDate() {
        long fake = ms(2021, 3, 3, 10); // where the fake date ends up
        // The fake date starts two days earlier, at the same hour.
        PreferencesHandler.saveFakeDateMs(context, ms(2021, 3, 1, 10));
        // Trainings fall just before, exactly at and 1 ms after the final fake time.
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2021, 3, 2, 18), 2));
        PreferencesHandler.addTrainingDone(context, new TrainingDone(fake, 1));
        PreferencesHandler.addTrainingDone(context, new TrainingDone(fake + 1, 2));
        // HRV values on the fake day and the day after, plus a today's value of 39.
        PreferencesHandler.addHrvValueToList(context, new HrvMeasure(DateUtils.dayFromJan012020(fake), 40));
        PreferencesHandler.addHrvValueToList(context, new HrvMeasure(DateUtils.dayFromJan012020(fake) + 1, 41));
        PreferencesHandler.saveTodayHrvValue(context, 39);

        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals("1 minuto (por defecto)", text(activity, R.id.hrvtimeTV));
        // The fake date button stays hidden while test mode is off.
        assertEquals(View.GONE, activity.findViewById(R.id.fakeDateBT).getVisibility());

        click(activity, "1 STD:rango máximo (por defecto)");
        // Item 2 of the range list is stored as option 2.
        pickInDialog(2);
        click(activity, "1 minuto (por defecto)");
        inDialog(NumberPicker.class).setValue(5);
        clickInDialog("Aceptar");
        assertEquals("5 minutos", text(activity, R.id.hrvtimeTV));
        assertEquals(300, PreferencesHandler.getExperimentTimeSeconds(context));

        click(activity, "Modo test");
        // The fake date shown is the one already saved.
        assertTrue(text(activity, R.id.fakeDateTV).endsWith("2021-03-01"));
        click(activity, "Pasar un día");
        // Each step adds a day and keeps the hour, so two steps move 10:00 on the 1st to 10:00 on
        // the 3rd.
        click(activity, "Pasar un día");
        assertTrue(text(activity, R.id.fakeDateTV).endsWith("2021-03-03"));

        click(activity, "Guardar");
        // Saving asks for confirmation before switching to test mode.
        assertTrue(dialogText().contains("Cambio a modo test"));
        clickInDialog("OK");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, PreferencesHandler.getStdRangeOption(context));
        assertTrue(PreferencesHandler.getTestMode(context));
        assertEquals(fake, DateUtils.getCurrentMs(context));
        // trainings up to the fake time itself, HRV values up to the fake day
        ArrayList<TrainingDone> trainings = PreferencesHandler.getTrainingsDone(context);
        // The training at fake + 1 is gone, while the one at fake itself stays.
        assertEquals(2, trainings.size());
        assertEquals(fake, trainings.get(1).getDateMs());
        assertEquals(1, PreferencesHandler.getHrvValueList(context).size());
        // Only the value dated on the fake day remains, and the next day's 41 is dropped.
        assertEquals(40, PreferencesHandler.getHrvValueList(context).get(0).getRMSSD());
        // Today's value is cleared as well.
        assertEquals(-1, PreferencesHandler.getTodayHrvValue(context));
    }

    @Test
    public void openedInTestModeItShowsTheFakeDateAndTurningItOffHidesIt() {
        PreferencesHandler.saveTestMode(context, true);
        PreferencesHandler.saveFakeDateMs(context, ms(2021, 3, 1, 10));
        // A training dated two months after the fake date.
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2021, 5, 1, 10), 2));

        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertTrue(text(activity, R.id.fakeDateTV).endsWith("2021-03-01"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fakeDateBT).getVisibility());

        click(activity, "Modo test");
        assertEquals(View.GONE, activity.findViewById(R.id.fakeDateBT).getVisibility());
        click(activity, "Guardar");
        assertTrue(activity.isFinishing()); // no warning: nothing is deleted
        // The May training, though later than the fake date, is still stored.
        assertEquals(1, PreferencesHandler.getTrainingsDone(context).size());
        assertEquals(false, PreferencesHandler.getTestMode(context));
    }
}
