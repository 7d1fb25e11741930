package host;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Host part, not the app's: the other apps on the phone that the app's jobs hand over to. Each stand-in app is
 * listed by the package manager for its intent filters (so the app's own "which app" queries find it) and answers
 * what it is started with as that app's user would, with the result the app then receives (null: none, as an app
 * that sets no result). The phone has a mail app, a messaging app that holds the default-SMS role, a player and the
 * settings page of the right to set exact alarms; other stand-ins (sign-in services) are added with {@link #add}.
 */
public final class StandInApps {
    private static final class App {
        final List<IntentFilter> filters;
        final Function<Intent, ActivityResult> answer;

        App(List<IntentFilter> filters, Function<Intent, ActivityResult> answer) {
            this.filters = filters;
            this.answer = answer;
        }
    }

    private static final Map<ComponentName, App> apps = new LinkedHashMap<>();

    private StandInApps() {
    }

    /** Puts a stand-in app on the phone: its activity, listed for these filters, answers with the function. */
    public static void add(Context context, ComponentName activity, String label, Function<Intent, ActivityResult> answer,
                           IntentFilter... filters) {
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = activity.getPackageName();
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        packages.addActivityIfNotPresent(activity);
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(activity, filter);
        }
        apps.put(activity, new App(List.of(filters), answer));
    }

    /** The stand-in app an intent starts: the one it names, else the first whose filters take it; null for none. */
    static ComponentName find(Context context, Intent intent) {
        if (intent.getComponent() != null) return apps.containsKey(intent.getComponent()) ? intent.getComponent() : null;
        for (Map.Entry<ComponentName, App> app : apps.entrySet()) {
            for (IntentFilter f : app.getValue().filters) {
                if (f.match(context.getContentResolver(), intent, true, "host") >= 0) return app.getKey();
            }
        }
        return null;
    }

    /** The stand-in app takes the intent; its result for the screen that asked, or null for none. */
    static ActivityResult answer(ComponentName app, Intent intent) {
        return apps.get(app).answer.apply(intent);
    }

    /** The phone's own mail app, messaging app (the default SMS app, its role open to requests) and player. */
    static void install(Context context) {
        apps.clear();
        IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "*/*");
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        send.addAction(Intent.ACTION_SENDTO);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        add(context, new ComponentName("org.example.mail", "org.example.mail.Compose"), "Mail", StandInApps::mail, mailto, send);
        Shadows.shadowOf(context.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.messages");
        IntentFilter role = new IntentFilter(RoleManager.ACTION_REQUEST_ROLE);
        role.addAction(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        add(context, new ComponentName("org.example.messages", "org.example.messages.DefaultSmsApp"), "Messages",
                intent -> smsRole(context, intent), role);
        IntentFilter video = IntentFilter.create(Intent.ACTION_VIEW, "video/*"), audio = IntentFilter.create(Intent.ACTION_VIEW, "audio/*");
        for (String scheme : new String[] {"file", "content", "https"}) {
            video.addDataScheme(scheme);
            audio.addDataScheme(scheme);
        }
        add(context, new ComponentName("org.example.player", "org.example.player.Play"), "Player", StandInApps::player, video, audio);
        IntentFilter alarms = new IntentFilter(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        alarms.addDataScheme("package");
        add(context, new ComponentName("com.android.settings", "com.android.settings.AlarmsAndReminders"), "Settings",
                StandInApps::exactAlarms, alarms);
    }

    /** The player app plays what it was given, and prints it; it sets no result. */
    private static ActivityResult player(Intent intent) {
        System.out.println("player app got: " + intent.getAction() + " " + intent.getData() + " (" + intent.getType() + ")");
        return null;
    }

    /** The settings page "Alarms & reminders": the user allows the app to set exact alarms and goes back (no result). */
    private static ActivityResult exactAlarms(Intent intent) {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        System.out.println("alarms & reminders: the user allows the app and goes back");
        return null;
    }

    /** The mail app opens its compose screen with what it was given, and prints it; it sets no result. */
    private static ActivityResult mail(Intent intent) {
        StringBuilder s = new StringBuilder("mail app got: ").append(intent.getAction());
        if (intent.getData() != null) s.append(" ").append(intent.getData());
        String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (to != null) s.append("\n  to: ").append(String.join(", ", to));
        s.append("\n  subject: ").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        s.append("\n  text: ").append(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        List<Uri> files = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> more = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (more != null) files.addAll(more);
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            files.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (Uri file : files) s.append("\n  attachment: ").append(file).append(" (").append(size(file)).append(")");
        System.out.println(s);
        return null;
    }

    private static String size(Uri file) {
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file)) {
            return in.readAllBytes().length + " bytes";
        } catch (Exception e) {
            return "unreadable: " + e;
        }
    }

    /** The phone asks whether the app may be the default SMS app (or another app again), and the user accepts. */
    private static ActivityResult smsRole(Context context, Intent intent) {
        String app = Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())
                ? intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME) : context.getPackageName();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app);
        if (app.equals(context.getPackageName())) {
            Shadows.shadowOf(context.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        } else {
            Shadows.shadowOf(context.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        }
        System.out.println("default SMS app: the user accepts " + app);
        return new ActivityResult(Activity.RESULT_OK, null);
    }
}
