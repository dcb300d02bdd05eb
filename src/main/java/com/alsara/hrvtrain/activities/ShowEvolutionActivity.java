/*
 * Builds a text history of the stored trainings. The starting level comes from the
 * initial-training preference. Trainings are grouped under a header for their exercise week, and
 * skipped weeks are listed as having no activity. Each entry shows its date, its intensity, a star
 * count and the level. Both stars and level are computed only from the trainings up to and
 * including that entry.
 */
package com.alsara.hrvtrain.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;
import com.alsara.hrvtrain.utils.TrainMeasurementUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ShowEvolutionActivity extends AppCompatActivity {

    private TextView evolutionTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_evolution);

        prepareActionBar();

        setTitle("Mi evolución");

        evolutionTV = findViewById(R.id.evolutionTV);

        fillData();
    }

    private void prepareActionBar(){
        // Set action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void fillData(){
        String content = "";
        ArrayList<TrainingDone> prevTrains = new ArrayList<>();
        int userTraining = PreferencesHandler.getUserInitialTraining(this);
        // An initial training value of 0 starts at level 1, and any other value starts at level
        // 17.
        int level = userTraining==0 ? 1 : 17;
        int currentWeek = 0;

        content += String.format("Nivel inicial: %d\n", level);

        ArrayList<TrainingDone> trainingsDone = PreferencesHandler.getTrainingsDone(this);
        //Fecha de la última subida de nivel: muy en el pasado al inicio
        long lastLevelUpMs = Long.MIN_VALUE/2;
        for (TrainingDone trainingDone: trainingsDone){
            long dateMs = trainingDone.getDateMs();
            int week = DateUtils.currentExerciseWeek(this, dateMs);
            // Example: with currentWeek 0 and a first training in week 3, weeks 1 and 2 are
            // printed as "Sin actividad" and then a header for week 3 is added. A training in a
            // week not beyond currentWeek adds no header.
            if (week > currentWeek){
                currentWeek++;
                //Hacer constar las semanas sin entrenamiento
                while(currentWeek < week){
                    content += String.format("\nSEMANA %d\n", currentWeek);
                    content += "- Sin actividad\n";
                    currentWeek++;
                }
                content += String.format("\nSEMANA %d\n", currentWeek);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE yyyy-MM-dd hh:mm");
            String dateStr = sdf.format(dateMs);
            String intensity = trainingDone.getIntensity() == TrainingDone.HIGH_TRAIN_INTENSITY ? " (HIGH)" : " (LOW)";
            content += "\n- "+dateStr + intensity + "\n";
            // prevTrains grows with each entry, so getStars and increaseLevel see only the history
            // up to this training.
            prevTrains.add(trainingDone);

            int numStars = TrainMeasurementUtils.getStars(this, prevTrains, dateMs);

            // The level rises by at most one per training. The date of each rise is kept, so the
            // next check can measure from it.
            boolean increaseLevel = TrainMeasurementUtils.increaseLevel(this, prevTrains, dateMs, lastLevelUpMs, level);
            if (increaseLevel){
                level++;
                lastLevelUpMs = dateMs;
            }

            String strStars = "";
            for (int i=0; i<numStars; i++){
                strStars += " \u2605";
            }
            content += strStars + String.format("  Nivel: %d", level);
            content += "\n";
            if (increaseLevel){
                content += "  Has subido de nivel, ¡enhorabuena!\n";
            }
        }

        // With no trainings, the text is just the initial level line followed by this message.
        if (trainingsDone.size() == 0){
            content += "Por ahora no has realizado ningún entrenamiento, ¡animate!";
        }

        evolutionTV.setText(content);
    }

    public void goBack(View v){
        finish();
    }
}
