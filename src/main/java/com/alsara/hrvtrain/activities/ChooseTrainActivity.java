/*
 * Shows the user a day's training advice and lets them pick a workout video, then passes the
 * finished workout's results back to the screen that started this one. In onCreate the views are
 * bound and all four advice lines are made transparent. getCurrentHRV then reads today's HRV and
 * stored sessions, writes the advice, fades it in and returns an intensity that getVideos uses to
 * request the video list from the server. The response is grouped by intensity into videoMap and
 * trainIntensities, which the list click listeners capture. A tap starts TrainActivity, and an OK
 * result from it is relayed through onActivityResult before this screen finishes.
 */
package com.alsara.hrvtrain.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.adapters.FullTrainListAdapter;
import com.alsara.hrvtrain.adapters.ReducedTrainListAdapter;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainVideo;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.HrvUtils;
import com.alsara.hrvtrain.utils.TrainMeasurementUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTrainActivity extends AppCompatActivity {

    private TextView hrv_measureTV;
    private TextView hrv_weektrainingsTV;
    private TextView hrv_lasttrainTV;
    private TextView hrv_recommendationTV;
    private ListView reducedListLV;
    private Button changeListButton;

    private ExpandableListView fullListELV;

    /**
     * Created once in onCreate and stopped in onDestroy, so its dispatchers stop processing the
     * video request once this screen is destroyed.
     */
    private RequestQueue volleyRequestQueue;

    /**
     * Read from the launching intent, with 0 used when the extra is absent. It maps the
     * recommendation to an intensity and is forwarded unchanged to TrainActivity.
     */
    private int userLevel;

    /**
     * Chooses which of the two lists is visible: false shows reducedListLV and true shows
     * fullListELV. Only changeList toggles it after onCreate.
     */
    private boolean showFullList;

    /**
     * Request code passed to startActivityForResult by both list listeners. onActivityResult
     * ignores any result that does not carry it.
     */
    private static final int REQUEST_TRAIN = 100;

    /**
     * A new set replaces this one on every animateTVs call, so it holds only the most recent
     * reveal sequence.
     */
    private AnimatorSet animatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come before the findViewById calls below, which would return null
        // without an inflated layout.
        setContentView(R.layout.activity_choose_train);

        prepareActionBar();

        // Obtenemos referencia a los widgets
        hrv_measureTV = findViewById(R.id.hrv_measureTV);
        hrv_weektrainingsTV = findViewById(R.id.hrv_week_trainingsTV);
        hrv_lasttrainTV = findViewById(R.id.hrv_last_trainTV);
        hrv_recommendationTV = findViewById(R.id.hrv_recommendationTV);
        changeListButton = findViewById(R.id.changeListButton);
        reducedListLV = findViewById(R.id.reducedListLV);
        fullListELV = findViewById(R.id.fullListELV);

        setTitle("Elegir entrenamiento");

        // Recuperamos el nivel del usuario
        userLevel = this.getIntent().getIntExtra("userLevel", 0);

        volleyRequestQueue = Volley.newRequestQueue(this);

        showFullList = false;

        // Runs before any adapter exists, so the reduced list is shown empty until the video
        // response arrives.
        showCorrectList();

        // Limpiamos las animaciones que luego ejecutaremos con un set
        clearAnimations();

        // Obtenemos la intensidad a recomendar en función del usuario, medición
        // y sesiones de los últimos días
        getCurrentHRV();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        volleyRequestQueue.stop();
    }

    private void prepareActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Muestra la lista correcta, entre recomendaciones y lista completa,
     * y cambia el texto del botón
     */
    private void showCorrectList() {
        // Both visibility values come from the same flag, so exactly one list is shown at a time,
        // and the button text names the view the user can switch to.
        reducedListLV.setVisibility(showFullList ? View.GONE : View.VISIBLE);
        fullListELV.setVisibility(showFullList ? View.VISIBLE : View.GONE);
        changeListButton.setText(showFullList ? "Mostrar sólo recomendaciones" : "Prefiero hacer otro entrenamiento");
    }

    /**
     * Obtiene el hrv actual, calcula la intensidad del entrenamiento en consecuencia,
     * actualiza los textos y obtiene los vídeos
     */
    private void getCurrentHRV() {

        // Cogemos el hrv de hoy (negativo si no se ha medido)
        int todayHrvValue = PreferencesHandler.getTodayHrvValue(this);

        // Generamos el mensaje en la pantalla, para lo cual también necesitamos lso entrenamientos de la última semana
        // Devuelve la intensity a recomendar
        int intensity = updateTextViews(todayHrvValue);

        // The intensity from updateTextViews becomes the key later used to pick the reduced list's
        // videos. When the user already trained today it is 0.
        getVideos(intensity);
    }

    /**
     * Actualiza los textviews con los mensajes a mostrar al usuario
     * y devuelve la intensidad recomendada
     */
    private int updateTextViews(int todayHrvValue) {

        ArrayList<TrainingDone> trainingsDone = PreferencesHandler.getTrainingsDone(this);

        // Comprobamos la progresión del hrv del usuario
        boolean validHRV = HrvUtils.hrvProgressionValid(this);

        // Estos valores ajustan lo que se muestra en el textView de hrv_measureTV
        if (todayHrvValue < 0) {
            // An unmeasured day, marked by a negative value, is treated like a failed progression
            // check, so the soft decision table below is used.
            validHRV = false;
            hrv_measureTV.setText("1. Hoy no has medido tu HRV");
        }
        else if (validHRV) {
            hrv_measureTV.setText(String.format("1. Tu HRV de hoy (%d ms) cumple los requisitos para un entrenamiento intenso.", todayHrvValue));
        }
        else {
            hrv_measureTV.setText(String.format("1. Tu HRV de hoy (%d ms) aconseja entrenamiento suave.", todayHrvValue));
        }

        // Si ya ha entrenado hoy, recomendamos descansar
        if (TrainMeasurementUtils.alreadyTrainedToday(this, trainingsDone)) {
            // A session already done today ends the method early. The second and third messages
            // explain why, the advice is rest, and 0 is returned without consulting the week count
            // or recent sessions.
            hrv_weektrainingsTV.setText("2. Ya has entrenado hoy");
            hrv_lasttrainTV.setText("3. No es aconsejable entrenar dos veces diarias");
            hrv_recommendationTV.setText("Te recomendamos descansar");
            animateTVs();
            return 0;
        }

        int weekTrainings, previousTrainIntensity, previousRecomendation;

        // This count feeds only the second message and has no effect on the recommendation
        // computed below.
        weekTrainings = TrainMeasurementUtils.getAllTrainingsThisWeek(this, trainingsDone, true);

        // Generamos mensaje textview relacionasdo con cantidad de entrenamiento esta semana
        String weekTextview = "";
        // Zero and one get their own wording; any other count, such as 3, is formatted into the
        // plural message.
        if (weekTrainings == 0) {
            weekTextview = "2. Todavía no has entrenado a alta intensidad esta semana";
        }
        else if (weekTrainings == 1) {
            weekTextview = "2. Has entrenado a alta intensidad una vez esta semana";
        }
        else {
            weekTextview = String.format("2. Has entrenado a alta intensidad %d veces esta semana", weekTrainings);
        }
        hrv_weektrainingsTV.setText(weekTextview);

        // Ahora obtenemos la intensidad de los dos últimos días y la mostramos en el textview
        ArrayList<Integer> lastTrainInfo = TrainMeasurementUtils.lastTwoTrainingSessions(this, trainingsDone);

        // The messages below read index 0 as yesterday's session and index 1 as the day before's,
        // both coded 0 rest, 1 low, 2 high.
        previousTrainIntensity = lastTrainInfo.get(0);
        // previousRecomendation starts as the day-before value and is overwritten below with
        // today's recommendation, so after the tables it no longer describes the past.
        previousRecomendation = lastTrainInfo.get(1);

        String lastTrainTextview = "";

        // Recomendación: 0 -> descanso, 1 -> baja intensidad, 2 -> alta intensidad
        if (validHRV) {

            // With a valid HRV, two rest days give low and a low session yesterday gives high. Two
            // high days in a row give low, and every other mix gives high. For example, yesterday
            // 2 and day before 2 give recommendation 1. A value outside 0 to 2 falls through to
            // rest with an empty third message.
            if (previousTrainIntensity == 0) {
                // no entrenamiento ayer
                if (previousRecomendation == 0) {
                    previousRecomendation = 1; // baja
                    // Dos días sin entrenar
                    lastTrainTextview = "3. Llevas dos días sin hacer sesiones de entrenamiento";
                }
                else if (previousRecomendation == 1) {
                    previousRecomendation = 2; // alta
                    lastTrainTextview = "3. Ayer no entrenaste, y anteayer entrenaste a baja intensidad";
                }
                else if (previousRecomendation == 2) {
                    previousRecomendation = 2; // alta
                    lastTrainTextview = "3. Ayer no entrenaste, y anteayer entrenaste a alta intensidad";
                }
                else {
                    previousRecomendation = 0; // descanso
                }
            }
            else if (previousTrainIntensity == 1) {
                // baja -> alta
                previousRecomendation = 2; // alta
                lastTrainTextview = "3. Tu entrenamiento de ayer fue de baja intensidad";
            }
            else if (previousTrainIntensity == 2) {
                // alta
                if (previousRecomendation == 0) {
                    previousRecomendation = 2;
                    lastTrainTextview = "3. Ayer entrenaste a alta intensidad, y anteayer no entrenaste";
                }
                else if (previousRecomendation == 1) {
                    previousRecomendation = 2;
                    lastTrainTextview = "3. Ayer entrenaste a alta intensidad, y anteayer a baja intensidad";
                }
                else if (previousRecomendation == 2) {
                    previousRecomendation = 1; // baja
                    lastTrainTextview = "3. Los dos últimos días has hecho entrenamientos de alta intensidad";
                }
                else {
                    previousRecomendation = 0; // descanso
                }
            }
            else {
                previousRecomendation = 0; // descanso
            }
        }
        else { // hrvNotAdequate
            // Without a valid HRV the advice never exceeds low. Two rest days or a high session
            // yesterday give low, and every other case gives rest. For example, yesterday 0 and
            // day before 2 give 0.
            if (previousTrainIntensity == 0) {
                if (previousRecomendation == 0) {
                    previousRecomendation = 1; // baja
                    lastTrainTextview = "3. Llevas dos días sin hacer sesiones de entrenamiento";
                }
                else if (previousRecomendation == 1) {
                    previousRecomendation = 0; // descanso
                    lastTrainTextview = "3. Ayer no entrenaste, y anteayer entrenaste a baja intensidad";
                }
                else if (previousRecomendation == 2) {
                    previousRecomendation = 0; // descanso
                    lastTrainTextview = "3. Ayer no entrenaste, y anteayer entrenaste a alta intensidad";
                }
                else {
                    previousRecomendation = 0; // descanso
                }
            }
            else if (previousTrainIntensity == 1) {
                // baja -> descanso
                previousRecomendation = 0; // descanso
                lastTrainTextview = "3. Tu entrenamiento de ayer fue de baja intensidad";
            }
            else if (previousTrainIntensity == 2) {
                // alta
                lastTrainTextview = "3. Tu entrenamiento de ayer fue de alta intensidad";
                previousRecomendation = 1; // baja
            }
            else {
                previousRecomendation = 0; // descanso
            }
        }

        // Stays empty when the session values were outside 0 to 2, because no branch for that case
        // sets a message.
        hrv_lasttrainTV.setText(lastTrainTextview);

        // Computed even for a rest recommendation. The returned value is what getVideos uses as
        // the video-group key.
        int intensity = TrainMeasurementUtils.getIntensityForLevelAndRecommendation(userLevel, previousRecomendation);
        // Only recommendations 0, 1 and 2 set the final text, and the tables above produce nothing
        // else.
        if (previousRecomendation == 0) {
            hrv_recommendationTV.setText("Te recomendamos descansar hoy");
        }
        else if (previousRecomendation == 1) {
            hrv_recommendationTV.setText(String.format("Te recomendamos un entrenamiento de baja intensidad (%d)", intensity));
        }
        else if (previousRecomendation == 2) {
            hrv_recommendationTV.setText(String.format("Te recomendamos un entrenamiento de alta intensidad (%d)", intensity));
        }

        // Both exits of this method call animateTVs, so the advice lines always become visible.
        animateTVs();

        return intensity;
    }

    private void animateTVs() {

        // Each fade is given only an end value, so it starts from the view's current alpha, which
        // clearAnimations has set to 0.
        ObjectAnimator fadeIn1 = ObjectAnimator.ofFloat(hrv_measureTV, "alpha", 1f).setDuration(1000);
        ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(hrv_weektrainingsTV, "alpha", 1f).setDuration(1000);
        ObjectAnimator fadeIn3 = ObjectAnimator.ofFloat(hrv_lasttrainTV, "alpha", 1f).setDuration(1000);
        ObjectAnimator fadeIn4 = ObjectAnimator.ofFloat(hrv_recommendationTV, "alpha", 1f).setDuration(1000);
        // The flip has an explicit start and end, turning the recommendation a full 360 degrees
        // about its vertical axis.
        ObjectAnimator flip = ObjectAnimator.ofFloat(hrv_recommendationTV, "rotationY", 0f, 360f).setDuration(1000);

        animatorSet = new AnimatorSet();
        // Played one after another at 1000 ms each, the whole reveal takes 5 seconds: four fades,
        // then the flip.
        animatorSet.playSequentially(fadeIn1, fadeIn2, fadeIn3, fadeIn4, flip);
        animatorSet.start();
    }

    /**
     * Pone alpha a 0 a todos los textviews y ajusta la rotación de la recomendación
     */
    private void clearAnimations() {
        // Must run before animateTVs. Without it the fades would start at full opacity and show no
        // visible change.
        hrv_measureTV.setAlpha(0f);
        hrv_weektrainingsTV.setAlpha(0f);
        hrv_lasttrainTV.setAlpha(0f);
        hrv_recommendationTV.setAlpha(0f);
        hrv_recommendationTV.setRotationY(1);
    }

    /**
     * Extrae la intensidad y su descripción de la respuesta
     * Una vez sabe la intensidad, comienza a obtener los vídeos
     */
    private void extractIntensity(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            int intensity = obj.getInt("intensity");
            String description = obj.getString("description");

            updateRecommendationView(intensity, description);

            getVideos(intensity);

        }
        catch (JSONException e) {}
    }

    private void updateRecommendationView(int intensity, String description) {
        hrv_recommendationTV.setText("Te recomendamos un entrenamiento de intensidad " + intensity + " (" + description + ")");
    }

    /**
     * Obtiene todos los vídeos del servidor y los muestra en las listas
     */
    private void getVideos(final int intensity) {
        // The listener captures intensity, so the recommendation is still available when the
        // asynchronous response is delivered.
        StringRequest getTrainVideosRequest = new StringRequest(Request.Method.GET,
                "https://videos.example/hrv/api/getVideos.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Extraemos los vídeos de la respuesta
                        extractVideos(response, intensity);
                    }
                }, new Response.ErrorListener() {
            // On failure nothing is set, so both lists stay without adapters.
            @Override
            public void onErrorResponse(VolleyError error) {

                // No se obtienen vídeos, no mostramos nada. Todo o nada
            }
        });

        // The request is only queued here, and this method returns before any response arrives.
        volleyRequestQueue.add(getTrainVideosRequest);
    }

    /**
     * Extrae los vídeos y los agrupa por intensidad
     */
    private void extractVideos(String response, final int recommendation) {

        // allVideos keeps every parsed video, trainIntensities keeps each distinct intensity in
        // first-seen order, and videoMap groups videos by that key. The click listeners capture
        // all three.
        final ArrayList<TrainVideo> allVideos = new ArrayList<TrainVideo>();

        final ArrayList<Integer> trainIntensities = new ArrayList<Integer>();

        final HashMap<Integer, ArrayList<TrainVideo>> videoMap = new HashMap<Integer, ArrayList<TrainVideo>>();

        try {
            // Extraemos todos los vídeos de la respuesta
            JSONArray jArray = new JSONArray(response);

            TrainVideo video = null;

            // Any missing field or malformed element throws JSONException, which skips the rest of
            // this method, so neither list gets an adapter even if earlier elements parsed.
            for (int i = 0; i < jArray.length(); i++) {

                JSONObject trainVidObj = jArray.getJSONObject(i);
                String url = trainVidObj.getString("url");
                int minutes = trainVidObj.getInt("minutes");
                int intensity = trainVidObj.getInt("intensity");
                String description = trainVidObj.getString("description");

                video = new TrainVideo(url, minutes, intensity, description);

                // Guardamos todos los vídeos para acceso al url en el evento click
                allVideos.add(video);

                // Si es un tipo nuevo, lo guardamos
                if (newVideoIntensity(video, trainIntensities)) {
                    // For example, intensities 3, 1, 3 in the response give trainIntensities [3,
                    // 1].
                    trainIntensities.add(video.getIntensity());
                }
            }

            // Agrupamos los vídeos por intensidad
            for (Integer intens : trainIntensities) {
                // Creamos su categoría
                ArrayList<TrainVideo> vidsForIntensity = new ArrayList<TrainVideo>();

                // Recorremos videos buscando de esa intensidad
                for (TrainVideo trainVid : allVideos) {
                    if (intens == trainVid.getIntensity()) {
                        vidsForIntensity.add(trainVid);
                    }
                }
                videoMap.put(intens, vidsForIntensity);
            }

            // Mostramos la vista reducida según la intensidad recomendada
            ArrayList<TrainVideo> trainVideosToShow = videoMap.get(recommendation);

            // Happens when no video has the recommended intensity, such as 0 after a rest
            // recommendation. The reduced list is then shown empty.
            if (trainVideosToShow == null) {
                trainVideosToShow = new ArrayList<TrainVideo>();
            }

            // Creamos el adapter del ListView superior
            ReducedTrainListAdapter reducedListAdapter = new ReducedTrainListAdapter(this, trainVideosToShow);
            reducedListLV.setAdapter(reducedListAdapter);
            reducedListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Launch training activity y le pasamos el video seleccionado
                    Intent intent = new Intent(ChooseTrainActivity.this, TrainActivity.class);
                    // Position i indexes the same list object given to the reduced adapter. The
                    // lookup is non-null here because an empty list has no rows to click.
                    String url = videoMap.get(recommendation).get(i).getUrl();
                    intent.putExtra("url", url);
                    intent.putExtra("userLevel", userLevel);
                    // The recommended key is sent rather than the video's own field; the two are
                    // equal because this list holds only videos with that key.
                    intent.putExtra("intensity", recommendation);
                    ChooseTrainActivity.this.startActivityForResult(intent, REQUEST_TRAIN);
                }
            });

            // Montamos el expandableListView con todos los vídeos agrupados por intensidad
            FullTrainListAdapter fullListAdapter = new FullTrainListAdapter(this, trainIntensities, videoMap);
            fullListELV.setAdapter(fullListAdapter);
            fullListELV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int j, long l) {
                    // Launch training activity y le pasamos el video seleccionado
                    Intent intent = new Intent(ChooseTrainActivity.this, TrainActivity.class);
                    // Group position i maps through trainIntensities, the same ordering given to
                    // FullTrainListAdapter, and child j indexes that group's list in videoMap.
                    String url = videoMap.get(trainIntensities.get(i)).get(j).getUrl();
                    intent.putExtra("url", url);
                    intent.putExtra("userLevel", userLevel);
                    intent.putExtra("intensity", trainIntensities.get(i).intValue());
                    ChooseTrainActivity.this.startActivityForResult(intent, REQUEST_TRAIN);

                    // Returning false reports to the ExpandableListView that the click was not
                    // consumed.
                    return false;
                }
            });
        }
        catch (JSONException ignored) {}
    }

    /**
     * A linear scan for the video's intensity. true means it has not been seen yet, and an empty
     * list always gives true.
     */
    private boolean newVideoIntensity(TrainVideo trainVid, ArrayList<Integer> intensityList) {

        for (int intensity : intensityList) {
            if (intensity == trainVid.getIntensity()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other requests, or trainings that did not return RESULT_OK, are ignored and
        // this screen stays open.
        if (requestCode == REQUEST_TRAIN && resultCode == RESULT_OK) {

            // Devolvemos los resultados del entrenamiento a la actividad que nos llamó
            Intent intent = new Intent();
            int ratingResult = data.getIntExtra("ratingResult", 1);
            intent.putExtra("ratingResult", ratingResult);
            int trainIntensity = data.getIntExtra("trainIntensity", 1);
            intent.putExtra("trainIntensity", trainIntensity);
            int trainType = data.getIntExtra("trainType", 1);
            intent.putExtra("trainType", trainType);

            long timeMs = data.getLongExtra("timeMs", 0L);
            intent.putExtra("timeMs", timeMs);

            String videoId = data.getStringExtra("videoId");
            intent.putExtra("videoId", videoId);

            double meanHr = data.getDoubleExtra("meanHr", 0.0);
            intent.putExtra("meanHr", meanHr);
            double secs0_50 = data.getDoubleExtra("secs0_50", 0.0);
            intent.putExtra("secs0_50", secs0_50);
            double secs51_60 = data.getDoubleExtra("secs51_60", 0.0);
            intent.putExtra("secs51_60", secs51_60);
            double secs61_70 = data.getDoubleExtra("secs61_70", 0.0);
            intent.putExtra("secs61_70", secs61_70);
            double secs71_80 = data.getDoubleExtra("secs71_80", 0.0);
            intent.putExtra("secs71_80", secs71_80);
            double secs81_90 = data.getDoubleExtra("secs81_90", 0.0);
            intent.putExtra("secs81_90", secs81_90);
            double secs91_100 = data.getDoubleExtra("secs91_100", 0.0);
            intent.putExtra("secs91_100", secs91_100);

            // setResult must come before finish so the caller receives this intent with RESULT_OK.
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    public void changeList(View view) {
        // Flipping the flag and re-running showCorrectList swaps the visible list and the button
        // label on every call.
        showFullList = !showFullList;

        showCorrectList();
    }
}
