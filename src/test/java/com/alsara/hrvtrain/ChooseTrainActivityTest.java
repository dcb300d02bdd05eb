/*
 * Robolectric tests of the training chooser. They check its advice lines and the video lists
 * served by WebApi, how a picked video opens TrainActivity, and how that result is passed back.
 * Helpers fake today's date, record an HRV measure and log trainings through PreferencesHandler
 * before the screen is opened with a level. Each advice case therefore depends only on that stored
 * history.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.ms;
import static com.alsara.hrvtrain.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.ChooseTrainActivity;
import com.alsara.hrvtrain.activities.TrainActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.HrvMeasure;
import com.alsara.hrvtrain.model.TrainVideo;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApi;

@RunWith(RobolectricTestRunner.class)
public class ChooseTrainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A Wednesday morning, so the week already holds its Monday and Tuesday.
     */
    private static final long WEDNESDAY = ms(2024, 1, 10, 9);

    /**
     * Starts the screen as StartActivity does, passing the level as the userLevel extra.
     */
    private static ChooseTrainActivity open(int level) {
        Intent intent = new Intent().putExtra("userLevel", level);
        return Robolectric.buildActivity(ChooseTrainActivity.class, intent).setup().get();
    }

    /**
     * Joins the four advice text views in screen order, each followed by a newline, so tests can
     * compare all lines at once or check the tail with endsWith.
     */
    private static String advice(ChooseTrainActivity activity) {
        String text = "";
        for (int id : new int[]{R.id.hrv_measureTV, R.id.hrv_week_trainingsTV, R.id.hrv_last_trainTV, R.id.hrv_recommendationTV}) {
            text += ((TextView) activity.findViewById(id)).getText() + "\n";
        }
        return text;
    }

    @Test
    public void listsTheServersVideosAndATappedOneOpensTheTraining() throws Exception {
        WebApi.start();
        ChooseTrainActivity activity = open(10);
        ListView recommended = activity.findViewById(R.id.reducedListLV);
        ExpandableListView all = activity.findViewById(R.id.fullListELV);
        // The lists fill in only after the server answers, so the test waits for the adapter
        // before checking.
        waitFor(() -> recommended.getAdapter() != null);

        // nothing measured, no trainings: a low training, intensity 1 at level 10
        assertTrue(advice(activity), advice(activity).endsWith("Te recomendamos un entrenamiento de baja intensidad (1)\n"));
        assertEquals(3, recommended.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertEquals(1, ((TrainVideo) recommended.getAdapter().getItem(i)).getIntensity());
        // Six intensity groups; the fifth group is intensity 5.
        assertEquals(6, all.getExpandableListAdapter().getGroupCount());
        assertEquals(5, all.getExpandableListAdapter().getGroup(4));
        // The full list stays hidden until the user asks for another training.
        assertEquals(View.GONE, all.getVisibility());

        // Position 1 is the second recommended video, and its url and intensity go to
        // TrainActivity as extras.
        recommended.performItemClick(null, 1, 0);
        Intent train = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TrainActivity.class.getName(), train.getComponent().getClassName());
        assertEquals("https://videos.example/hrv/videos/i1_2.mp4", train.getStringExtra("url"));
        assertEquals(1, train.getIntExtra("intensity", 0));

        click(activity, "Prefiero hacer otro entrenamiento");
        assertEquals(View.VISIBLE, all.getVisibility());
        // the server lists intensity 3 before 2: the third group is intensity 2
        all.expandGroup(2);
        // performItemClick takes a flat list position, so the packed position of the third group's
        // third child is converted first. The group has to be expanded for that child to have a
        // row.
        all.performItemClick(null, all.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2)), 0);
        train = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://videos.example/hrv/videos/i2_3.mp4", train.getStringExtra("url"));
        assertEquals(2, train.getIntExtra("intensity", 0));

        // the training's result goes back to the caller
        shadowOf(activity).receiveResult(train, android.app.Activity.RESULT_OK, new Intent().putExtra("trainIntensity", 4).putExtra("ratingResult", 9));
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("trainIntensity", 0));
        assertEquals(9, shadowOf(activity).getResultIntent().getIntExtra("ratingResult", 0));
    }

    /**
     * Switches on test mode with a fixed time, which the helpers and the screen then read as now
     * through DateUtils.getCurrentMs.
     */
    private void fakeToday(long ms) {
        PreferencesHandler.saveTestMode(context, true);
        PreferencesHandler.saveFakeDateMs(context, ms);
    }

    /**
     * Saves the value both as today's HRV and in the dated history, as StartActivity does after a
     * measure.
     */
    private void measured(int rmssd) {
        PreferencesHandler.saveTodayHrvValue(context, rmssd);
        PreferencesHandler.addHrvValueToList(context, new HrvMeasure(DateUtils.dayFromJan012020(DateUtils.getCurrentMs(context)), rmssd));
    }

    /**
     * Logs a training at hour 18 on the given month and day of the year under test.
     */
    private void trained(int month, int day, int intensity) {
        PreferencesHandler.addTrainingDone(context, new TrainingDone(ms(2024, month, day, 18), intensity));
    }

    @Test
    public void aValidHrvAfterALowDayAdvisesAHighTraining() {
        fakeToday(WEDNESDAY);
        measured(50); // a history of under two weeks is always valid
        trained(1, 9, TrainingDone.LOW_TRAIN_INTENSITY);
        assertEquals("1. Tu HRV de hoy (50 ms) cumple los requisitos para un entrenamiento intenso.\n"
                + "2. Todavía no has entrenado a alta intensidad esta semana\n"
                + "3. Tu entrenamiento de ayer fue de baja intensidad\n"
                + "Te recomendamos un entrenamiento de alta intensidad (2)\n", advice(open(1)));
    }

    @Test
    public void aValidHrvAfterTwoHighDaysAdvisesALowOne() {
        fakeToday(WEDNESDAY);
        measured(50);
        trained(1, 8, TrainingDone.HIGH_TRAIN_INTENSITY);
        trained(1, 9, TrainingDone.HIGH_TRAIN_INTENSITY);
        // Level 20 with two high days in a row still gets a low training.
        assertTrue(advice(open(20)).endsWith("2. Has entrenado a alta intensidad 2 veces esta semana\n"
                + "3. Los dos últimos días has hecho entrenamientos de alta intensidad\n"
                + "Te recomendamos un entrenamiento de baja intensidad (2)\n"));
    }

    @Test
    public void anHrvOutOfItsBandAfterAHighDayAdvisesALowTraining() {
        // 40 ms for four weeks, then 60 ms: far over the band of a steady history
        for (int day = 1; day <= 28; day++) {
            // Moves today forward a day per pass, so each value lands on its own history day; the
            // last pass leaves 60 ms as today's value.
            fakeToday(ms(2024, 1, day, 9));
            measured(day < 22 ? 40 : 60);
        }
        fakeToday(ms(2024, 1, 28, 9)); // a Sunday
        // The training the day before falls in the same week, giving one high training this week.
        trained(1, 27, TrainingDone.HIGH_TRAIN_INTENSITY);
        assertEquals("1. Tu HRV de hoy (60 ms) aconseja entrenamiento suave.\n"
                + "2. Has entrenado a alta intensidad una vez esta semana\n"
                + "3. Tu entrenamiento de ayer fue de alta intensidad\n"
                + "Te recomendamos un entrenamiento de baja intensidad (1)\n", advice(open(1)));
    }

    @Test
    public void withoutAMeasureAfterALowTrainingTwoDaysAgoItAdvisesRest() {
        fakeToday(WEDNESDAY);
        // Two days before today, with nothing yesterday and no HRV measured today.
        trained(1, 8, TrainingDone.LOW_TRAIN_INTENSITY);
        assertEquals("1. Hoy no has medido tu HRV\n"
                + "2. Todavía no has entrenado a alta intensidad esta semana\n"
                + "3. Ayer no entrenaste, y anteayer entrenaste a baja intensidad\n"
                + "Te recomendamos descansar hoy\n", advice(open(1)));
    }

    @Test
    public void afterTrainingTodayItAdvisesRest() {
        fakeToday(WEDNESDAY);
        // A training dated today, which alone leads to the rest advice.
        trained(1, 10, TrainingDone.HIGH_TRAIN_INTENSITY);
        assertEquals("1. Hoy no has medido tu HRV\n2. Ya has entrenado hoy\n"
                + "3. No es aconsejable entrenar dos veces diarias\nTe recomendamos descansar\n", advice(open(1)));
    }
}
