package host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import com.dordero.android.idriveonline.activities.LauncherActivity;

/**
 * The host for README's start command and for tests (not a test of the app): the phone, with the app started from
 * its launcher activity, plays user steps one a line (README's Start section lists them) and prints the screen after
 * each. Screens are kept as the phone's task keeps them: started, covered, finished, their results handed to the
 * screen that asked; intents for other apps go to the stand-in apps ({@link StandInApps}) or are printed.
 * A test drives it the same way: {@code StartApp phone = new StartApp().start(); phone.step("click btn_signup");}
 * and reads {@link #top()}, {@link #screen()} or {@link #view(String)}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = PlayServicesAdvertisingId.class)
public class StartApp {
    /** A screen of the app's task: its activity, the intent that started it, who asked for its result, its state. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Screen caller;
        final List<Runnable> results = new ArrayList<>();
        boolean resumed;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }

        void pause() {
            if (resumed) controller.pause();
            resumed = false;
        }

        void stop() {
            pause();
            if (!stopped) controller.windowFocusChanged(false).stop();
            stopped = true;
        }

        /** Back in front: it restarts, receives the results it waited for, and resumes. */
        void resume() {
            if (stopped) controller.restart();
            stopped = false;
            results.forEach(Runnable::run);
            results.clear();
            if (!resumed) controller.resume().windowFocusChanged(true);
            resumed = true;
        }

        /** A result for the request made with this intent, delivered when the screen comes back. */
        void result(Intent asked, int code, Intent data) {
            results.add(() -> Shadows.shadowOf(activity()).receiveResult(asked, code, data));
        }

        void destroy() {
            if (activity().isDestroyed()) return;
            stop();
            controller.destroy();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private boolean away;
    private Canvas frame;
    private int toasts;
    private final java.util.Set<String> notices = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        start();
        print("start");
        String steps = System.getProperty("steps");
        if (steps == null) return;
        try (BufferedReader in = new BufferedReader(new FileReader(steps))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    step(line);
                } catch (Throwable e) {
                    System.out.println("step failed: " + e);
                    for (StackTraceElement at : e.getStackTrace()) {
                        if (at.getClassName().startsWith("com.dordero") || at.getClassName().startsWith("app.")) {
                            System.out.println("    at " + at);
                        }
                    }
                }
                print(line);
            }
        }
    }

    /** The phone (a 360x640 dp screen) with its stand-in apps, and the app started from its launcher icon. */
    public StartApp start() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        StandInApps.install(RuntimeEnvironment.getApplication());
        SignInServices.install(RuntimeEnvironment.getApplication());
        // the native graphics' buffer access set up on the main thread (set up first on a worker thread, it finds no classes and aborts)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        launch();
        return this;
    }

    /** The activity on top of the app's task, null when the app has no screen. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /**
     * Plays one user step (README's Start section); a failing step throws. A step whose view, row or menu item is not
     * up yet waits for it (up to 20 s), as a user waits for the screen: only the host's own lookup failures, thrown
     * before anything was tapped, are tried again.
     */
    public void step(String line) throws Exception {
        for (long until = System.currentTimeMillis() + 20000; ; settle(0.25)) {
            try {
                play(line);
                return;
            } catch (IllegalArgumentException | IllegalStateException e) {
                if (!e.getStackTrace()[0].getClassName().equals(StartApp.class.getName()) || System.currentTimeMillis() > until) throw e;
            }
        }
    }

    private void play(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "type": type(editText(view(w[1])), w.length > 2 ? w[2] : ""); break;
            case "code": type(editText(view(w[1])), lastMailedCode()); break;
            case "done": editText(view(w[1])).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE); break;
            case "click": click(rest); break;
            case "row": row(w[1], w[2], false); break;
            case "long": row(w[1], w[2], true); break;
            case "menu": menu(rest); break;
            case "up": up(); break;
            case "drawer": drawer(); break;
            case "refresh": refresh(); break;
            case "swipe": swipe(w[1]); break;
            case "seek": seek(w[1], Double.parseDouble(w[2])); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "home": leave(); break;
            case "launch": launch(); break;
            case "close": close(); break;
            case "share": share(rest.split("\\s+")); break;
            case "search": search(rest); break;
            case "signin-as": SignInServices.signInAs(w[1], w[2]); break;
            case "shot": shot(w[1]); return;
            case "phone": case "device":
                if (line.trim().equals("device new")) { // the app's screens end with the old phone, and its notices
                    close();
                    notices.clear();
                }
                Phone.step(line);
                break;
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
            if (top() != null && !away) SignInServices.pages(top().getWindow().getDecorView(), dialog() == null ? null : dialog().getWindow().getDecorView());
            if (follow()) continue;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the screens asked for and removes the finished ones, as the phone's task does; true when one changed. */
    private boolean follow() {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        List<IntentForResult> started = new ArrayList<>();
        for (Object r; (r = call(ShadowInstrumentation.class, instrumentation, "getNextStartedActivityForResult", new Class<?>[0])) != null; ) {
            started.add((IntentForResult) r);
        }
        Collections.reverse(started);
        for (IntentForResult r : started) open(r.intent, r.requestCode);
        List<Screen> finished = new ArrayList<>();
        for (Screen s : stack) {
            if (s.activity().isFinishing() || s.activity().isDestroyed()) finished.add(s);
        }
        // As the phone does: a finished screen pauses, the screen below comes back, and only then does the finished one
        // lose its window and stop (the app tells leaving the app from moving inside it by that order).
        finished.forEach(this::leaveTask);
        if (!finished.isEmpty() && !stack.isEmpty() && !away) stack.peek().resume();
        finished.forEach(Screen::destroy);
        if (!stack.isEmpty() && !away) draw();
        return !started.isEmpty() || !finished.isEmpty();
    }

    /** The phone's frame: the windows on the screen that changed are drawn (a drawer or list settles as it draws). */
    private void draw() {
        View screen = top().getWindow().getDecorView();
        if (frame == null) frame = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        if (screen.isDirty()) screen.draw(frame);
        if (dialog() != null && dialog().getWindow().getDecorView().isDirty()) dialog().getWindow().getDecorView().draw(frame);
    }

    /** An activity started: one of the app's own, or a stand-in app's, or another app's (printed). */
    private void open(Intent intent, int requestCode) {
        Context app = RuntimeEnvironment.getApplication();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            allowPermissions();
            return;
        }
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        ComponentName component = target.getComponent();
        if (component == null) {
            List<ComponentName> takers = new ArrayList<>();
            if (StandInApps.find(app, target) != null) takers.add(StandInApps.find(app, target));
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY)) {
                ComponentName c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                if (!takers.contains(c)) takers.add(c);
            }
            if (takers.size() > 1) System.out.println("apps that take it: " + takers + "; the user picks the first");
            component = takers.isEmpty() ? null : takers.get(0);
        }
        Screen caller = stack.peek();
        if (component != null && StandInApps.find(app, new Intent(target).setComponent(component)) != null) {
            if (caller != null) caller.stop();
            ActivityResult result = StandInApps.answer(component, target);
            if (caller != null && requestCode >= 0) {
                caller.result(intent, result == null ? Activity.RESULT_CANCELED : result.getResultCode(), result == null ? null : result.getResultData());
            }
            if (caller != null) caller.resume();
            return;
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> c;
        try {
            c = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("activity not in the build: " + component.getClassName());
            return;
        }
        int flags = intent.getFlags();
        try { // a singleTask screen is one: the one running comes to the top with the new intent
            if (app.getPackageManager().getActivityInfo(component, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            System.out.println("activity not in the manifest: " + component.getClassName());
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) end(stack.peek());
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(s -> s.activity().getClass() == c)) {
            while (stack.peek().activity().getClass() != c) end(stack.peek());
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.peek().controller.newIntent(intent);
                stack.peek().resume();
                return;
            }
            end(stack.peek());
        }
        Screen below = stack.peek();
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, new Intent(intent).setComponent(component));
        if (requestCode >= 0 && caller != null) Shadows.shadowOf(controller.get()).setCallingActivity(caller.activity().getComponentName());
        Screen screen = new Screen(controller, intent, requestCode, caller);
        stack.push(screen);
        screen.stopped = true;
        controller.create();
        if (screen.activity().isFinishing()) return;
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        screen.stopped = false;
        screen.resumed = true;
        if (below != null) below.stop();
    }

    /** A permission request is answered as a user tapping "Allow". */
    private void allowPermissions() {
        if (top() == null) return;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(top()).getLastRequestedPermission();
        if (asked == null) return;
        Shadows.shadowOf(top().getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        System.out.println("permission asked and allowed: " + String.join(", ", asked.requestedPermissions));
        // delivered as the phone delivers it, which ends the request: the screen may ask again
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, top(), "mHasCurrentPermissionsRequest", false);
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** A screen leaves the task: it is destroyed, and its result goes to the screen that asked for it. */
    private void end(Screen s) {
        leaveTask(s);
        s.destroy();
    }

    private void leaveTask(Screen s) {
        stack.remove(s);
        s.pause();
        if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) {
            s.caller.result(s.intent, Shadows.shadowOf(s.activity()).getResultCode(), Shadows.shadowOf(s.activity()).getResultIntent());
        }
    }

    /** Home: the user leaves the app; its top screen is paused and stopped. */
    private void leave() {
        away = true;
        if (stack.isEmpty()) return;
        stack.peek().controller.userLeaving();
        stack.peek().stop();
    }

    /** The app's launcher icon: its task comes back to the front, or the app starts from its launcher activity. */
    private void launch() throws InterruptedException {
        away = false;
        if (!stack.isEmpty()) {
            stack.peek().resume();
            return;
        }
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class), -1);
        settle(2);
    }

    /** The app is swiped away from the recent apps: all its screens are destroyed. */
    private void close() {
        leave();
        while (!stack.isEmpty()) end(stack.peek());
    }

    /**
     * The phone's search box (the search key, or the box the app's startSearch opens), the query typed and submitted:
     * the system hands it as ACTION_SEARCH to the screen's searchable activity (its default_searchable, else the app's).
     */
    private void search(String query) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        android.os.Bundle meta = pm.getActivityInfo(top().getComponentName(), PackageManager.GET_META_DATA).metaData;
        String name = meta == null ? null : meta.getString("android.app.default_searchable");
        if (name == null) name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClassName(app, name).putExtra(android.app.SearchManager.QUERY, query);
        if (top().getClass().getName().equals(name)) {
            stack.peek().controller.newIntent(intent);
        } else {
            open(intent, -1);
        }
    }

    /** Another app shares the chosen files (paths in the phone's shared storage) into the app. */
    private void share(String[] paths) {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (String p : paths) {
            File f = p.startsWith("/") ? new File(p) : new File(android.os.Environment.getExternalStorageDirectory(), p);
            String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.getName()));
            t = t == null ? "*/*" : t;
            type = type == null || type.equals(t) ? t : type.split("/")[0].equals(t.split("/")[0]) ? t.split("/")[0] + "/*" : "*/*";
            uris.add(mediaUri(app, f, t));
        }
        Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType(type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        System.out.println("shared into the app: " + uris);
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (ri.activityInfo.packageName.equals(app.getPackageName())) {
                away = false;
                open(share.setClassName(app, ri.activityInfo.name), -1);
                return;
            }
        }
        System.out.println("no screen of the app takes this share");
    }

    /** The file's MediaStore item, as a gallery shares it, or the file itself when MediaStore holds no row. */
    private static Uri mediaUri(Context app, File f, String type) {
        Uri table = type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        try (Cursor c = app.getContentResolver().query(table, new String[] {"_id"}, "_data=?", new String[] {f.getPath()}, null)) {
            if (c != null && c.moveToFirst()) return Uri.withAppendedPath(table, c.getString(0));
        } catch (RuntimeException e) {
            // no MediaStore on this phone
        }
        return Uri.fromFile(f);
    }

    /** A key pressed and let go, delivered to the window on top (the dialog's, else the screen's). */
    private void key(int code) {
        View window = window();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The dialog on top of the current screen: shown and not dismissed, null for none. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Activity owner = activity(d.getContext());
            if (d.isShowing() && (owner == null || owner == top())) return d;
        }
        return null;
    }

    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private View window() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The last code the stand-in server mailed (its outbox), as the user reads it from the mail. */
    private static String lastMailedCode() throws java.io.IOException {
        String code = "";
        for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubserver/data/outbox.log"))) {
            code = l.replaceAll(".*\\s(\\S+)$", "$1");
        }
        return code;
    }

    /** The view with this id (the app's or the platform's, as button1) or this text, in the dialog on top or the screen. */
    public View view(String key) {
        View v = find(window(), key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private View find(View root, String key) {
        View v = null;
        for (String pkg : new String[] {root.getContext().getPackageName(), "android"}) {
            int id = root.getResources().getIdentifier(key, "id", pkg);
            // the first shown view with this id, the one a user sees (a list's rows may hold hidden views under a screen's id)
            if (v == null && id != 0) v = views(root, View.class, new ArrayList<>()).stream().filter(x -> x.getId() == id).findFirst().orElse(null);
            if (v == null && id != 0) v = root.findViewById(id);
        }
        return v != null ? v : byText(root, key);
    }

    /** A view tapped; a row's text taps that row of its list. */
    private void click(String key) {
        View v = find(window(), key);
        if (v == null || ancestor(v, AdapterView.class) != null) {
            row("-", key, false);
            return;
        }
        tap(v);
    }

    /**
     * A finger on a view: one that takes no taps passes it to the nearest view around it that does, as on a phone; a
     * disabled taker takes the tap and does nothing.
     */
    private static void tap(View v) {
        View taker = v;
        while (!taker.isClickable() && taker.getParent() instanceof View) taker = (View) taker.getParent();
        taker = taker.isClickable() ? taker : v;
        if (taker.isEnabled()) taker.performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T> T ancestor(View v, Class<T> type) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (type.isInstance(p)) return (T) p;
        }
        return null;
    }

    /** A row of a list (ListView or RecyclerView; "-" for the first list showing that row) tapped or long-pressed. */
    private void row(String listId, String which, boolean longPress) {
        View root = window();
        String part = which.matches("\\d+ \\S+") ? which.split(" ")[1] : null; // a view of the row, as its checkbox
        if (part != null) which = which.split(" ")[0];
        View list = null;
        int position = -1;
        for (View l : lists(root, new ArrayList<>())) {
            if (!listId.equals("-") && l.getId() != root.getResources().getIdentifier(listId, "id", root.getContext().getPackageName())
                    && l.getId() != root.getResources().getIdentifier(listId, "id", "android")) continue;
            position = which.matches("\\d+") ? Integer.parseInt(which) : position(l, which);
            if (position >= 0) {
                list = l;
                break;
            }
        }
        if (list == null) throw new IllegalArgumentException("no view or row " + which + (listId.equals("-") ? "" : " in " + listId));
        View child = scrollTo(list, position);
        if (part != null) {
            tap(find(child, part));
            return;
        }
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            if (!longPress) {
                a.performItemClick(child, position, a.getItemIdAtPosition(position));
            } else {
                call(AbsListView.class, a, "performLongPress", new Class<?>[] {View.class, int.class, long.class},
                        child, position, a.getItemIdAtPosition(position));
            }
        } else {
            View target = longPress || clickable(child) == null ? child : clickable(child);
            if (longPress) target.performLongClick();
            else target.performClick();
        }
    }

    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The lists showing in a window, outer ones first. */
    private static List<View> lists(View v, List<View> found) {
        if (v.getVisibility() != View.VISIBLE || closedDrawer(v)) return found;
        if (v instanceof AdapterView || v instanceof RecyclerView) found.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    private static boolean closedDrawer(View v) {
        return v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != 0
                && !((DrawerLayout) v.getParent()).isDrawerOpen(v);
    }

    private static int position(View list, String text) {
        for (int i = 0; i < count(list); i++) {
            if (rowText(list, i).toLowerCase().contains(text.toLowerCase())) return i;
        }
        return -1;
    }

    private static int count(View list) {
        if (list instanceof AdapterView) return ((AdapterView<?>) list).getCount();
        RecyclerView.Adapter<?> a = ((RecyclerView) list).getAdapter();
        return a == null ? 0 : a.getItemCount();
    }

    /** The texts of one row, as the list's adapter makes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String rowText(View list, int position) {
        View row;
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            row = a.getAdapter().getView(position, null, a);
        } else {
            RecyclerView r = (RecyclerView) list;
            RecyclerView.Adapter a = r.getAdapter();
            RecyclerView.ViewHolder h = a.createViewHolder(r, a.getItemViewType(position));
            a.bindViewHolder(h, position);
            row = h.itemView;
        }
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The list scrolled until the row is on the screen; the row's view. */
    private View scrollTo(View list, int position) {
        if (list instanceof ListView) ((ListView) list).setSelection(position);
        else if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(position);
        layout(list);
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            View child = a.getChildAt(position - a.getFirstVisiblePosition());
            return child != null ? child : a.getAdapter().getView(position, null, a);
        }
        RecyclerView.ViewHolder h = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        if (h == null) throw new IllegalStateException("row " + position + " is not on the screen");
        return h.itemView;
    }

    /** A frame's layout pass over the window that holds the view. */
    private static void layout(View v) {
        View root = v.getRootView();
        int w = root.getWidth() > 0 ? root.getWidth() : v.getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : v.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getLeft() + w, root.getTop() + h);
    }

    private static Object call(Class<?> type, Object on, String method, Class<?>[] params, Object... args) {
        try {
            Method m = type.getDeclaredMethod(method, params);
            m.setAccessible(true);
            return m.invoke(on, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Class<?> type, Object on, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(on);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The action mode the screen shows (contextual action bar), null for none. */
    private androidx.appcompat.view.ActionMode actionMode() {
        if (!(top() instanceof AppCompatActivity)) return null;
        Object delegate = ((AppCompatActivity) top()).getDelegate();
        Object mode = field(delegate.getClass(), delegate, "mActionMode");
        return mode instanceof androidx.appcompat.view.ActionMode ? (androidx.appcompat.view.ActionMode) mode : null;
    }

    /** The menus the user can tap now: the action mode's, else the screen's action bar and overflow. */
    private List<Menu> menus() {
        List<Menu> menus = new ArrayList<>();
        if (actionMode() != null) {
            menus.add(actionMode().getMenu());
            return menus;
        }
        for (View t : views(top().getWindow().getDecorView(), Toolbar.class, new ArrayList<>())) menus.add(((Toolbar) t).getMenu());
        return menus;
    }

    private static List<View> views(View v, Class<?> type, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /** A menu item tapped (by id or title): in the action mode, the action bar or its overflow; not one the screen hides or disables. */
    private void menu(String key) {
        int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
        for (Menu m : menus()) {
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                if (item.isVisible() && item.isEnabled() && (item.getItemId() == id && id != 0 || key.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
                    m.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no menu item " + key);
    }

    /** The action bar's up (home) button. */
    private void up() {
        for (View t : views(top().getWindow().getDecorView(), Toolbar.class, new ArrayList<>())) {
            View button = (View) field(Toolbar.class, t, "mNavButtonView");
            if (button != null && button.getParent() == t && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                return;
            }
        }
        throw new IllegalStateException("no up button on this screen");
    }

    /** The navigation drawer swiped open from the screen's edge. */
    private void drawer() {
        List<View> layouts = views(top().getWindow().getDecorView(), DrawerLayout.class, new ArrayList<>());
        if (layouts.isEmpty()) throw new IllegalStateException("no drawer on this screen");
        ((DrawerLayout) layouts.get(0)).openDrawer(GravityCompat.START, false);
    }

    /** Pull to refresh on the screen's refreshing list. */
    private void refresh() {
        List<View> layouts = views(top().getWindow().getDecorView(), SwipeRefreshLayout.class, new ArrayList<>());
        if (layouts.isEmpty()) throw new IllegalStateException("nothing to pull to refresh on this screen");
        SwipeRefreshLayout s = (SwipeRefreshLayout) layouts.get(0);
        s.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener l = (SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, s, "mListener");
        if (l != null) l.onRefresh();
    }

    /** A pager swiped to the next page (left) or the one before (right): let go, it scrolls there as the frames draw. */
    private void swipe(String direction) {
        List<View> pagers = views(window(), ViewPager.class, new ArrayList<>());
        if (pagers.isEmpty()) throw new IllegalStateException("no pager on this screen");
        ViewPager p = (ViewPager) pagers.get(0);
        p.setCurrentItem(p.getCurrentItem() + (direction.equals("right") ? -1 : 1), true);
    }

    /** A seek bar (by id; "-": the first one shown) touched, dragged to that percent of its width and let go. */
    private void seek(String key, double percent) {
        View bar = key.equals("-") ? views(window(), View.class, new ArrayList<>()).stream()
                .filter(v -> v instanceof android.widget.AbsSeekBar || v.getClass().getSimpleName().endsWith("SeekBar")).findFirst()
                .orElseThrow(() -> new IllegalStateException("no seek bar on this screen")) : view(key);
        float x = (float) (bar.getWidth() * percent / 100), y = bar.getHeight() / 2f;
        long at = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(at, at, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The user taps the field and types the text. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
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
        if (v.getVisibility() != View.VISIBLE || closedDrawer(v)) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f.isClickable() || !(v.isClickable()) || v instanceof AdapterView ? f : v;
            }
        }
        return null;
    }

    private void print(String step) {
        System.out.println("== after: " + step);
        System.out.print(screen());
    }

    /** What the phone shows now: the screen, its lists' rows, menus, new toast, new notifications and the dialog on top. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        if (top() == null || away) {
            s.append(top() == null ? "the app has no screen (the phone's home screen)\n" : "the app is in the background (the phone's home screen)\n");
            return s.toString();
        }
        s.append("activity: ").append(top().getClass().getName()).append('\n');
        texts(top().getWindow().getDecorView(), "  ", s);
        List<String> items = new ArrayList<>();
        for (Menu m : menus()) {
            for (int i = 0; i < m.size(); i++) {
                if (m.getItem(i).isVisible()) items.add(safeName(top(), m.getItem(i).getItemId()) + " (" + m.getItem(i).getTitle() + ")");
            }
        }
        if (!items.isEmpty()) s.append(actionMode() != null ? "action mode: " : "menu: ").append(String.join(", ", items)).append('\n');
        if (toasts < ShadowToast.shownToastCount()) s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        for (android.app.Notification n : Shadows.shadowOf(top().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            String notice = Shadows.shadowOf(n).getContentTitle() + ": " + Shadows.shadowOf(n).getContentText();
            if (notices.add(notice)) s.append("notification: ").append(notice).append('\n');
        }
        Dialog d = dialog();
        if (d != null) {
            s.append("dialog:\n");
            texts(d.getWindow().getDecorView(), "  ", s);
        }
        return s.toString();
    }

    private void texts(View v, String indent, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE || v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX()) return;
        if (closedDrawer(v)) {
            s.append(indent).append("drawer ").append(safeName(v.getContext(), v.getId())).append(" (closed)\n");
            return;
        }
        if (v instanceof AdapterView || v instanceof RecyclerView) {
            int n = count(v);
            s.append(indent).append("list ").append(safeName(v.getContext(), v.getId())).append(": ").append(n).append(" rows\n");
            for (int i = 0; i < Math.min(n, 40); i++) {
                String row;
                try {
                    row = rowText(v, i);
                } catch (RuntimeException e) {
                    row = "? " + e;
                }
                s.append(indent).append("  [").append(i).append("] ").append(row).append('\n');
            }
            return;
        }
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText)) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? String.valueOf(t.getText()) : "[" + (t.getHint() == null ? "" : t.getHint()) + "]";
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "(on) " : "(off) ") + text;
            s.append(indent).append(safeName(v.getContext(), fieldId(v))).append(": ").append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent, s);
        }
    }

    /** A field's id, or for a field inside a compound view (a field with a clear button) the compound view's. */
    private static int fieldId(View v) {
        if (!(v instanceof EditText) || v.getId() > 0) return v.getId();
        int id = -1;
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            int pid = ((View) p).getId();
            if (pid > 0 && !p.getClass().getName().startsWith("android.")) return pid;
            if (pid > 0 && id <= 0) id = pid;
        }
        return id;
    }

    private static String safeName(Context c, int id) {
        if (id <= 0) return "-";
        try {
            return c.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) d.getWindow().getDecorView().draw(c);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
