/*
 * Lets the user create or edit a profile (email, weight, birth date, sex and initial training
 * answer), checks it, registers it with a remote API and stores it in preferences. onCreate loads
 * stored values into the fields and the form, and whether the stored email is empty sets newUser.
 * The save button runs checkForChangeInEmail, then checkValuesAndSave, then the privacy dialog
 * when needed, then registerInServer. Its Volley response goes to processResponse, which either
 * saves everything and finishes, or on status -6 fetches a recover key through recoverKeyAndRetry
 * and processRecoverResponse and posts once more. Picker dialogs write straight into the shared
 * fields and redraw through updateInterface.
 */
package com.alsara.hrvtrain.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.utils.EncryptionUtils;
import com.alsara.hrvtrain.utils.InfoAlertUtils;
import com.alsara.hrvtrain.utils.KeyboardUtils;
import com.alsara.hrvtrain.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends AppCompatActivity {

    /**
     * Created in onCreate and stopped in onDestroy, so every request of this screen runs through
     * this one queue.
     */
    private RequestQueue volleyRequestQueue;
    private EditText emailET;
    private EditText weightET;
    private TextView birthDateTV;
    private TextView sexTV;
    private TextView initialLevelTV;
    private ImageButton sexIB;
    private ImageButton initialLevelIB;

    /**
     * Profile values mirrored from preferences, with -1 meaning not chosen yet; updateInterface
     * skips such values and checkValuesAndSave rejects them. previousEmail keeps the stored
     * address so a changed email can be detected and the recover request can still identify the
     * old user.
     */
    private String email = "";
    private String previousEmail = "";
    private int sex = -1;
    private int bdYear = -1;
    /**
     * Zero-based month, as DatePicker reports it, so 2 means March and is shown as 3.
     */
    private int bdMonth = -1;
    private int bdDay = -1;
    private int weightGrams = -1;
    private int initialTraining = -1;

    /**
     * Sent as create_user; while it is 1 the privacy dialog is always shown before the request,
     * and the returned user id is saved.
     */
    private int newUser = 1;
    /**
     * A value above zero blocks changing the initial level and makes computeUserLevel return the
     * stored level instead of deriving one.
     */
    private int numTrainingsDone;
    /**
     * Only ever set to true here, so once a differing weight passes the parse step it stays true
     * for the rest of this screen.
     */
    private boolean weightChanged = false;

    /**
     * The array index is the stored code: sex 0 gets the female icon and initialTraining 0 the
     * walking icon, index 1 the other icon.
     */
    String[] sexOptions = {"Mujer", "Hombre"};
    String[] trainOptions = {"1 o menos", "Entre 2 y 4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        prepareActionBar();

        emailET = findViewById(R.id.emailET);
        weightET = findViewById(R.id.weightET);
        birthDateTV = findViewById(R.id.birthDateTV);
        sexTV = findViewById(R.id.sexTV);
        initialLevelTV = findViewById(R.id.initialLevelTV);
        sexIB = findViewById(R.id.sexImageButton);
        initialLevelIB = findViewById(R.id.initialLevelImageButton);

        volleyRequestQueue = Volley.newRequestQueue(this);

        numTrainingsDone = PreferencesHandler.getTrainingsDone(this).size();

        // Must run before the newUser test below, because recoverCurrentValues is what fills email
        // from preferences.
        initInterface();

        if (email.length() == 0)
            newUser = 1;
        else
            newUser = 0;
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

    private void initInterface() {
        recoverCurrentValues();

        String title = "Editar datos de usuario";
        if (email.length() == 0)
            title = "Crear usuario";

        setTitle(title);

        updateInterface();
    }

    private void recoverCurrentValues() {
        email = PreferencesHandler.getUserEmail(this);
        previousEmail = email;

        weightGrams = PreferencesHandler.getUserWeightGrams(this);
        bdYear = PreferencesHandler.getUserBirthDateYear(this);
        bdMonth = PreferencesHandler.getUserBirthDateMonth(this);
        bdDay = PreferencesHandler.getUserBirthDateDay(this);
        sex = PreferencesHandler.getUserSex(this);
        initialTraining = PreferencesHandler.getUserInitialTraining(this);
    }

    /**
     * Fills only the fields that hold a known value and is called again after each picker choice.
     * Weight 72500 g is shown as 72.5 through the default locale, so some locales show 72,5, which
     * checkValuesAndSave accepts.
     */
    private void updateInterface() {
        if (email.length() > 0)
            emailET.setText(email);

        if (weightGrams >= 0)
            weightET.setText(String.format("%.1f", weightGrams / 1000.0f));

        if (bdYear >= 0)
            birthDateTV.setText((bdDay + "/" + (bdMonth + 1) + "/" + bdYear));

        if (sex >= 0) {
            sexTV.setText(sexOptions[sex]);
            sexIB.setBackgroundResource(sex == 0 ? R.drawable.ic_female_black_24dp : R.drawable.ic_male_black_24dp);
        }

        if (initialTraining >= 0) {
            initialLevelTV.setText(trainOptions[initialTraining]);
            initialLevelIB.setBackgroundResource(initialTraining == 0 ? R.drawable.ic_directions_walk_black_24dp : R.drawable.ic_directions_run_black_24dp);
        }
    }

    private void checkForChangeInEmail() {
        String typedEmail = emailET.getText().toString();

        if ((previousEmail.length() > 0) && (!typedEmail.equalsIgnoreCase(previousEmail))) {
            alertChangeInEmail();
        } else {
            checkValuesAndSave(false);
        }
    }

    private void alertChangeInEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Atención, ha cambiado su email")
                .setMessage("Si utiliza un nuevo email, comenzará desde cero su entrenamiento")
                .setPositiveButton("Empezar de cero", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDataAndCreateUser();
                    }
                })
                .setNegativeButton("Mantener mi usuario", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Keeping the user only restores the old text; nothing is validated or
                        // sent until save is pressed again.
                        emailET.setText(previousEmail);
                    }
                });
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteDataAndCreateUser() {
        // Forcing newUser to 1 makes the server create a fresh user and also triggers the privacy
        // dialog again. The fresh user has no trainings, so its level comes from the initial answer.
        newUser = 1;
        // With no trainings counted, computeUserLevel falls back to the initial training answer
        // for the new account.
        numTrainingsDone = 0;
        checkValuesAndSave(true);
    }

    /**
     * Each check shows an alert and returns on failure, so the request is only sent once every
     * field passes. The email field is overwritten with the typed text before its syntax is
     * checked.
     */
    private void checkValuesAndSave(boolean deletePrevious) {
        // Check email syntax
        email = emailET.getText().toString();

        if (!StringUtils.checkEmailSyntax(email)) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Email incorrecto",
                    "Por favor, introduzca un email correcto", "OK");
            return;
        }

        // Check weight
        try {
            // A comma is accepted as the decimal separator: "72,5" becomes 72.5 kg and rounds to
            // 72500 g. Empty or non-numeric text throws and is reported as a wrong weight.
            String weightStr = weightET.getText().toString().replace(',', '.');
            float weightKg = Float.parseFloat(weightStr);
            int weightTmp = Math.round(weightKg * 1000);
            // This comparison runs before the check below, so a weight of 0 can still set
            // weightChanged even though the save then stops.
            if (weightTmp != weightGrams)
                weightChanged = true;
            weightGrams = weightTmp;
        } catch (Exception e) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Peso incorrecto",
                    "Por favor, introduzca un peso correcto", "OK");
            return;
        }

        if (weightGrams <= 0) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Peso sin especificar",
                    "Por favor, indique un peso", "OK");
            return;
        }

        // Check birth date
        if (bdYear == -1) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Fecha de nacimiento sin especificar",
                    "Por favor, indique su fecha de nacimiento", "OK");
            return;
        }

        // Check sex
        if (sex == -1) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Sexo sin especificar",
                    "Por favor, especifique su sexo", "OK");
            return;
        }

        // Check initial training
        if (initialTraining == -1) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Nivel inicial sin especificar",
                    "Por favor, especifique su nivel de entrenamiento inicial", "OK");
            return;
        }

        boolean privacyAccepted = PreferencesHandler.getPrivacyAccepted(this);

        // Only an existing user who has already accepted the policy skips the dialog; all other
        // cases must accept it first.
        if ((newUser != 1) && (privacyAccepted)) {
            registerInServer(1, deletePrevious);
        } else {
            askForPrivacyPolicy(deletePrevious);
        }
    }

    private void askForPrivacyPolicy(final boolean deletePrevious) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Condiciones de uso y privacidad")
                .setPositiveButton("Acepto las condiciones", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferencesHandler.savePrivacyAccepted(EditUserActivity.this, true);
                        registerInServer(1, deletePrevious);
                    }
                })
                .setNegativeButton("No acepto las condiciones", null)
                .setNeutralButton("Quiero ver las condiciones", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Viewing the conditions closes the dialog without saving; the user has to
                        // press save again to get the dialog back.
                        String url = "https://server.example/hrv/info_privacidad.html";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void registerInServer(final int attempt, final boolean deletePrevious) {
        // A fresh key is made for every call, retries included; it is sent as reconew next to the
        // stored key, and only stored locally after the server reports success.
        final String newKey = StringUtils.randomString(5, 10);

        final String URL = "https://server.example/hrv/api/editUser.php";

        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                processResponse(response, newKey, attempt, deletePrevious);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error de acceso, inténtelo de nuevo",
                        "Se ha producido un error: " + error.getMessage(), "OK");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the fields are read at send time,
                // not when the request was queued.
                Map<String, String> params = new HashMap<>();

                params.put("create_user", String.format("%d", newUser));
                params.put("user_email", email);
                params.put("user_sex", String.format("%d", sex));
                params.put("user_birth_date_year", String.format("%d", bdYear));
                params.put("user_birth_date_month", String.format("%d", bdMonth));
                params.put("user_birth_date_day", String.format("%d", bdDay));
                params.put("user_initial_training", String.format("%d", initialTraining));
                params.put("register_date", String.format("%d", PreferencesHandler.getFirstAppUsage(EditUserActivity.this)));
                // Example: a user with no trainings who answered index 0 sends level 1; after
                // deleteDataAndCreateUser the count is zero, so the same rule applies.
                params.put("user_level", String.format("%d", computeUserLevel()));

                params.put("recover", PreferencesHandler.getUserRecoverKey(EditUserActivity.this));
                params.put("reconew", newKey);

                return params;
            }
        };

        volleyRequestQueue.add(request);
    }

    private void processResponse(String response, String newKey, int attempt, boolean deletePrevious) {
        try {
            JSONObject jsonResp = new JSONObject(response);

            // A value of zero or more means success and is also taken as the user id. A reply
            // without a status or that is not JSON ends in the catch block.
            int status = jsonResp.getInt("status");

            if (status >= 0) {
                updatePreferencesAndFinish(newKey, status, deletePrevious);
            } else if ((status == -6) && (attempt == 1)) {
                // The retry posts with attempt 2, so a second -6 reaches the generic error branch
                // and the recovery runs at most once per save.
                recoverKeyAndRetry(deletePrevious);
            } else if (status == -4) {
                InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Usuario ya existente",
                        "El email que has introducido corresponde a un usuario existente. Introduce un email diferente o vuelve para recuperar tus datos", "OK");
            } else {
                InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error",
                        "Se ha producido un error: " + jsonResp.getString("message"), "OK");
            }
        } catch (JSONException e) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error de acceso, inténtelo de nuevo",
                    "Se ha producido un error: " + e.getMessage(), "OK");
        }
    }

    private void recoverKeyAndRetry(final boolean deletePrevious) {
        String URL = "https://server.example/hrv/api/getRecover.php";

        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                processRecoverResponse(response, deletePrevious);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error de conexión, inténtelo de nuevo",
                        "Se ha producido un error: " + error.getMessage(), "OK");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The old stored address is used, not the typed one, together with the stored user
                // id, to identify the account whose key is needed.
                String encodedEmail = EncryptionUtils.hrvEncodeData(previousEmail);
                int user_id = PreferencesHandler.getUserId(EditUserActivity.this);

                Map<String, String> params = new HashMap<>();
                params.put("encoded_email", encodedEmail);
                params.put("user_id", String.format("%d", user_id));
                return params;
            }
        };

        volleyRequestQueue.add(request);
    }

    private void processRecoverResponse(String response, boolean deletePrevious) {
        try {
            JSONObject jsonResp = new JSONObject(response);

            int status = jsonResp.getInt("status");

            if (status == 0) {
                // On success the message field carries the recover key; it is saved first so the
                // retry's getParams sends it as recover.
                PreferencesHandler.saveUserRecoverKey(EditUserActivity.this, jsonResp.getString("message"));
                registerInServer(2, deletePrevious);
            } else {
                InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error",
                        "Se ha producido un error: " + jsonResp.getString("message"), "OK");
            }
        } catch (JSONException e) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Error en conexión, inténtelo de nuevo",
                    "Se ha producido un error: " + e.getMessage(), "OK");
        }
    }

    private int computeUserLevel() {
        if (numTrainingsDone > 0) { // Returning User, he has already trained the app
            return PreferencesHandler.getUserLevel(this);
        }

        // Without trainings the level comes only from the initial answer: index 0 gives 1, any
        // other index gives 17.
        return (initialTraining == 0) ? 1 : 17;
    }

    private void updatePreferencesAndFinish(String recoverKey, int user_id, boolean deletePrevious) {
        // Old data is wiped before the new values are written, so the new email, id and profile
        // are not lost to the reset.
        if (deletePrevious)
            deletePreviousData();

        PreferencesHandler.saveUserRecoverKey(this, recoverKey);

        // Existing users keep their stored id; only a created user takes the id returned as the
        // status.
        if (newUser == 1)
            PreferencesHandler.saveUserId(this, user_id);

        PreferencesHandler.saveUserEmail(this, emailET.getText().toString());

        // Weight is written only when it differs from the stored value; the other profile fields
        // are always written.
        if (weightChanged)
            PreferencesHandler.saveUserWeightGrams(this, weightGrams);

        PreferencesHandler.saveUserBirthDateYear(this, bdYear);
        PreferencesHandler.saveUserBirthDateMonth(this, bdMonth);
        PreferencesHandler.saveUserBirthDateDay(this, bdDay);
        PreferencesHandler.saveUserSex(this, sex);
        PreferencesHandler.saveUserInitialTraining(this, initialTraining);

        PreferencesHandler.saveUserLevel(this, computeUserLevel());

        Intent intent = new Intent();

        // The caller gets RESULT_OK with extras for the saved email and whether the weight
        // changed.
        this.setResult(RESULT_OK, intent);
        intent.putExtra("userEmail", emailET.getText().toString());
        intent.putExtra("weightChanged", weightChanged);

        finish();
    }

    /**
     * Resets the account and training state: id and email cleared, first-usage time saved again,
     * training history, HRV values and test settings emptied or reset.
     */
    private void deletePreviousData() {
        PreferencesHandler.saveUserId(this, -1);
        PreferencesHandler.saveUserEmail(this, "");
        PreferencesHandler.saveFirstAppUsage(this);
        PreferencesHandler.saveLastLevelUpgradeDate(this, Long.MIN_VALUE / 2);
        PreferencesHandler.saveTrainingsDone(this, new ArrayList<>());
        PreferencesHandler.saveStdRangeOption(this, 0);
        PreferencesHandler.saveTestMode(this, false);
        PreferencesHandler.saveFakeDateMs(this, -1L);
        PreferencesHandler.removeTodayHrv(this);
        PreferencesHandler.saveHrvValueList(this, new ArrayList<>());
    }

    public void changeBirthDate(View v) {
        KeyboardUtils.hideKeyboard(this);

        // When no date was chosen yet the picker opens on 1 January 2000, month 0 being January.
        int tmpYear = (bdYear == -1) ? 2000 : bdYear;
        int tmpMonth = (bdMonth == -1) ? 0 : bdMonth;
        int tmpDay = (bdDay == -1) ? 1 : bdDay;

        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                bdYear = year;
                bdMonth = month;
                bdDay = dayOfMonth;
                updateInterface();
            }
        }, tmpYear, tmpMonth, tmpDay);

        datePicker.show();
    }

    public void changeSex(View v) {
        KeyboardUtils.hideKeyboard(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Indique su sexo")
                .setItems(sexOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sex = which;
                        updateInterface();
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    public void changeInitialLevel(View v) {
        KeyboardUtils.hideKeyboard(this);

        // Once any training exists the initial answer is fixed, because computeUserLevel no longer
        // uses it for this user.
        if (numTrainingsDone > 0) {
            InfoAlertUtils.infoAlertDialog(EditUserActivity.this, "Entrenamientos ya comenzados",
                    "No puede cambiar su nivel inicial una vez que ya he realizado entrenamientos", "OK");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("¿Cuántas veces entrenaba por semana?")
                .setItems(trainOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initialTraining = which;
                        updateInterface();
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    public void updateUser(View v) {
        KeyboardUtils.hideKeyboard(this);

        // Hides the keyboard first so the dialogs that may follow are not covered.
        checkForChangeInEmail();
    }
}
