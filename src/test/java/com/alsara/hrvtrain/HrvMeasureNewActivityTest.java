package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.HrvMeasureNewActivity;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HrvMeasureNewActivityTest {

    private static String text(HrvMeasureNewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put down on the slider at x and lifted there. */
    private static void drag(Slider slider, float x) {
        long now = SystemClock.uptimeMillis();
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
        drag(lowPass, lowPass.getWidth() - 1);
        assertEquals(100f, lowPass.getValue(), 0);
        assertEquals("Filtro paso bajo: 100 (entero > 1)", text(activity, R.id.lpassTV));

        Object onOpening = shadowOf(activity).getLastRequestedPermission();
        click(activity, "Empezar");
        assertNotSame(onOpening, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startStopButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitTV).getVisibility());
        assertFalse(lowPass.isEnabled());
    }
}
