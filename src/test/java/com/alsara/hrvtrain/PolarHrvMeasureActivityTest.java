/*
 * Runs the Polar strap measuring screen under Robolectric. It covers the permission steps, the
 * Bluetooth enable request, connecting to a strap by an id typed in a dialog, a timed recording of
 * the RR intervals the strap sends, and picking the duration. The main test starts from
 * StartActivity and feeds the strap's batches with real sleeps so the stored duration of 2 s runs
 * out between them. It then hands the finished screen's result back to StartActivity to see the
 * RMSSD stored. answerLastRequest delivers the permission answers and must follow each request the
 * activity makes.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.clickInDialog;
import static com.alsara.hrvtrain.Screens.inDialog;
import static com.alsara.hrvtrain.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.PolarHrvMeasureActivity;
import com.alsara.hrvtrain.activities.StartActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.utils.HrvUtils;
import com.polar.sdk.api.PolarStrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PolarHrvMeasureActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /** The phone's permission dialog: answers what was asked last with these results, as the system does. */
    private void answerLastRequest(Activity activity, int... results) {
        // Only the latest request is answered, so call this once after each request and before the
        // activity asks again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < results.length; i++) {
            // Granting in the shadow application first lets later permission checks see the grant,
            // not just the callback.
            if (results[i] == GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
        }
        // Builds the result intent in the form the platform delivers it. It hands the intent to
        // Activity's hidden dispatchRequestPermissionsResult by reflection, with the request's own
        // code, and that call ends in onRequestPermissionsResult.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void measuresWithTheStrapAndStartActivityStoresTheRmssd() throws Exception {
        // A 2 s recording, so the batches sent below straddle its end.
        PreferencesHandler.saveExperimentTimeSeconds(context, 2);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, "Medir HRV con pulsómetro Polar");
        // The strap screen is built from the intent StartActivity started for a result, so its
        // result can later be handed back under the same intent.
        Intent opened = shadowOf(start).getNextStartedActivityForResult().intent;
        PolarHrvMeasureActivity polar = Robolectric.buildActivity(PolarHrvMeasureActivity.class, opened).setup().get();

        // Bluetooth, then location, then Bluetooth is turned on
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(polar).getLastRequestedPermission().requestedPermissions[0]);
        // Both permissions of the Bluetooth request are granted, and the next request must then be
        // for location.
        answerLastRequest(polar, GRANTED, GRANTED);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(polar).getLastRequestedPermission().requestedPermissions[0]);
        answerLastRequest(polar, GRANTED, GRANTED);
        // No dialog was shown once everything was granted.
        assertEquals(null, ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult enable = shadowOf(polar).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Reports Bluetooth as switched on back to the screen.
        shadowOf(polar).receiveResult(enable.intent, Activity.RESULT_OK, null);

        click(polar, "Conectar pulsómetro");
        // The id typed in the dialog is saved to the preferences and used to connect.
        inDialog(EditText.class).setText("A1B2C3D4");
        clickInDialog("OK");
        assertEquals("A1B2C3D4", PreferencesHandler.getPolarDeviceId(context));
        // The connection completes off the main thread, so the battery line is polled until it
        // shows.
        waitFor(() -> "Bat: 100%".equals(text(polar, R.id.batValueTV)));
        assertEquals("Conectado!", ShadowToast.getTextOfLatestToast());

        List<Integer> first = Arrays.asList(812, 790, 845);
        List<Integer> second = Arrays.asList(801, 770);
        click(polar, "Empezar");
        // PolarStrap.last is the strap the screen connected to, and send delivers one batch of RR
        // intervals.
        PolarStrap.last.send(first);
        waitFor(() -> "812\n790\n845 ms".equals(text(polar, R.id.rrValueTV)));
        // 74 matches 60000 over this batch's mean of 2447 / 3 ≈ 815.7 ms, rounded.
        assertEquals("74 bpm", text(polar, R.id.hrValueTV));
        // The second batch arrives about 1 s after start, still inside the 2 s. After a further
        // 1.1 s the time is up, so the single 900 only triggers the end and is not part of the
        // recording.
        Thread.sleep(1000);
        PolarStrap.last.send(second);
        Thread.sleep(1100);
        PolarStrap.last.send(Arrays.asList(900)); // after the 2 s: ends the test
        waitFor(polar::isFinishing);

        ArrayList<Integer> recorded = new ArrayList<>(first);
        recorded.addAll(second);
        // The expected value is truncated by the cast, unlike the rounding on the result screen.
        // It is computed with true, so none of the five intervals is dropped.
        int rmssd = (int) HrvUtils.computeHrvRmssdFromIntervals(recorded, true);
        assertEquals(rmssd, shadowOf(polar).getResultIntent().getIntExtra("rmssd", 0));
        // StartActivity receives the same result the strap screen finished with, as the platform
        // would deliver it.
        shadowOf(start).receiveResult(opened, shadowOf(polar).getResultCode(), shadowOf(polar).getResultIntent());
        assertEquals(rmssd, PreferencesHandler.getTodayHrvValue(context));
        // With no earlier history, the new value is the list's first entry.
        assertEquals(rmssd, PreferencesHandler.getHrvValueList(context).get(0).getRMSSD());
    }

    @Test
    public void approximateLocationAloneIsEnough() {
        // With Bluetooth already granted, the first request is for location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PolarHrvMeasureActivity polar = Robolectric.buildActivity(PolarHrvMeasureActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(polar).getLastRequestedPermission().requestedPermissions[0]);
        // Coarse location is granted and fine is denied; that is accepted, and the screen still
        // moves on to switching Bluetooth on.
        answerLastRequest(polar, GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(polar).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theDurationIsPickedAndATestNeedsTheStrap() {
        // With every permission granted up front, no request needs answering.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        PolarHrvMeasureActivity polar = Robolectric.buildActivity(PolarHrvMeasureActivity.class).setup().get();
        // The default duration is one minute.
        assertEquals("1 min.", text(polar, R.id.changeTimeButton));

        click(polar, "1 min.");
        inDialog(NumberPicker.class).setValue(5);
        clickInDialog("Aceptar");
        assertEquals("5 min.", text(polar, R.id.changeTimeButton));
        // Picking 5 saves 5 × 60 = 300 seconds.
        assertEquals(300, PreferencesHandler.getExperimentTimeSeconds(context));

        click(polar, "Empezar");
        // Starting without a connected strap only shows a toast.
        assertEquals("Primero, conecte el pulsómetro", ShadowToast.getTextOfLatestToast());
        assertFalse(polar.isFinishing());
    }
}
