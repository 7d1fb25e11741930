package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.Deque;

import com.dordero.android.idriveonline.activities.LauncherActivity;

/**
 * The host for README's start command (not a test of the app): runs the app in Robolectric from its
 * launcher activity and plays user steps read from the file named by -Dsteps, one a line:
 * {@code type <id> <text>}, {@code click <id or text>}, {@code menu <id>}, {@code back},
 * {@code wait [seconds]}, {@code shot <file.png>}. After each step it prints the current activity,
 * the visible texts with their view ids, new toasts and the dialog on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        stack.push(Robolectric.buildActivity(LauncherActivity.class).setup());
        settle(2);
        print("start");
        String steps = System.getProperty("steps");
        if (steps == null) return;
        try (BufferedReader in = new BufferedReader(new FileReader(steps))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                step(line);
                print(line);
            }
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        View root = dialogOrActivityRoot();
        switch (w[0]) {
            case "type": editText(find(root, w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "code": editText(find(root, w[1])).setText(lastMailedCode()); break;
            case "click": find(root, line.substring(6).trim()).performClick(); break;
            case "menu": Shadows.shadowOf(top()).clickMenuItem(id(w[1])); break;
            case "back": top().onBackPressed(); break;
            case "shot": shot(w[1]); return;
            case "wait": // the clock moves that many seconds: the part beyond five at once, then five following real time
                double seconds = w.length > 1 ? Double.parseDouble(w[1]) : 3;
                Background.skip(Math.max(0, seconds - 5));
                settle(Math.min(seconds, 5));
                return;
            default: System.out.println("unknown step: " + line); return;
        }
        settle(1);
    }

    /** Runs the main looper for a while, so background tasks can post back, and follows started and finished activities. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Background.tick();
            Intent next = Shadows.shadowOf(top()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(top().getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                implicit(next);
                continue;
            }
            if (next != null) {
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    if (!stack.isEmpty()) stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(c, next).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("activity not in the build: " + next.getComponent().getClassName());
                }
                continue;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** A permission request is answered as a user tapping "Allow"; other implicit intents are printed. */
    private void implicit(Intent intent) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(top()).getLastRequestedPermission();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && asked != null) {
            Shadows.shadowOf(top().getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            System.out.println("permission asked and allowed: " + String.join(", ", asked.requestedPermissions));
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        } else {
            System.out.println("started outside the app: " + intent);
        }
    }

    private int id(String name) {
        return top().getResources().getIdentifier(name, "id", top().getPackageName());
    }

    private View dialogOrActivityRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The last code the stand-in server mailed (its outbox), as the user reads it from the mail. */
    private static String lastMailedCode() throws java.io.IOException {
        String code = "";
        for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubserver/data/outbox.log"))) {
            code = l.replaceAll(".*\\s(\\S+)$", "$1");
        }
        return code;
    }

    private View find(View root, String key) {
        View v = root.findViewById(id(key));
        if (v == null) v = byText(root, key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    /** The field itself, or the first text field inside a compound view. */
    private EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private View byText(View v, String text) {
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f.isClickable() || !(v.isClickable()) ? f : v;
            }
        }
        return null;
    }

    private void print(String step) {
        System.out.println("== after: " + step);
        System.out.println("activity: " + top().getClass().getName());
        texts(top().getWindow().getDecorView(), "  ");
        if (toasts < ShadowToast.shownToastCount()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("dialog:");
            texts(d.getWindow().getDecorView(), "  ");
        }
    }

    private void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String name = v.getId() > 0 ? safeName(v) : "-";
            System.out.println(indent + name + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.getWindow().getDecorView().draw(c);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
