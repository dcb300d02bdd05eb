/*
 * First step of account recovery. It checks the typed email's syntax, then sends the encoded email
 * in a POST request through a Volley queue. A reply with status 0 opens RecoverActivityStep2 with
 * the email. When that step returns RESULT_OK, its userId and recover code are passed on to this
 * activity's own caller, and this activity finishes. The inProgress flag is shared by the
 * validation path and both network callbacks, and updateInterface turns it into widget state. The
 * queue lives from onCreate to onDestroy.
 */
package com.alsara.hrvtrain.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.utils.EncryptionUtils;
import com.alsara.hrvtrain.utils.InfoAlertUtils;
import com.alsara.hrvtrain.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverActivityStep1 extends AppCompatActivity {

    private EditText emailET;
    private Button emailButton;
    private ProgressBar progressBar;

    /**
     * True from the button press until validation fails or the server reply or error has been
     * handled.
     */
    private boolean inProgress = false;
    /**
     * Created in onCreate and stopped in onDestroy, so its dispatchers stop running once the
     * activity is destroyed.
     */
    private RequestQueue volleyRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recovery_step1);

        prepareActionBar();

        emailET = findViewById(R.id.emailET);
        emailButton = findViewById(R.id.emailButton);
        progressBar = findViewById(R.id.progressBar);

        updateInterface();

        volleyRequestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        volleyRequestQueue.stop();
    }

    private void prepareActionBar(){
        // Set action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * While a check is running, the spinner is shown and the email field and button are disabled,
     * so a second request cannot start during the first.
     */
    private void updateInterface(){
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        emailET.setEnabled(!inProgress);
        emailButton.setEnabled(!inProgress);
    }

    /**
     * Busy state is set before validating. On bad syntax it is cleared here and no request is
     * sent. Otherwise it stays set until one of the callbacks in lookForEmail clears it.
     */
    private void checkEmail(){
        inProgress = true;
        updateInterface();

        final String email = emailET.getText().toString();
        if (!StringUtils.checkEmailSyntax(email)){
            inProgress = false;
            updateInterface();

            InfoAlertUtils.infoAlertDialog(RecoverActivityStep1.this,
                    "Email incorrecto",
                    "Por favor, introduzca un email con formato correcto",
                    "OK");
            return;
        }

        lookForEmail(email);
    }

    /**
     * A successful HTTP reply is handed to checkEmailResponse. Any Volley error clears the busy
     * state and shows the connection-error dialog instead.
     */
    private void lookForEmail(final String email){

        StringRequest request = new StringRequest(Request.Method.POST,
                "https://recovery.example/api/recoverFromEmail.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        checkEmailResponse(email, response);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                inProgress = false;
                updateInterface();

                InfoAlertUtils.infoAlertDialog(RecoverActivityStep1.this,
                        "Error en la recuperación",
                        "Se ha producido un error. Por favor, compruebe su conexión de internet e inténtelo de nuevo",
                        "OK");

            }
        }){

            @Override
            protected Map<String, String> getParams() {
                final String email_encrypted = EncryptionUtils.hrvEncodeData(email);
                final Map<String, String> params = new HashMap<>();
                params.put("user_email", email_encrypted);
                return params;
            }
        };

        volleyRequestQueue.add(request);
    }

    /**
     * Only a JSON body whose "status" is 0 moves on to step 2. Any other status, a body that is
     * not JSON, or a missing status field (JSONException) shows the failure dialog. In every case
     * the busy state is cleared at the end.
     */
    private void checkEmailResponse(String email, String serverResponse){
        boolean failed = false;
        try  {
            JSONObject jsonResponse = new JSONObject(serverResponse);
            if (jsonResponse.getInt("status") != 0){
                failed = true;
            }
            else{
                launchSecondStep(email);
            }
        }
        catch(JSONException e){
            failed = true;
        }

        if (failed){
            InfoAlertUtils.infoAlertDialog(RecoverActivityStep1.this,
                    "Error",
                    "No ha sido posible enviarle el email para recuperar sus datos. Por favor, revise que la dirección de email es correcta e inténtelo de nuevo.",
                    "OK");
        }

        inProgress = false;
        updateInterface();
    }

    /**
     * Identifies step 2's result in onActivityResult.
     */
    private static final int REQUEST_RECOVER_STEP2 = 100;

    private void launchSecondStep(String email){
        Intent intentResult = new Intent(this, RecoverActivityStep2.class);
        intentResult.putExtra("email", email);
        startActivityForResult(intentResult, REQUEST_RECOVER_STEP2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from step 2 is relayed. A cancelled step 2 leaves this screen open for
        // another try. userId falls back to -1 if the extra is absent.
        if (requestCode == REQUEST_RECOVER_STEP2){
            if (resultCode == RESULT_OK) {
                // Recuperar los datos recuperados
                Intent returnIntent = new Intent();

                int userId = data.getIntExtra("userId", -1);
                String recoverCode = data.getStringExtra("recover");
                returnIntent.putExtra("userId", userId);
                returnIntent.putExtra("recover", recoverCode);

                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Has the single-View-parameter signature Android uses for layout onClick handlers.
     */
    public void readEmail(View v){
        checkEmail();
    }
}
