/*
 * Second step of account recovery. It takes the code the user typed and splits it locally into a
 * numeric user id and a recovery code. There is no network call. A well-formed code is returned to
 * RecoverActivityStep1 as a RESULT_OK result under the extras "userId" and "recover". A malformed
 * code shows a dialog and leaves the screen open.
 */
package com.alsara.hrvtrain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.utils.InfoAlertUtils;

public class RecoverActivityStep2 extends AppCompatActivity{

    private EditText codeET;
    private TextView codeTV;
    private Button codeButton;
    private ProgressBar progressBar;
    /**
     * Taken from the "email" extra that step 1 puts in the intent.
     */
    private String email;

    private boolean inProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recovery_step2);

        codeTV = findViewById(R.id.codeTV);
        codeET = findViewById(R.id.codeET);
        codeButton = findViewById(R.id.codeButton);
        progressBar = findViewById(R.id.progressBar);

        prepareActionBar();

        Intent intent = getIntent();
        email = intent.getStringExtra("email");

        updateInterface();
    }

    private void prepareActionBar(){
        // Set action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void updateInterface(){
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        codeET.setEnabled(!inProgress);
        codeButton.setEnabled(!inProgress);
    }

    /**
     * The first four characters must parse as an int (the user id), and the rest is the recovery
     * code. For example, "0042AB" gives userId 42 and code "AB". "12345" is too short, and
     * "ab12cd" throws in parseInt. Both are rejected with the same dialog.
     */
    private void checkCode(){
        inProgress = true;
        updateInterface();

        String userCodeWhole = codeET.getText().toString();
        boolean correctCode = true;
        int userId = -1;
        String recoverCode = "";

        // A minimum of 6 characters leaves at least 2 characters for the recovery code after the
        // 4-character id.
        if (userCodeWhole.length() >= 6){
            String userIdStr = userCodeWhole.substring(0,4);
            try {
                userId = Integer.parseInt(userIdStr);
                recoverCode = userCodeWhole.substring(4);
            }
            catch (Exception e){
                correctCode = false;
            }

        }
        else{
            correctCode = false;
        }

        if (!correctCode){
            inProgress = false;
            updateInterface();

            InfoAlertUtils.infoAlertDialog(RecoverActivityStep2.this,
                    "Código incorrecto",
                    "Por favor, introduzca un código correcto",
                    "OK");
            return;
        }

        tryWithThisCode(userId, recoverCode);
    }

    /**
     * Returns under the same extra keys that RecoverActivityStep1.onActivityResult reads.
     */
    private void tryWithThisCode(int userId, String recoverCode){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("userId", userId);
        returnIntent.putExtra("recover", recoverCode);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void readCode(View v){
        checkCode();
    }

}
