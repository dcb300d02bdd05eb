/*
 * Follows account recovery end to end with the web API running. An account is created and the
 * local preferences are wiped. StartActivity then opens step 1, the email is sent, and the code
 * from the last mail is typed into step 2. Each finished step's result is handed back down the
 * chain. The test checks that the code is the zero-padded user id followed by the recover key, and
 * that both are stored again locally.
 */
package com.alsara.hrvtrain;

import static com.alsara.hrvtrain.Screens.click;
import static com.alsara.hrvtrain.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.alsara.hrvtrain.activities.RecoverActivityStep1;
import com.alsara.hrvtrain.activities.RecoverActivityStep2;
import com.alsara.hrvtrain.activities.StartActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApi;

@RunWith(RobolectricTestRunner.class)
public class RecoverActivityTest {

    /** Opens what from started for its result, as the phone would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails when the started screen is not of the expected class. It then builds that screen
        // from the intent, so its own getIntent later matches the request.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void handBack(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // Uses the finished screen's own intent, the one the caller started, so the result reaches
        // the caller under the request it made.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void theMailedCodeRecoversTheAccountIntoStartActivity() throws Exception {
        WebApi webApi = WebApi.start();
        Context context = RuntimeEnvironment.getApplication();
        // The account creation screen finishes once the server answers.
        waitFor(EditUserActivityTest.createUser("eva@example.com")::isFinishing);
        // Clearing the stored preferences means the id and key checked at the end must come back
        // through recovery.
        context.getSharedPreferences("hrv-umh", Context.MODE_PRIVATE).edit().clear().commit();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, "Recuperar mis datos");
        RecoverActivityStep1 step1 = next(start, RecoverActivityStep1.class);
        ((EditText) step1.findViewById(R.id.emailET)).setText("eva@example.com");
        click(step1, "Enviar");
        // Step 2 starts only after the server's answer to the mail request has been handled on the
        // main looper.
        waitFor(() -> shadowOf(step1).peekNextStartedActivityForResult() != null);

        RecoverActivityStep2 step2 = next(step1, RecoverActivityStep2.class);
        String mail = webApi.lastMail();
        // The code is the mail's last word.
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        ((EditText) step2.findViewById(R.id.codeET)).setText(code);
        click(step2, "Recuperar");
        // Step 2's result goes to step 1 first, and step 1 then finishes itself. Only after that
        // can its result be handed to StartActivity.
        handBack(step1, step2);
        handBack(start, step1);

        WebApi.User user = webApi.user("eva@example.com");
        // For example, id 7 gives "0007" followed by the key.
        assertEquals(String.format("%04d", user.id) + user.recoverKey, code);
        assertEquals(user.id, PreferencesHandler.getUserId(context));
        assertEquals(user.recoverKey, PreferencesHandler.getUserRecoverKey(context));
    }
}
