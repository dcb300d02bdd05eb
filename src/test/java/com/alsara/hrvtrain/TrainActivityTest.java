/*
 * Checks the training screen, started with a video URL, a user level and an intensity. It must
 * play the video, and either the video's end or the end button opens the rating screen for a
 * result. The rating that comes back is returned with the starting intensity as this screen's own
 * result, and the screen finishes.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.alsara.hrvtrain.activities.RatingActivity;
import com.alsara.hrvtrain.activities.TrainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainActivityTest {

    private TrainActivity train() {
        Intent intent = new Intent().putExtra("url", "https://videos.example/v/3.mp4").putExtra("userLevel", 4).putExtra("intensity", 3);
        return Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
    }

    /**
     * Expects the next activity started for a result to be the rating screen, and answers it with
     * the given rating.
     */
    private void rate(TrainActivity activity, int rating) {
        Intent rating_ = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), rating_.getComponent().getClassName());
        shadowOf(activity).receiveResult(rating_, Activity.RESULT_OK, new Intent().putExtra("ratingResult", rating));
    }

    @Test
    public void playsTheVideoThenReturnsTheRatingAndIntensity() {
        TrainActivity activity = train();
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals("https://videos.example/v/3.mp4", shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());

        // The test fires the video view's completion listener itself, passing null as the player.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        rate(activity, 8);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, shadowOf(activity).getResultIntent().getIntExtra("ratingResult", 0));
        // The intensity given at start (3) comes back under the key trainIntensity, next to the
        // rating.
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("trainIntensity", 0));
    }

    @Test
    public void theEndButtonAsksForTheRatingToo() {
        TrainActivity activity = train();
        click(activity, "Terminar entrenamiento");
        rate(activity, 2);
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("ratingResult", 0));
    }
}
