/*
 * Checks the rating screen's answer rules. OK without a chosen value and the back key both leave
 * the screen open behind a dialog. Picking 7 and pressing OK closes it with RESULT_OK and the
 * value in the ratingResult extra.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.RatingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    @Test
    public void okNeedsAnAnswerBackIsRefusedAndThePickedValueIsReturned() {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();

        click(activity, "OK");
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so that the latest dialog checked below is the one the back key opens.
        ShadowDialog.getLatestDialog().dismiss();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Por favor, marque una respuesta y pulse OK",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A value is chosen by clicking the view labelled with that number.
        click(activity, "7");
        click(activity, "OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 7 differs from the default 0, so a missing extra fails the check.
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("ratingResult", 0));
    }
}
