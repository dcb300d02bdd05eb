/*
 * Main menu screen that launches each feature screen for a result and stores what comes back. Each
 * button handler starts one screen with a request code, and onActivityResult dispatches on that
 * code, ignoring anything not RESULT_OK. An HRV result is saved as today's value and appended to
 * the dated history. A training result is logged and may raise the stored level, and a recovery
 * result replaces the stored user id and key. All state goes through PreferencesHandler, and times
 * come from DateUtils.getCurrentMs.
 */
package com.alsara.hrvtrain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.HrvMeasure;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;
import com.alsara.hrvtrain.utils.TrainMeasurementUtils;

/**
 * Main menu. It opens every screen for its result and stores what comes back: an HRV measure, a
 * finished training (which may raise the level) or a recovered account.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * The camera and Polar screens share this code, since both return an rmssd extra that is
     * handled the same way.
     */
    private static final int REQUEST_HRV = 1;
    private static final int REQUEST_TRAIN = 2;
    private static final int REQUEST_RECOVER = 3;
    /**
     * Results under this code match no branch of onActivityResult, so nothing these screens return
     * is stored here.
     */
    private static final int REQUEST_OTHER = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("HRV Train");

        // The evolution's weeks and the register date count from the first usage.
        if (PreferencesHandler.getFirstAppUsage(this) == 0) {
            PreferencesHandler.saveFirstAppUsage(this);
        }
    }

    public void measureCamera(View v) {
        startActivityForResult(new Intent(this, HrvMeasureNewActivity.class), REQUEST_HRV);
    }

    public void measurePolar(View v) {
        startActivityForResult(new Intent(this, PolarHrvMeasureActivity.class), REQUEST_HRV);
    }

    public void train(View v) {
        Intent intent = new Intent(this, ChooseTrainActivity.class);
        // The chooser reads this extra to build its advice and its recommended list.
        intent.putExtra("userLevel", PreferencesHandler.getUserLevel(this));
        startActivityForResult(intent, REQUEST_TRAIN);
    }

    public void showEvolution(View v) {
        startActivityForResult(new Intent(this, ShowEvolutionActivity.class), REQUEST_OTHER);
    }

    public void editUser(View v) {
        startActivityForResult(new Intent(this, EditUserActivity.class), REQUEST_OTHER);
    }

    public void recover(View v) {
        startActivityForResult(new Intent(this, RecoverActivityStep1.class), REQUEST_RECOVER);
    }

    public void setup(View v) {
        startActivityForResult(new Intent(this, SetupActivity.class), REQUEST_OTHER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_HRV) {
            int rmssd = data.getIntExtra("rmssd", 0);
            PreferencesHandler.saveTodayHrvValue(this, rmssd);
            int today = DateUtils.dayFromJan012020(DateUtils.getCurrentMs(this));
            PreferencesHandler.addHrvValueToList(this, new HrvMeasure(today, rmssd));
        } else if (requestCode == REQUEST_TRAIN) {
            // Stored as low or high, as ShowEvolutionActivity replays it.
            long now = DateUtils.getCurrentMs(this);
            int level = PreferencesHandler.getUserLevel(this);
            // The recommendation uses the level from before any upgrade below, and a missing
            // intensity counts as 1.
            int recommendation = TrainMeasurementUtils.getRecommendationFromLevelAndIntensity(level,
                    data.getIntExtra("trainIntensity", 1));
            PreferencesHandler.addTrainingDone(this, new TrainingDone(now, recommendation));

            // The new training was added just above, so the list passed here already includes it.
            // On an upgrade the date is saved as well, so the next check can count from it.
            if (TrainMeasurementUtils.increaseLevel(this, PreferencesHandler.getTrainingsDone(this), now,
                    PreferencesHandler.getLastLevelUpgradeDate(this), level)) {
                PreferencesHandler.saveUserLevel(this, level + 1);
                PreferencesHandler.saveLastLevelUpgradeDate(this, now);
            }
        } else if (requestCode == REQUEST_RECOVER) {
            // A missing id is stored as -1.
            PreferencesHandler.saveUserId(this, data.getIntExtra("userId", -1));
            PreferencesHandler.saveUserRecoverKey(this, data.getStringExtra("recover"));
            PreferencesHandler.saveLastRestoreMs(this);
        }
    }
}
