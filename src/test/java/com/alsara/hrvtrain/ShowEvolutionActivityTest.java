/*
 * Checks the text the evolution screen builds from the stored preferences. With three trainings
 * spread over three weeks after a Monday first use, it expects a listing grouped by week, with
 * star marks, levels and a level-up line. With nothing stored, it expects a single encouraging
 * message under initial level 17.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alsara.hrvtrain.activities.ShowEvolutionActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowEvolutionActivityTest {

    /**
     * Builds the activity through create, start and resume, so the text read is what the screen
     * filled in from the preferences written before the call.
     */
    private String evolution() {
        ShowEvolutionActivity activity = Robolectric.buildActivity(ShowEvolutionActivity.class).setup().get();
        return ((TextView) activity.findViewById(R.id.evolutionTV)).getText().toString();
    }

    @Test
    public void listsTheTrainingsByWeekWithStarsAndLevels() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesHandler.updateFirstAppUsage(context, ms(2024, 1, 8, 9)); // a Monday
        // A saved initial training of 0 shows as "Nivel inicial: 1" in the expected text. The
        // second test saves none and expects 17.
        PreferencesHandler.saveUserInitialTraining(context, 0);
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2024, 1, 9, 10), TrainingDone.HIGH_TRAIN_INTENSITY));
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2024, 1, 10, 10), TrainingDone.HIGH_TRAIN_INTENSITY));
        // Weeks count from Monday 8 Jan: week 1 is 8–14, week 2 is 15–21 and week 3 is 22–28. So
        // Tuesday 23 lands in week 3, and week 2 is listed as having no activity.
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2024, 1, 23, 10), TrainingDone.LOW_TRAIN_INTENSITY));

        String text = evolution();

        assertTrue(text, text.startsWith("Nivel inicial: 1\n\nSEMANA 1\n"));
        assertTrue(text, text.contains("2024-01-09 10:00 (HIGH)\n ★  Nivel: 1\n"));
        // The second high day of week 1 gives two stars and the level-up line. The low training in
        // week 3 shows no star and keeps level 2.
        assertTrue(text, text.contains("2024-01-10 10:00 (HIGH)\n ★ ★  Nivel: 2\n  Has subido de nivel, ¡enhorabuena!\n"));
        assertTrue(text, text.contains("\nSEMANA 2\n- Sin actividad\n\nSEMANA 3\n"));
        assertTrue(text, text.endsWith("2024-01-23 10:00 (LOW)\n  Nivel: 2\n"));
    }

    @Test
    public void withoutTrainingsItEncourages() {
        assertEquals("Nivel inicial: 17\nPor ahora no has realizado ningún entrenamiento, ¡animate!", evolution());
    }
}
