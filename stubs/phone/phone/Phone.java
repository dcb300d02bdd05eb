// Stand-in for the phone itself (its touch screen and activity stack), so that a person can use
// the app on Robolectric: it launches StartActivity, then reads one command a line from standard
// input and prints the screen after each. Commands: tap X, type @name TEXT, date YYYY-MM-DD,
// number N, grant, deny, back, wait S, shot FILE.png, quit (see the README). Not a test: it
// holds no assertions.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alsara.hrvtrain.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webapi.WebApi;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An open screen and the intent that started it for a result, if it was. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent forResult;
        Activity activity() { return controller.get(); }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private Toast shownToast;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        WebApi.start();
        // the phone's Bluetooth is on, and it has a back camera (Robolectric's camera gives no frames)
        BluetoothAdapter.getDefaultAdapter().enable();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        open(launch, null);
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                break;
            }
            print();
        }
    }

    private void command(String line) throws InterruptedException {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "tap": find(arg).run(); break;
            case "type": {
                String[] parts = arg.split(" ", 2);
                View field = view(parts[0]);
                if (!(field instanceof EditText)) throw new IllegalArgumentException(parts[0] + " is no field");
                ((EditText) field).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "date": {
                Dialog dialog = dialog();
                if (!(dialog instanceof DatePickerDialog)) throw new IllegalStateException("no date picker open");
                String[] ymd = arg.split("-");
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                dialog.findViewById(android.R.id.button1).performClick();
                break;
            }
            case "number": {
                Dialog dialog = dialog();
                NumberPicker picker = dialog == null ? null : first(dialog.getWindow().getDecorView(), NumberPicker.class);
                if (picker == null) throw new IllegalStateException("no number picker open");
                picker.setValue(Integer.parseInt(arg));
                dialog.findViewById(android.R.id.button1).performClick();
                break;
            }
            case "grant":
            case "deny": answerPermissions(words[0].equals("grant")); break;
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) dialog.cancel();
                else stack.peek().activity().onBackPressed();
                break;
            }
            case "wait": {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < end && !stack.isEmpty()) {
                    // Unlike a phone, whose main thread runs on by itself, looper time advances
                    // here only during wait: 50 ms of looper time per 50 ms slept. Between
                    // commands, settle runs only what is already due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                    settle();
                }
                break;
            }
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** Draws the screen, and an open dialog in its middle, into a PNG file. */
    private void shot(String file) {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            throw new IllegalStateException("Robolectric draws nothing on this machine");
        }
        View screen = stack.peek().activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            // Only the latest showing dialog is drawn, and it is always centred, whatever its
            // window gravity.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        System.out.println("(saved " + file + ")");
    }

    private void answerPermissions(boolean grant) {
        Activity activity = stack.peek().activity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("no permission request");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Deny leaves any earlier grant in place, and grant marks the permissions granted for the
        // whole application.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // as the system answers: this also ends the pending request
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calls Activity's hidden dispatch method with names and results packed into an intent, so
        // the activity's permission callback runs.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    // ---- the activity stack

    private void open(Intent intent, Intent forResult) throws ClassNotFoundException {
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        Screen screen = new Screen();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen.forResult = forResult;
        stack.push(screen);
        // Every started intent of the app pushes a new screen. Unlike Android, intent flags and
        // launch modes are ignored, so no screen is ever brought back to the front or cleared from
        // the stack.
        screen.controller = Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs what is due, opens what was started and hands on what finished, until nothing changes. */
    private void settle() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            // Runs only the main-looper work due at the current looper time; a task posted with a
            // delay waits for the wait command.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity.IntentForResult forResult = shadowOf(stack.peek().activity()).getNextStartedActivityForResult();
            Intent started = forResult != null ? forResult.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (forResult != null) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                changed = true;
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    try {
                        open(started, forResult != null ? started : null);
                    } catch (ClassNotFoundException e) {
                        System.out.println("! no activity " + started.getComponent());
                    }
                } else if (!started.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
                    // An intent for another app is only printed, where a phone would open that
                    // app. A permission request intent is left for the grant and deny commands.
                    System.out.println("(to another app) " + describe(started));
                }
            } else if (stack.peek().activity().isFinishing()) {
                changed = true;
                Screen done = stack.pop();
                ShadowActivity finished = shadowOf(done.activity());
                done.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Screen below = stack.peek();
                    if (done.forResult != null) {
                        // The result goes only to the screen directly below the finished one. When
                        // that screen was not started for a result, the screen below resumes
                        // without one.
                        shadowOf(below.activity()).receiveResult(done.forResult, finished.getResultCode(), finished.getResultIntent());
                    }
                    below.controller.restart().resume();
                }
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    // ---- the screen

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void print() {
        Activity activity = stack.peek().activity();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        walk(activity.findViewById(android.R.id.content));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("-- dialog");
            walk(dialog.getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            System.out.println("Permission request: " + String.join(", ", request.requestedPermissions) + " (grant / deny)");
        }
        System.out.println();
    }

    private static String name(View view) {
        String type = view.getClass().getSimpleName();
        if (view.getId() == View.NO_ID || view.getId() <= 0) return type;
        try {
            return "@" + view.getResources().getResourceEntryName(view.getId()) + " " + type;
        } catch (RuntimeException e) {
            return type;
        }
    }

    private void walk(View view) {
        if (view == null || !view.isShown()) return;
        if (view instanceof ExpandableListView || view instanceof ListView) {
            System.out.println(name(view));
            for (Row row : rows((AdapterView<?>) view)) System.out.println("  " + (row.child ? "    - " : "  * ") + row.text);
        } else if (view instanceof DatePicker) {
            DatePicker picker = (DatePicker) view;
            System.out.printf("%s %04d-%02d-%02d%n", name(view), picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
        } else if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            System.out.printf("%s %d (%d to %d)%n", name(view), picker.getValue(), picker.getMinValue(), picker.getMaxValue());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getHint() != null) text = "(" + textView.getHint() + ")";
            if (view instanceof CompoundButton) text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            if (!text.isEmpty() || view.getId() > 0) System.out.println(name(view) + " \"" + text.replace("\n", "\\n") + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i));
        } else if (view.getId() > 0 || view.isClickable()) {
            CharSequence description = view.getContentDescription();
            System.out.println(name(view) + (description != null ? " \"" + description + "\"" : ""));
        }
    }

    // ---- finding what to tap

    private static class Row {
        AdapterView<?> list;
        int position;
        View view;
        String text;
        boolean child;
    }

    private static List<Row> rows(AdapterView<?> list) {
        List<Row> rows = new ArrayList<>();
        if (list instanceof ExpandableListView) {
            ExpandableListView expandable = (ExpandableListView) list;
            ExpandableListAdapter adapter = expandable.getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                boolean open = expandable.isGroupExpanded(g);
                rows.add(row(list, expandable.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)),
                        adapter.getGroupView(g, open, null, list), false));
                for (int c = 0; open && c < adapter.getChildrenCount(g); c++) {
                    rows.add(row(list, expandable.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)),
                            adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list), true));
                }
            }
        } else {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                rows.add(row(list, i, adapter.getView(i, null, list), false));
            }
        }
        return rows;
    }

    private static Row row(AdapterView<?> list, int position, View view, boolean child) {
        Row row = new Row();
        row.list = list;
        row.position = position;
        row.view = view;
        row.child = child;
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        row.text = String.join(" | ", texts);
        return row;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The view named @name (its id, or its type). */
    private View view(String label) {
        View found = search(root(), label, new ArrayList<>());
        if (found == null) throw new IllegalArgumentException("nothing shows " + label);
        return found;
    }

    private Runnable find(String label) {
        List<Row> rows = new ArrayList<>();
        View found = search(root(), label, rows);
        if (found != null) return found::performClick;
        for (Row row : rows) {
            if (row.text.equals(label) || row.text.startsWith(label + " | ")) {
                return () -> row.list.performItemClick(row.view, row.position, row.list.getItemIdAtPosition(row.position));
            }
        }
        throw new IllegalArgumentException("nothing shows " + label);
    }

    /** What a finger reaches: the open dialog, or else the screen. */
    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : stack.peek().activity().findViewById(android.R.id.content);
    }

    private View search(View view, String label, List<Row> rows) {
        if (view == null || !view.isShown()) return null;
        if (label.startsWith("@")) {
            String wanted = label.substring(1);
            if (name(view).equals("@" + wanted + " " + view.getClass().getSimpleName()) || view.getClass().getSimpleName().equals(wanted)) {
                return view;
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(label)) {
            return view;
        } else if (view.getContentDescription() != null && view.getContentDescription().toString().equals(label)) {
            return view;
        }
        if (view instanceof AdapterView) {
            rows.addAll(rows((AdapterView<?>) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), label, rows);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
