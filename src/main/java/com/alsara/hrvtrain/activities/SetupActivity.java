/*
 * Settings screen for the STD range option, the HRV measurement duration, and a test mode with a
 * simulated date. onCreate loads the stored values. The STD choice, the test-mode switch and the
 * simulated date stay in fields until updateSettings saves them and finishes with RESULT_OK. The
 * HRV duration is saved as soon as its picker is accepted. Turning test mode on when it was off at
 * open first asks for confirmation. That confirmation deletes trainings and HRV data after the
 * simulated date before the settings are saved.
 */
package com.alsara.hrvtrain.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.utils.AppVersionUtils;
import com.alsara.hrvtrain.utils.DateUtils;
import com.alsara.hrvtrain.utils.HrvUtils;
import com.alsara.hrvtrain.utils.TrainMeasurementUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SetupActivity extends AppCompatActivity{

    /**
     * The position in this array is the stored STD range option, so stdSelected must stay between
     * 0 and 3 to be displayed.
     */
    private String[] stdOptions = new String[]{"1 STD:rango máximo (por defecto)", "3/4 STD: rango alto", "1/2 STD: rango bajo", "1/4 STD: rango mínimo"};
    private int stdSelected = 0;
    private TextView stdsTV;
    private TextView hrvTimeTV;
    private TextView versionTV;
    private LinearLayout testModeLL;
    private Switch testModeSW;
    private TextView fakeDateTV;
    private TextView fakeDateBT;

    /**
     * Value stored when the screen opened. update compares it with newTestMode to decide whether
     * the confirmation dialog is needed.
     */
    private boolean initialTestMode;
    private boolean newTestMode;
    /**
     * Loaded only when the switch callback sees test mode turned on. If that never happens it
     * stays null, and doUpdate then skips saving the date.
     */
    private Calendar fakeCal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        prepareActionBar();

        stdsTV = findViewById(R.id.stdsTV);
        hrvTimeTV = findViewById(R.id.hrvtimeTV);
        versionTV = findViewById(R.id.versionTV);
        testModeLL = findViewById(R.id.testModeLL);
        fakeDateTV = findViewById(R.id.fakeDateTV);
        fakeDateBT = findViewById(R.id.fakeDateBT);
        testModeSW = findViewById(R.id.testModeSW);

        setTitle("Configuración");

        stdSelected = PreferencesHandler.getStdRangeOption(this);

        initialTestMode = PreferencesHandler.getTestMode(this);
        newTestMode = initialTestMode;

        testModeSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newTestMode = isChecked;
                if (isChecked) {
                    getFakeCal();
                    updateFakeDate();
                }
                updateFakeDateVisibility(isChecked);
            }
        });
        fakeDateBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOneFakeDay();
            }
        });
        testModeSW.setChecked(initialTestMode);

        updateInterface();
    }

    private void prepareActionBar(){
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The stored duration in seconds is shown in whole minutes. For example, 300 s is shown as "5
     * minutos", and 60 s gets the default label.
     */
    private void updateInterface(){
        String versionString = "Versión: " + AppVersionUtils.getCurrentVersion(this);
        versionTV.setText(versionString);

        stdsTV.setText(stdOptions[stdSelected]);
        int hrvTime = PreferencesHandler.getExperimentTimeSeconds(this);
        int minutes = hrvTime/60;
        String timeText = minutes==1 ? "1 minuto (por defecto)" : String.format("%d minutos", minutes);
        hrvTimeTV.setText(timeText);
    }

    public void setStds(View v){
        changeStd();
    }

    /**
     * Picking an item only changes stdSelected in memory. It is persisted in doUpdate.
     */
    private void changeStd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Indique un rango")
                .setItems(stdOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        stdSelected = which;
                        updateInterface();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    public void setHrvTime(View v){
        changeHrvTime();
    }

    /**
     * The picker allows 1 to 15 minutes. Cancel leaves the stored value unchanged.
     */
    private void changeHrvTime(){

        final NumberPicker numberPicker = new NumberPicker(this);
        numberPicker.setMaxValue(15);
        numberPicker.setMinValue(1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(numberPicker);
        builder.setTitle("Duración de la medida de HRV");
        builder.setMessage("Selecciones un valor en minutos:");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateHrvTime(numberPicker.getValue());
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Saved at once, unlike the other settings. For example, 15 minutes is stored as 900 seconds.
     */
    private void updateHrvTime(int minutes){
        int hrvTime = minutes*60;
        PreferencesHandler.saveExperimentTimeSeconds(this, hrvTime);
        String timeText = minutes==1 ? "1 minuto (por defecto)" : String.format("%d minutos", minutes);
        hrvTimeTV.setText(timeText);
    }

    private void updateFakeDateVisibility(boolean visible){
        fakeDateTV.setVisibility(visible ? View.VISIBLE : View.GONE);
        fakeDateBT.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateFakeDate(){
        // Shows the weekday name followed by the date, for example the day name then 2024-03-05
        // style digits.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE yyyy-MM-dd");
        String day = sdf.format(fakeCal.getTime());
        fakeDateTV.setText("Hoy es "+day);
    }

    /**
     * A negative stored value means no simulated date exists yet. In that case one is started from
     * DateUtils.fakeExperimentStart and stored right away. Otherwise the calendar is rebuilt from
     * the stored milliseconds.
     */
    private void getFakeCal(){
        long fakeDateMs = PreferencesHandler.getFakeDateMs(this);
        if (fakeDateMs < 0){
            fakeCal = DateUtils.fakeExperimentStart();
            PreferencesHandler.saveFakeDateMs(this, fakeCal.getTimeInMillis());
        }
        else{
            fakeCal = Calendar.getInstance();
            fakeCal.setTimeInMillis(fakeDateMs);
        }
    }

    /**
     * Advances only the in-memory calendar. Calendar.add carries over into the next year, and the
     * new date is stored only by doUpdate.
     */
    private void addOneFakeDay(){
        fakeCal.add(Calendar.DAY_OF_YEAR, 1);
        updateFakeDate();
    }

    public void updateSettings(View v){
        update();
    }

    /**
     * Only a change from off to on needs confirmation. The other three combinations save directly.
     */
    private void update(){
        if (!initialTestMode && newTestMode){
            adviceForTestMode();
        }
        else{
            doUpdate();
        }
    }

    /**
     * Finishes with an empty RESULT_OK intent after saving, so the caller can reload the settings.
     */
    private void doUpdate(){
        PreferencesHandler.saveTestMode(this, newTestMode);
        PreferencesHandler.saveStdRangeOption(this, stdSelected);

        if (fakeCal != null) {
            PreferencesHandler.saveFakeDateMs(this, fakeCal.getTimeInMillis());
        }

        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Reached only when newTestMode is true, and that happens only in the switch callback that
     * also calls getFakeCal, so fakeCal is set here. Cancel saves nothing.
     */
    private void adviceForTestMode(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE yyyy-MM-dd");
        String day = sdf.format(fakeCal.getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cambio a modo test")
                .setMessage("Atención, al pasar a modo test se borrarán los datos de entrenamientos posteriores a la fecha " + day)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleanup has to run before doUpdate, because doUpdate finishes the
                        // activity.
                        doCleanUp();
                        doUpdate();
                    }
                })
                .setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Uses the simulated date in milliseconds as the cutoff for both the training and the HRV
     * removal.
     */
    private void doCleanUp(){

        //Se borran los datos de entrenamientos posteriores a la fecha simulada.

        long fakeMs = fakeCal.getTimeInMillis();
        TrainMeasurementUtils.removeFutureTrainings(this, fakeMs);
        HrvUtils.removeFutureHrvs(this, fakeMs);
        PreferencesHandler.removeTodayHrv(this);
        //Forzar la fecha del último peso a la fecha simulada
        PreferencesHandler.saveLastWeightDate(this, fakeMs);
    }
}
