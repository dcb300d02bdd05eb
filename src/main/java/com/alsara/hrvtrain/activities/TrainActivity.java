/*
 * Plays the video at the url extra and opens RatingActivity when playback completes or the end
 * button is pressed. Only an accepted rating finishes this screen, which then returns the rating
 * together with the intensity it was started with. The intensity is read once in onCreate and kept
 * in a field for that result.
 */
package com.alsara.hrvtrain.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alsara.hrvtrain.R;

/**
 * Plays the chosen training video. At its end, or when the user ends the training, it asks for the
 * effort rating and returns it with the training's intensity.
 */
public class TrainActivity extends AppCompatActivity {

    private static final int REQUEST_RATING = 100;

    private int intensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Entrenamiento");

        // Defaults to 1 if the caller sent none.
        intensity = getIntent().getIntExtra("intensity", 1);

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                askRating();
            }
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    private void askRating() {
        startActivityForResult(new Intent(this, RatingActivity.class), REQUEST_RATING);
    }

    public void endTraining(View v) {
        askRating();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled rating leaves the video screen open, so the user can rate again from the end
        // button.
        if (requestCode == REQUEST_RATING && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            // A missing rating is returned as 1.
            intent.putExtra("ratingResult", data.getIntExtra("ratingResult", 1));
            intent.putExtra("trainIntensity", intensity);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
