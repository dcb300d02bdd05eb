/*
 * Measures heart rate variability with a Polar heart-rate sensor through the Polar BLE SDK and
 * returns the RMSSD to the calling activity. onCreate loads the saved duration and device ID and
 * builds the API with its callback. It then starts a permission chain in which each granted answer
 * re-enters requestAllPermissions until Bluetooth and location are held, after which checkBT
 * either asks to turn Bluetooth on or connects. Heart-rate notifications update the on-screen
 * readouts. Once startTest has run, they also feed RR intervals into addMeasure, which compares
 * elapsed time with experimentTimeMillis. When that time is passed, endTest computes RMSSD from
 * the collected intervals, sets it as the result and finishes.
 */
package com.alsara.hrvtrain.activities;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.utils.HrvUtils;
import com.alsara.hrvtrain.utils.NumberPickerDialog;
import com.alsara.hrvtrain.utils.VibrationUtils;
import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiCallback;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the picker listener so the duration dialog opened by changeTime reports its value
 * straight to onValueChange.
 */
public class PolarHrvMeasureActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {
    /**
     * Request codes: REQUEST_ENABLE_BLE matches the Bluetooth enable prompt in onActivityResult,
     * and the next three tag the permission requests so onRequestPermissionsResult knows which
     * grant rule applies.
     */
    private final static int REQUEST_ENABLE_BLE = 5;
    private final static int REQUESTS_BLUETOOTH = 1;
    private final static int REQUESTS_BLUETOOTH_OLD = 2;
    private final static int REQUESTS_LOCATION = 3;
    private ProgressBar progressBar;

    private Button changeTimeButton;
    private TextView hrValueTV;
    private TextView rrValueTV;
    private TextView batValueTV;
    private ImageView polarImage;
    /**
     * Set by deviceConnected and cleared by deviceDisconnected in the SDK callback; startTest
     * refuses to start while it is false.
     */
    private boolean hrConnected;

    /**
     * Tag given to the duration picker; onValueChange compares the picker's tag with it, ignoring
     * case, before changing the duration.
     */
    private String timeTag = "TIME";

    private boolean testStarted = false;

    /**
     * Default of one minute, replaced in onCreate by readConfig with the stored seconds times
     * 1000.
     */
    private int experimentTimeMillis = 60000;
    /**
     * Null until startTest creates a fresh list; addMeasure appends each notification's RR values
     * and goToResults reads them all.
     */
    private ArrayList<Integer> intervals;
    /**
     * Until the test starts, every notification moves this to now; startTest sets it too, so
     * elapsed time counts from the start tap.
     */
    private long startTime;

    private String deviceId;

    private PolarBleApi api;

    private static final int REQUEST_SHARE = 100;
    private static final int REQUEST_SHOW_RESULTS = 101;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polar_hrv_measure);

        prepareActionBar();

        changeTimeButton = findViewById(R.id.changeTimeButton);

        hrValueTV = findViewById(R.id.hrValueTV);
        rrValueTV = findViewById(R.id.rrValueTV);
        batValueTV = findViewById(R.id.batValueTV);
        polarImage = findViewById(R.id.polarImage);

        setTitle("Medida HRV");

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // The duration must be read before updateButtons labels the button from it.
        readConfig();
        updateButtons();

        deviceId = PreferencesHandler.getPolarDeviceId(this);

        // The API and its callback must exist before the permission chain starts, because that
        // chain can end in connectToPolarDevice.
        configPolarApi();

        hrConnected = false;

        // Starts the permission chain; the connection attempt comes only at its end, possibly
        // after several system dialogs.
        this.requestAllPermissions();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SDK instance created in configPolarApi.
        api.shutDown();
    }

    /**
     * Config tool bar
     */
    private void prepareActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }


    private void readConfig() {
        experimentTimeMillis = PreferencesHandler.getExperimentTimeSeconds(this) * 1000;
    }

    private void updateButtons() {
        // Whole minutes by integer division, at least one: 90000 ms gives 1, and 30000 ms gives 0,
        // raised to 1, so both read "1 min.".
        changeTimeButton.setText(String.format("%d min.", Math.max(1, experimentTimeMillis / 60000)));
    }


    private void showDeviceIdDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 40;
        input.setLayoutParams(params);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Introduzca la ID");
        // Prefilled with the current ID so the user can edit it; Cancel leaves both the field's
        // source and the stored value unchanged.
        input.setText(deviceId);

        dialog.setTitle("ID de su pulsómetro POLAR")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ID is stored before connecting, so a later onCreate reads it even if
                        // this attempt fails.
                        deviceId = input.getText().toString();
                        PreferencesHandler.savePolarDeviceId(PolarHrvMeasureActivity.this, deviceId);
                        connectToPolarDevice();
                    }
                })
                .setNegativeButton("Cancelar", null);

        dialog.create().show();
    }

    private void connectToPolarDevice() {
        // An empty ID never reaches connectToDevice. A rejected ID leaves hrConnected false and
        // says so.
        if (deviceId.length() > 0) {
            try {
                api.connectToDevice(deviceId);
            } catch (PolarInvalidArgument | Error error) {
                Toast.makeText(this, "No se pudo conectar el pulsómetro", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void configPolarApi() {
        api = PolarBleApiDefaultImpl.defaultImplementation(this, 7);

        // Callbacks that touch views post their updates through runOnUiThread.
        api.setApiCallback(new PolarBleApiCallback() {
            @Override
            public void blePowerStateChanged(boolean b) {

            }

            @Override
            public void deviceConnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
                hrConnected = true;
                Toast.makeText(PolarHrvMeasureActivity.this, "Conectado!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void deviceConnecting(@NonNull PolarDeviceInfo polarDeviceInfo) {

            }

            @Override
            public void deviceDisconnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
                hrConnected = false;
            }

            @Override
            public void disInformationReceived(@NonNull String s, @NonNull UUID uuid, @NonNull String s1) {

            }

            @Override
            public void batteryLevelReceived(@NonNull String identifier, int level) {
                final String msg = "Bat: " + level + "%";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        batValueTV.setText(msg);
                    }
                });
            }

            @Override
            public void hrNotificationReceived(@NonNull String s, @NonNull PolarHrData polarHrData) {
                final List<Integer> rrs = polarHrData.rrsMs;
                final String msg = polarHrData.hr + " bpm";
                // RR values are joined one per line and the last newline is trimmed, so [812, 790]
                // shows as 812 and 790 on two lines followed by " ms".
                String rrTextNew = "";
                for (Integer rr : rrs) {
                    rrTextNew += rr.intValue() + "\n";
                }

                if (rrTextNew.endsWith("\n")) {
                    rrTextNew = rrTextNew.substring(0, rrTextNew.length() - 1);
                }
                final String msg2 = String.format("%s ms", rrTextNew);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hrValueTV.setText(msg);
                        rrValueTV.setText(msg2);
                    }
                });

                // Before the test starts, each notification moves startTime to now. After that,
                // only notifications carrying RR values are passed on, so a sample without RRs
                // neither adds data nor can end the test.
                if (!testStarted) {
                    startTime = System.currentTimeMillis();
                } else {
                    if ((polarHrData.rrsMs != null) && (polarHrData.rrsMs.size() > 0)) {
                        addMeasure(polarHrData.rrsMs, System.currentTimeMillis() - startTime);
                    }
                }
            }

            @Override
            public void polarFtpFeatureReady(@NonNull String s) {

            }

            @Override
            public void hrFeatureReady(@NonNull String s) {

            }
        });
    }


    private void addMeasure(final List<Integer> rrs, long millisElapsed) {

        // The notification that crosses the limit ends the test, and its RR values are not added.
        if (millisElapsed > experimentTimeMillis) {
            endTest();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doAnimation();
            }
        });

        // Percent of the run elapsed: 30000 ms of 60000 gives 3000000 / 60000 = 50. Multiplying
        // before dividing keeps the integer result from collapsing to 0, and long arithmetic holds
        // the product.
        final long progress = (millisElapsed * 100) / experimentTimeMillis;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress((int) progress);
            }
        });

        // Kept in arrival order; goToResults reads the whole list.
        intervals.addAll(rrs);
    }

    private void endTest() {
        // The guard turns a second call into a no-op, so notifications arriving before finish
        // takes effect cannot compute and return the result again.
        if (testStarted) {
            testStarted = false;

            progressBar.setProgress(100);

            VibrationUtils.vibrate(this, 400, VibrationEffect.DEFAULT_AMPLITUDE);
            goToResults();
        }
    }


    private void goToResults() {
        // The RMSSD is truncated for the int extra, so 42.9 is returned as 42.
        double value = HrvUtils.computeHrvRmssdFromIntervals(intervals, true);

        Intent data = new Intent();
        data.putExtra("rmssd", (int) value);
        // The caller receives RESULT_OK with only the "rmssd" extra; the raw intervals are not
        // included on this path.
        this.setResult(RESULT_OK, data);
        this.finish();
    }

    private void doAnimation() {
        // Four 50 ms steps played one after another, about 200 ms per pulse: Y grows to 1.2, then
        // X grows, then Y and then X shrink back to 1.
        ObjectAnimator v0 = ObjectAnimator.ofFloat(polarImage, View.SCALE_Y, 1f, 1.2f).setDuration(50);
        ObjectAnimator v1 = ObjectAnimator.ofFloat(polarImage, View.SCALE_X, 1f, 1.2f).setDuration(50);
        ObjectAnimator v2 = ObjectAnimator.ofFloat(polarImage, View.SCALE_Y, 1.2f, 1f).setDuration(50);
        ObjectAnimator v3 = ObjectAnimator.ofFloat(polarImage, View.SCALE_X, 1.2f, 1f).setDuration(50);

        //Play them
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(v0, v1, v2, v3);
        animatorSet.start();
    }


    /**
     * Called again from each granted permission result, so each pass skips what is already held
     * and moves one step further: Bluetooth, then location, then checkBT.
     */
    private void requestAllPermissions() {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT >= 31) {
            // this part is for Android version >= 31
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                // The method returns below after this request; onRequestPermissionsResult
                // re-enters it once both permissions are granted.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUESTS_BLUETOOTH);
            } else {
                permissionGranted = true;
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUESTS_BLUETOOTH_OLD);
            } else {
                permissionGranted = true;
            }
        }


        // Location is requested only if neither coarse nor fine is held; holding either one skips
        // the request. Only one request may be pending, so it waits for the Bluetooth answer.
        if (!permissionGranted) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUESTS_LOCATION);
        } else {
            permissionGranted = true;
        }

        if(permissionGranted) {
            // Reached only once the Bluetooth permissions and at least one location permission are
            // held.
            checkBT();
        }
    }

    /**
     * Check if bt is enabled in phone
     */
    public void checkBT() {
        // If an adapter exists and is off, the system enable prompt opens and onActivityResult
        // connects on RESULT_OK; otherwise connectToPolarDevice runs at once.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // BLUETOOTH_CONNECT only exists on Android version >= 31
            if (Build.VERSION.SDK_INT < 31 ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onActivityResult under REQUEST_ENABLE_BLE.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
            }
        } else {
            connectToPolarDevice();
        }
    }




    private void showPermissionsNeeded() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Permisos requeridos")
                .setMessage("Para poder medir su HRV con el pulsómetro es necesario que acepte los permisos que se le piden.")
                .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting closes the measurement screen; Cancel only dismisses the
                        // dialog, which leaves the screen open without a connection.
                        PolarHrvMeasureActivity.this.finish();
                    }
                })
                .setNegativeButton("Cancelar", null);

        dialog.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any answer other than RESULT_OK from the enable prompt counts as a refusal and shows the
        // permissions dialog.
        if (requestCode == REQUEST_ENABLE_BLE) {
            if (resultCode == RESULT_OK) {
                connectToPolarDevice();
            } else {
                showPermissionsNeeded();
            }
        } else if(requestCode == REQUEST_SHARE) {
            PolarHrvMeasureActivity.this.finish();

        } else if(requestCode == REQUEST_SHOW_RESULTS) {
            if(resultCode == RESULT_OK) {
                // Forwards the values returned under REQUEST_SHOW_RESULTS unchanged to this
                // activity's caller; a missing "rmssd" becomes 0.
                int rmssd = data.getIntExtra("rmssd", 0);
                ArrayList<Integer> intervals = data.getIntegerArrayListExtra("intervals");

                Intent responseIntent = new Intent();
                responseIntent.putExtra("rmssd", rmssd);
                responseIntent.putIntegerArrayListExtra("intervals", intervals);
                this.setResult(RESULT_OK, responseIntent);
                this.finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUESTS_BLUETOOTH: {
                final int grantResultsLength = grantResults.length;

                // The request needs exactly two results, both granted. An empty array, as from an
                // interrupted request, is treated as a denial. The old Bluetooth case below follows
                // the same rule; location needs one of its two.
                if ((grantResultsLength == 2) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    requestAllPermissions();
                } else {
                    showPermissionsNeeded();
                }

                return;
            }

            case REQUESTS_BLUETOOTH_OLD: {
                final int grantResultsLength = grantResults.length;

                if ((grantResultsLength == 2) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    requestAllPermissions();
                } else {
                    showPermissionsNeeded();
                }

                return;
            }

            case REQUESTS_LOCATION: {
                final int grantResultsLength = grantResults.length;

                // Location needs both results present but only one of them granted, so coarse
                // alone or fine alone is enough.
                if ((grantResultsLength == 2) &&
                        ((grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                    requestAllPermissions();
                } else {
                    showPermissionsNeeded();
                }

                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Picker values are minutes: 5 becomes 300 seconds stored in preferences and 300000 ms for
        // this run. The label is refreshed even when the tag does not match.
        if(picker.getTag().toString().equalsIgnoreCase(timeTag)) {
            int experimentTimeSeconds = newVal * 60;
            experimentTimeMillis = experimentTimeSeconds * 1000;
            PreferencesHandler.saveExperimentTimeSeconds(this, experimentTimeSeconds);
        }

        updateButtons();
    }

    public void startTest(View view) {
        // Each start replaces the interval list, which discards data from an earlier run; no test
        // can start before deviceConnected has fired.
        if (hrConnected) {
            this.intervals = new ArrayList<Integer>();
            startTime = System.currentTimeMillis();
            testStarted = true;
        } else {
            Toast.makeText(this, "Primero, conecte el pulsómetro", Toast.LENGTH_LONG).show();
        }
    }


    public void showInfo(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hrv-info.example/info_hrv_pulsometro.html"));
        startActivity(intent);
    }


    //***************************************************************/
    // Click event
    //***************************************************************/
    /**
     * Polar BLE setup tapped
     * @param view
     */
    public void polarSetupTapped(View view) {
        showDeviceIdDialog();
    }


    public void changeTime(View view) {
        // The picker ranges from 1 to 15 minutes and opens at the current duration in whole
        // minutes.
        NumberPickerDialog dialog = new NumberPickerDialog(1, 15,  experimentTimeMillis / 60000, timeTag, "Duración del experimento (minutos)");
        dialog.setValueChangeListener(this);
        dialog.show(getSupportFragmentManager(), timeTag);
    }

}
