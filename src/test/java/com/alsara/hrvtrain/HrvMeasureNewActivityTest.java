/*
 * Robolectric tests of the camera HRV screen that run without a real camera. They check the filter
 * sliders and the permission request on start, then reach into CameraHelper by reflection. One
 * test feeds synthetic frames straight into the CameraX analyzer the helper builds. Another queues
 * camera samples and beat times, then stops the helper to see the RMSSD returned to the caller.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.alsara.hrvtrain.activities.HrvMeasureNewActivity;
import com.alsara.hrvtrain.handlers.CameraHelper;
import com.alsara.hrvtrain.model.CameraMeasure;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class HrvMeasureNewActivityTest {

    private static String text(HrvMeasureNewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put down on the slider at x and lifted there. */
    private static void drag(Slider slider, float x) {
        long now = SystemClock.uptimeMillis();
        // Both events are at half the slider's height and 50 ms apart.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
    }

    @Test
    public void opensWithItsFiltersAndStartAsksForTheCamera() {
        HrvMeasureNewActivity activity = Robolectric.buildActivity(HrvMeasureNewActivity.class).setup().get();
        assertEquals("Medida HRV", activity.getTitle().toString());
        assertEquals("Filtro paso alto: 29 (impar de 1 a 99)", text(activity, R.id.hpassTV));
        assertEquals("Filtro paso bajo: 20 (entero > 1)", text(activity, R.id.lpassTV));

        Slider lowPass = activity.findViewById(R.id.lpassSlider);
        // Tapping just inside the right edge sets the slider to its top value, 100.
        drag(lowPass, lowPass.getWidth() - 1);
        assertEquals(100f, lowPass.getValue(), 0);
        assertEquals("Filtro paso bajo: 100 (entero > 1)", text(activity, R.id.lpassTV));

        // The permission request made on opening, if any, so the check below sees a new request
        // from the start button.
        Object onOpening = shadowOf(activity).getLastRequestedPermission();
        click(activity, "Empezar");
        assertNotSame(onOpening, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While waiting for the camera, the start button is hidden, a wait text shows and the
        // low-pass slider is locked.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startStopButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitTV).getVisibility());
        assertFalse(lowPass.isEnabled());
    }

    /** The camera's frames go to the analyzer that the helper hands to CameraX, once the camera is measuring. */
    private static ImageAnalysis.Analyzer analyzer(CameraHelper helper) {
        helper.setMeasuring(true);
        // The result callback does nothing, as these tests look at the helper's queues and the
        // activity instead.
        Function1<String, Unit> onResult = result -> Unit.INSTANCE;
        ImageAnalysis analysis = ReflectionHelpers.callInstanceMethod(helper, "getAnalyzerUseCase",
                ReflectionHelpers.ClassParameter.from(Function1.class, onResult));
        // mSubscribedAnalyzer is the analyzer that ImageAnalysis holds, read directly so frames
        // can be passed in without a camera.
        return ReflectionHelpers.getField(analysis, "mSubscribedAnalyzer");
    }

    /** A frame whose pixels all have this brightness; it counts its closes. */
    private static ImageProxy frame(int brightness, int[] closes) {
        // Four pixels of one brightness form the plane's buffer.
        ByteBuffer pixels = ByteBuffer.wrap(new byte[]{(byte) brightness, (byte) brightness, (byte) brightness, (byte) brightness});
        // The plane answers only getBuffer, and every other method returns null.
        Object plane = Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.PlaneProxy.class},
                (proxy, method, args) -> method.getName().equals("getBuffer") ? pixels : null);
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> {
            // Counting close calls lets the test check that each frame was released.
            if (method.getName().equals("close")) closes[0]++;
            return method.getName().equals("getPlanes") ? new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane} : null;
        });
    }

    @Test
    public void aNarrowFilterFramesInOneMillisecondAndScatteredSlowFramesKeepTheMeasureGoing() throws Exception {
        HrvMeasureNewActivity activity = Robolectric.buildActivity(HrvMeasureNewActivity.class).setup().get();
        Slider highPass = activity.findViewById(R.id.hpassSlider);
        // Dragging to the left end sets the high-pass filter to its smallest value, 1.
        drag(highPass, 0);
        assertEquals("Filtro paso alto: 1 (impar de 1 a 99)", text(activity, R.id.hpassTV));
        click(activity, "Empezar");
        ImageAnalysis.Analyzer analyzer = analyzer(ReflectionHelpers.getField(activity, "cameraHelper"));

        int[] closes = {0};
        for (int i = 0; i < 7; i++) {
            // Each burst starts after a 110 ms pause, then sends 30 frames back to back with
            // brightness alternating between 100 and 101.
            Thread.sleep(110); // a slow frame, then quick ones
            for (int j = 0; j < 30; j++) analyzer.analyze(frame(100 + j % 2, closes));
        }
        // 7 bursts of 30 frames, each frame closed once.
        assertEquals(7 * 30, closes[0]);
        // No error dialog and no finish mean the measure kept running through the pauses.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBeatNearTheLastSampleIsRefinedWithinTheRecording() {
        HrvMeasureNewActivity activity = Robolectric.buildActivity(HrvMeasureNewActivity.class).setup().get();
        click(activity, "Empezar");
        CameraHelper helper = ReflectionHelpers.getField(activity, "cameraHelper");
        // Samples every 33 ms from 0 to 1815, forming a cosine with an 800 ms period that peaks at
        // 200, 1000 and 1800.
        for (long t = 0; t <= 1815; t += 33) helper.getMeasuresToProcess().add(new CameraMeasure(t, (float) Math.cos(2 * Math.PI * (t - 200) / 800)));
        // Beats at those peaks; the last one is 15 ms before the last sample.
        helper.getBeatTimesToProcess().addAll(Arrays.asList(200L, 1000L, 1800L));
        // Stopping processes the queued samples and beats and sets the activity's result.
        helper.stop();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Beat intervals of 800 and 800 ms differ by 0, so the RMSSD is 0; a -1 would mean the
        // rmssd extra is missing.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("rmssd", -1));
    }
}
