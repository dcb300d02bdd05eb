/*
 * Finds views by their exact text in an activity or in the dialog shown last, and clicks them.
 * After each click it runs the main looper, so the handlers the click posts run before the test
 * checks anything. waitFor keeps idling that looper until a condition holds, for work that
 * finishes on other threads, and ms builds local timestamps for date-dependent tests.
 */
package com.alsara.hrvtrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Test helpers: views by their text, the open dialog, waiting for the network, local dates. */
public class Screens {

    public static Dialog dialog() {
        // Idles first so that a dialog whose showing is still queued is open before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog open");
        return dialog;
    }

    /** Every text the open dialog shows, a line each; none without one. */
    public static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Unlike dialog(), this does not idle, and it returns an empty string instead of failing
        // when no dialog is open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // Buttons are TextViews too, so their labels are included, while hidden views are skipped.
        if (view instanceof TextView && view.isShown()) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    public static void clickInDialog(String text) {
        // The match is exact, the first one in depth-first order wins, and visibility is not
        // checked.
        View found = find(dialog().getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("the dialog shows no " + text + ", but " + dialogText());
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item at position in the open dialog's list. */
    public static void pickInDialog(int position) {
        // A null view is passed, and the id is given the same value as the position.
        inDialog(ListView.class).performItemClick(null, position, position);
    }

    /** The open dialog's first view of that type. */
    public static <T extends View> T inDialog(Class<T> type) {
        T found = first(dialog().getWindow().getDecorView(), type);
        if (found == null) throw new AssertionError("the dialog holds no " + type.getSimpleName());
        return found;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // The view itself is checked before its children, in depth-first order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each round runs the main looper, then sleeps 20 ms so other threads get time to post
            // their answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static View withText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no view shows " + text);
        return found;
    }

    private static View find(View view, String text) {
        // contentEquals compares the text's characters, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(Activity activity, String text) {
        withText(activity, text).performClick();
        // Idling runs what the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Local time; month 1 to 12. */
    public static long ms(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear zeroes every field, so minutes, seconds and milliseconds are 0 and the result
        // falls exactly on the hour.
        cal.clear();
        // Calendar months start at 0, so March is passed as 2.
        cal.set(year, month - 1, day, hour, 0);
        return cal.getTimeInMillis();
    }
}
