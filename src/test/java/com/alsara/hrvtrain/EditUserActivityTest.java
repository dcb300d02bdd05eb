/*
 * Robolectric tests of the user form against the WebApi server. They cover registering a new user,
 * editing with a stale recover key, changing the email, refusing an email already taken, and the
 * order of the form's checks. createUser drives the whole form through the shared Screens helpers
 * and returns the still-running activity. Each test then waits for it to finish before reading
 * what PreferencesHandler and the server stored.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.clickInDialog;
import static com.alsara.hrvtrain.Screens.dialog;
import static com.alsara.hrvtrain.Screens.dialogText;
import static com.alsara.hrvtrain.Screens.pickInDialog;
import static com.alsara.hrvtrain.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.alsara.hrvtrain.activities.EditUserActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApi;

@RunWith(RobolectricTestRunner.class)
public class EditUserActivityTest {

    private WebApi webApi;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startWebApi() throws Exception {
        // The server handle is kept so tests can read the user record it holds and compare it with
        // what the app saved.
        webApi = WebApi.start();
    }

    private static EditUserActivity open() {
        return Robolectric.buildActivity(EditUserActivity.class).setup().get();
    }

    private static void type(EditUserActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Opens the date dialog from the birth date field, sets a date and confirms. Idling the main
     * looper then runs the posted work, so the pick is applied before the next step.
     */
    private static void pickBirthDate(EditUserActivity activity) {
        activity.findViewById(R.id.birthDateTV).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months are zero-based, and the test later expects the stored month to equal
        // this 4.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user fills the whole form, saves and accepts the conditions. */
    static EditUserActivity createUser(String email) {
        EditUserActivity activity = open();
        type(activity, R.id.emailET, email);
        // A weight with a comma decimal, stored as 72500 grams.
        type(activity, R.id.weightET, "72,5");
        pickBirthDate(activity);
        activity.findViewById(R.id.sexImageButton).performClick();
        // Sex option 1 is stored as 1.
        pickInDialog(1);
        activity.findViewById(R.id.initialLevelImageButton).performClick();
        // The first initial-level option is stored as level 1.
        pickInDialog(0);
        click(activity, "Guardar");
        clickInDialog("Acepto las condiciones");
        return activity;
    }

    @Test
    public void aNewUserIsRegisteredAndKeepsTheIdAndKeyTheServerGave() throws Exception {
        EditUserActivity activity = createUser("ana@example.com");
        waitFor(activity::isFinishing);

        WebApi.User user = webApi.user("ana@example.com");
        assertEquals(user.id, PreferencesHandler.getUserId(context));
        assertEquals(user.recoverKey, PreferencesHandler.getUserRecoverKey(context));
        assertEquals("ana@example.com", PreferencesHandler.getUserEmail(context));
        assertEquals(72500, PreferencesHandler.getUserWeightGrams(context));
        assertEquals(1990, PreferencesHandler.getUserBirthDateYear(context));
        assertEquals(4, PreferencesHandler.getUserBirthDateMonth(context));
        assertEquals(1, PreferencesHandler.getUserSex(context));
        assertEquals(1, PreferencesHandler.getUserLevel(context));
        // Sex and level also reach the server profile, as strings.
        assertEquals("1", user.profile.get("user_sex"));
        assertEquals("1", user.profile.get("user_level"));
    }

    @Test
    public void aStaleKeyIsRenewedAndTheEditRetried() throws Exception {
        waitFor(createUser("bea@example.com")::isFinishing);
        // A key the server no longer accepts; the edit below must still succeed.
        PreferencesHandler.saveUserRecoverKey(context, "stale");

        EditUserActivity activity = open();
        // With a user already stored, the form opens in edit mode.
        assertEquals("Editar datos de usuario", activity.getTitle().toString());
        type(activity, R.id.weightET, "60");
        click(activity, "Guardar");
        waitFor(activity::isFinishing);

        // The saved key is the renewed one the server holds, and the new weight was stored after
        // the retry.
        assertEquals(webApi.user("bea@example.com").recoverKey, PreferencesHandler.getUserRecoverKey(context));
        assertNotEquals("stale", PreferencesHandler.getUserRecoverKey(context));
        assertEquals(60000, PreferencesHandler.getUserWeightGrams(context));
    }

    @Test
    public void aNewEmailStartsFromZeroAtTheInitialLevel() throws Exception {
        waitFor(createUser("flor@example.com")::isFinishing);
        // A history and a raised level that the new email must wipe.
        PreferencesHandler.addTrainingDone(context, new TrainingDone(System.currentTimeMillis(), TrainingDone.HIGH_TRAIN_INTENSITY));
        PreferencesHandler.saveUserLevel(context, 12);

        EditUserActivity activity = open();
        type(activity, R.id.emailET, "flor.nueva@example.com");
        click(activity, "Guardar");
        // Choosing a fresh start clears the trainings and sets the level back to 1, both locally
        // and on the server.
        clickInDialog("Empezar de cero");
        clickInDialog("Acepto las condiciones");
        waitFor(activity::isFinishing);

        assertTrue(PreferencesHandler.getTrainingsDone(context).isEmpty());
        assertEquals(1, PreferencesHandler.getUserLevel(context));
        assertEquals("1", webApi.user("flor.nueva@example.com").profile.get("user_level"));
    }

    @Test
    public void anEmailAlreadyRegisteredIsRefused() throws Exception {
        waitFor(createUser("carla@example.com")::isFinishing);
        // Clearing the app's preferences file forgets the local user, so the same email is sent
        // again as a new registration.
        context.getSharedPreferences("hrv-umh", Context.MODE_PRIVATE).edit().clear().commit();

        EditUserActivity activity = createUser("carla@example.com");
        waitFor(() -> dialogText().contains("Usuario ya existente"));
        assertFalse(activity.isFinishing());
        // -1 is the stored id when no user is saved.
        assertEquals(-1, PreferencesHandler.getUserId(context));
    }

    private static void assertShows(String text) {
        assertTrue(dialogText(), dialogText().contains(text));
    }

    @Test
    public void theFormIsCheckedInOrder() {
        EditUserActivity activity = open();
        // Each step fixes the field the last message named, so the next message shows which check
        // comes next. The order is email, weight, zero weight, birth date, sex and initial level,
        // and only then the conditions.
        type(activity, R.id.emailET, "no-at-sign");
        click(activity, "Guardar");
        assertShows("Email incorrecto");

        type(activity, R.id.emailET, "dora@example.com");
        type(activity, R.id.weightET, "abc");
        click(activity, "Guardar");
        assertShows("Peso incorrecto");

        // This parses as a number but equals zero, which the form reports as an unspecified
        // weight.
        type(activity, R.id.weightET, "0,0");
        click(activity, "Guardar");
        assertShows("Peso sin especificar");

        type(activity, R.id.weightET, "55,5");
        click(activity, "Guardar");
        assertShows("Fecha de nacimiento sin especificar");

        pickBirthDate(activity);
        click(activity, "Guardar");
        assertShows("Sexo sin especificar");

        activity.findViewById(R.id.sexImageButton).performClick();
        pickInDialog(0);
        click(activity, "Guardar");
        assertShows("Nivel inicial sin especificar");

        activity.findViewById(R.id.initialLevelImageButton).performClick();
        pickInDialog(1);
        click(activity, "Guardar");
        assertShows("Condiciones de uso y privacidad");
        assertFalse(activity.isFinishing());
    }
}
