/*
 * Robolectric test of the HRV home-screen widget. It creates a widget instance through the shadow
 * AppWidgetManager and runs HRVReminder.onUpdate before and after today's HRV is saved. It then
 * checks the text, the icon, and that tapping the widget starts StartActivity.
 */
package com.alsara.hrvtrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsara.hrvtrain.activities.StartActivity;
import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.widget.HRVReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HRVReminderTest {

    @Test
    public void promptsForTodaysHrvThenShowsItAndATapOpensTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(HRVReminder.class, R.layout.h_r_v_reminder);
        // The test rereads this view after each update, relying on the shadow applying each new
        // RemoteViews to it.
        View widget = shadowOf(manager).getViewFor(id);
        ImageView image = widget.findViewById(R.id.leftImageView);

        // With no HRV saved yet, the widget shows the prompt text and the warning icon.
        new HRVReminder().onUpdate(context, manager, new int[]{id});
        assertEquals("¡Mide tu HRV de hoy!", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.drawable.ic_hrv_warning, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Once today's value is saved, the widget shows it in ms with the ok icon.
        PreferencesHandler.saveTodayHrvValue(context, 52);
        new HRVReminder().onUpdate(context, manager, new int[]{id});
        assertEquals("Tu HRV de hoy: 52ms", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.drawable.ic_hrv_ok, shadowOf(image.getDrawable()).getCreatedFromResId());

        widget.findViewById(R.id.mainWidgetLayout).performClick();
        assertEquals(new ComponentName(context, StartActivity.class),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
