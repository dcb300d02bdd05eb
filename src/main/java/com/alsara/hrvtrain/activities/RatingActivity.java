/*
 * Asks the user for one exhaustion rating on a 1 to 10 scale and returns it to the caller.
 * fillData builds the question text and a row of numbered radio buttons whose IDs encode question
 * and rating. okClicked uses allDataFilled to check that every question has a choice; fillAnswers
 * then turns the checked IDs back into ratings, and sendResults returns the first as
 * "ratingResult". Back is intercepted, so tapping OK with a choice made is the only way shown to
 * leave with a result.
 */
package com.alsara.hrvtrain.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.utils.InfoAlertUtils;

import java.util.ArrayList;

public class RatingActivity extends AppCompatActivity {

    /**
     * Question texts; their order gives the question index used in the button IDs.
     */
    private ArrayList<String> questions;
    private int maxRating;
    /**
     * Filled by fillAnswers with one rating from 1 to maxRating per question, in question order.
     */
    private ArrayList<Integer> answerSet;

    private LinearLayout questionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        this.questionsLayout = findViewById(R.id.questions_layout);

        fillData();
    }



    private void fillData() {
        this.questions = new ArrayList<String>();
        this.maxRating = 10;

        questions.add("Indica un valor entre 1 (Nada en absoluto) y 10 (completamente agotado)");

        // Clearing first keeps a rebuild from duplicating the rows.
        this.questionsLayout.removeAllViews();

        int index = 0;
        for(String question : questions) {
            /* This is the question */
            TextView questionTV = new TextView(this);
            questionTV.setText(question);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 30, 0, 0);
            questionTV.setLayoutParams(layoutParams);
            questionTV.setGravity(Gravity.CENTER);
            questionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_size_likert_scales));
            questionTV.setTextColor(Color.BLACK);
            this.questionsLayout.addView(questionTV);

            /* these are the ratings */
            RadioButton []ratingRB = new RadioButton[maxRating];
            // One RadioGroup per question, so checking one rating unchecks the others in that row.
            RadioGroup ratingRG = new RadioGroup(this);
            ratingRG.setOrientation(RadioGroup.HORIZONTAL);
            ratingRG.setGravity(Gravity.CENTER);

            for(int i = 0; i < maxRating; i ++) {
                ratingRB[i] = new RadioButton(this);
                ratingRB[i].setText(String.format("%d", (i + 1)));
                ratingRB[i].setTextColor(Color.BLACK);
                // The ID is 100 × question index + position, so question 0's fifth button has ID
                // 4. allDataFilled and fillAnswers rebuild the same IDs, which stay distinct
                // across questions only while maxRating is at most 100.
                ratingRB[i].setId(100 * index + i);
                // The default circle is removed and replaced below by the theme's single-choice
                // indicator, tinted blue and drawn above the number.
                ratingRB[i].setButtonDrawable(null);


                int[] attrs = {android.R.attr.listChoiceIndicatorSingle};
                // Resolves listChoiceIndicatorSingle from the HRVTrain style; the TypedArray is
                // recycled right after the ID is read.
                TypedArray ta = this.getTheme().obtainStyledAttributes(R.style.HRVTrain, attrs);
                int buttonDrawable = ta.getResourceId(0, 0);
                ta.recycle();
                Drawable drawableItem = this.getResources().getDrawable(buttonDrawable);
                DrawableCompat.setTint(drawableItem, Color.BLUE);
                ratingRB[i].setCompoundDrawablesWithIntrinsicBounds(null, drawableItem, null, null);

                ratingRB[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                ratingRG.addView(ratingRB[i]);
            }

            this.questionsLayout.addView(ratingRG);

            index ++;
        }
    }


    /**
     * This function checks if the data has been filled correctly
     * @return true if every question has a checked rating
     */
    private boolean allDataFilled() {
        for(int i = 0; i < questions.size(); i++) {
            boolean found = false;
            for(int j = 0; j < maxRating; j++) {
                // Uses the same ID scheme as fillData: question i, position j is i * 100 + j.
                RadioButton rating = this.findViewById(i * 100 + j);
                if(rating.isChecked()) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * This function takes the values selected by user
     *
     */
    private void fillAnswers() {
        answerSet = new ArrayList<Integer>();
        for(int i = 0; i < questions.size(); i++) {
            for(int j = 0; j < maxRating; j++) {
                RadioButton rating = this.findViewById(i * 100 + j);
                if (rating.isChecked()) {
                    // Position j maps to rating j + 1, so the button with ID 4 gives 5.
                    answerSet.add(j + 1);
                    break;
                }
            }
        }
    }

    /**
     * This function is called after click the OK button and returns the results selected by user to the question
     */
    private void sendResults() {
        Intent data = new Intent();
        // Only the first answer is returned, matching the single question fillData adds.
        data.putExtra("ratingResult", answerSet.get(0).intValue());
        this.setResult(RESULT_OK, data);
        this.finish();
    }

    // Override for the hardware back key.
    @Override
    public void onBackPressed() {
        // Shows a reminder instead of calling super, so Back never closes the screen without a
        // rating.
        InfoAlertUtils.infoAlertDialog(this, "Respuesta pendiente", "Por favor, marque una respuesta y pulse OK", "Entendido");
    }


    /**
     * This function is called when the user press the OK button. It checks if the user has answered every question.
     *
     * @param view
     */
    public void okClicked(View view) {
        // fillAnswers runs only after every question has a checked button, so answerSet has one
        // entry per question when sendResults reads it.
        if(allDataFilled()) {
            fillAnswers();
            sendResults();
        } else {
            InfoAlertUtils.infoAlertDialog(this, "Respuesta incompleta", "Por favor, selecciona una de las opciones", "Entendido");
        }
    }

}
