package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowService;

/**
 * Host part: what the phone's system does for the app's background work, for the start command and the tests
 * alike (Robolectric keeps all of it pending). Jobs that the app schedules or enqueues (JobIntentService work,
 * trigger jobs, WorkManager's jobs) run when their time and conditions come: the system creates the job's
 * service, takes its binder and starts the job, handing it its work. {@code startService} creates the service
 * and gives it each start; {@code bindService} hands back the service's own binder from onBind; a service that
 * stopped itself, and is no longer bound, is destroyed; ActivityManager lists the services that run. An explicit
 * broadcast reaches the app's manifest receiver. Alarms go off when their time comes. The clock: at start the
 * looper's clock is set to the wall clock; each {@link #tick} brings it up to real time (running the messages and
 * jobs that come due on the way), and {@link #skip} puts it ahead of real time. The shadows below are named in
 * robolectric.properties.
 */
public final class Background {
    private static final Map<ComponentName, Running> services = new HashMap<>();
    private static final Map<Integer, Job> jobs = new java.util.concurrent.ConcurrentHashMap<>(); // the app schedules from its own threads
    private static final Set<String> alarmsFired = new java.util.HashSet<>();
    private static long ahead;
    private static int broadcasts;

    private Background() {
    }

    /** The phone as it starts: its clock on the wall clock, nothing running yet. */
    static void start() {
        services.clear();
        jobs.clear();
        ahead = 0;
        broadcasts = 0;
        alarmsFired.clear();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * One tick of the start command's settling and of a test's wait: the clock catches up with real time (and
     * with the time skipped), running what comes due on the way; broadcasts to the app's own receivers are
     * delivered, services that stopped themselves end, and jobs whose time and conditions have come start.
     */
    public static void tick() {
        long behind = System.currentTimeMillis() + ahead - SystemClock.uptimeMillis();
        // a skip (more than a second) moves the clock at once: what came due meanwhile then runs once, in time order
        if (behind > 1000) SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + behind);
        if (behind > 0 && behind <= 1000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        else shadowOf(Looper.getMainLooper()).idle();
        fireAlarms();
        deliverBroadcasts();
        for (Running r : new ArrayList<>(services.values())) r.reap();
        runDueJobs();
    }

    /** Puts the clock the given seconds further ahead of real time; the next tick runs what comes due. */
    public static void skip(double seconds) {
        ahead += (long) (seconds * 1000);
    }

    /**
     * Alarms that have come due go off, in time order: an RTC alarm by the app's wall clock (the JVM's, which a skip
     * does not move) put forward by the time skipped, an elapsed-time one by the looper's clock. An alarm set again
     * for a time it has already gone off at (the app reckons from its own clock) does not go off again.
     */
    private static void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
        due.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        for (ShadowAlarmManager.ScheduledAlarm a : due) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime();
            Object which = a.operation != null ? a.operation : a.onAlarmListener;
            if (a.triggerAtTime <= now && alarmsFired.add(which + "@" + a.triggerAtTime)) alarms.fireAlarm(a);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    /** Robolectric delivers an explicit broadcast to a receiver of that class it holds (it registers the manifest's at start), and only then: the system delivers it to the named one once. */
    private static void deliverBroadcasts() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        if (broadcasts > sent.size()) broadcasts = 0;
        while (broadcasts < sent.size()) {
            Intent intent = sent.get(broadcasts++);
            ComponentName c = intent.getComponent();
            if (c == null || shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver.getClass().getName().equals(c.getClassName()))) continue;
            try {
                app().getPackageManager().getReceiverInfo(c, 0);
                ((BroadcastReceiver) Class.forName(c.getClassName()).getDeclaredConstructor().newInstance()).onReceive(app(), intent);
            } catch (PackageManager.NameNotFoundException e) {
                // not a receiver of the app's manifest
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ComponentName service(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo r = app().getPackageManager().resolveService(intent, 0);
        return r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
    }

    /** A service the system runs: created once, until nothing starts or binds it any more. */
    private static final class Running {
        final ComponentName component;
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final List<ServiceConnection> connections = new ArrayList<>();
        boolean started;
        int lastStart;
        int jobs;

        private Running(ComponentName component, ServiceController<? extends Service> controller) {
            this.component = component;
            this.controller = controller;
        }

        static Running of(ComponentName c) {
            Running r = services.get(c);
            if (r != null) return r;
            try {
                r = new Running(c, Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(Service.class),
                        new Intent().setComponent(c)));
            } catch (ClassNotFoundException e) {
                System.out.println("service not in the build: " + c.getClassName());
                return null;
            }
            services.put(c, r);
            listRunning();
            r.controller.create();
            return r;
        }

        IBinder bind(Intent intent) {
            return binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> controller.get().onBind(intent));
        }

        /** stopSelf() or stopSelf(id) of the last start ends the started state. */
        void reap() {
            ShadowService s = shadowOf(controller.get());
            int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
            if (started && s.isStoppedBySelf() && (id == 0 || id >= lastStart)) {
                started = false;
                release();
            }
        }

        void release() {
            if (started || !connections.isEmpty() || jobs > 0 || services.get(component) != this) return;
            services.remove(component);
            listRunning();
            controller.destroy();
        }
    }

    /** ActivityManager.getRunningServices lists the app's services that run, as the app checks before starting one. */
    private static void listRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName c : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = c;
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The system's side of Context's service calls. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName c = service(intent);
            if (c != null) {
                post(() -> {
                    Running r = services.get(c);
                    if (r != null) r.reap();
                    r = Running.of(c);
                    if (r == null) return;
                    r.started = true;
                    r.controller.withIntent(intent).startCommand(0, ++r.lastStart);
                }, 0);
            }
            return c;
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            ComponentName c = service(intent);
            Running r = c == null ? null : services.get(c);
            if (r == null) return false;
            post(() -> {
                r.started = false;
                r.release();
            }, 0);
            return true;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName c = service(intent);
            if (c == null) return false;
            post(() -> {
                Running r = Running.of(c);
                if (r == null) return;
                r.connections.add(connection);
                connection.onServiceConnected(c, r.bind(intent));
            }, 0);
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            post(() -> {
                for (Running r : new ArrayList<>(services.values())) {
                    if (r.connections.remove(connection)) r.release();
                }
            }, 0);
        }
    }

    /** JobService.jobFinished reaches the system, as the platform's job engine sends it (Robolectric's only records it). */
    @Implements(JobService.class)
    public static class JobEnd extends ShadowJobService {
        @Implementation
        @Override
        protected void jobFinished(JobParameters params, boolean reschedule) {
            super.jobFinished(params, reschedule);
            try {
                params.getCallback().jobFinished(params.getJobId(), reschedule);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A job the app scheduled, until it has run (or, when periodic, until it is cancelled). */
    private static final class Job {
        final JobInfo info;
        final ArrayDeque<JobWorkItem> work = new ArrayDeque<>();
        final Set<Uri> changed = new LinkedHashSet<>();
        ContentObserver observer;
        long since = SystemClock.elapsedRealtime();
        Running service;
        boolean running;
        int runs;

        Job(JobInfo info) {
            this.info = info;
            if (info.getTriggerContentUris() == null) return;
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean self, Uri uri) {
                    changed.add(uri != null ? uri : info.getTriggerContentUris()[0].getUri());
                    runDueJobs();
                }
            };
            for (JobInfo.TriggerContentUri t : info.getTriggerContentUris()) {
                app().getContentResolver().registerContentObserver(t.getUri(),
                        (t.getFlags() & JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS) != 0, observer);
            }
        }

        void drop() {
            if (observer != null) app().getContentResolver().unregisterContentObserver(observer);
        }

        boolean due() {
            long now = SystemClock.elapsedRealtime();
            if (info.isPeriodic()) return now >= since + info.getIntervalMillis();
            if (now < since + info.getMinLatencyMillis()) return false;
            if (info.getTriggerContentUris() != null) return !changed.isEmpty();
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities net = cm.getNetworkCapabilities(cm.getActiveNetwork());
            boolean met = (info.getRequiredNetwork() == null || net != null && net.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    && (!info.isRequireCharging() || charging());
            return met || info.getMaxExecutionDelayMillis() > 0 && now >= since + info.getMaxExecutionDelayMillis();
        }

        /** As the system does: binds the job's service and starts the job through the service's binder. */
        void start() throws Exception {
            running = true; // before the service's creation, which may run other due messages
            Running s = Running.of(info.getService());
            running = s != null;
            if (s == null) return;
            service = s;
            System.out.println("job runs: " + info.getService().getClassName() + " (id " + info.getId() + ")");
            s.jobs++;
            int run = ++runs;
            Binder callback = new Binder();
            callback.attachInterface((IInterface) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                    new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "dequeueWork":
                                synchronized (work) {
                                    if (work.isEmpty()) post(() -> finish(run, false), 0);
                                    return work.poll();
                                }
                            case "completeWork": return true;
                            case "jobFinished": post(() -> finish(run, (Boolean) args[1]), 0); return null;
                            case "acknowledgeStartMessage": if (!(Boolean) args[1]) post(() -> finish(run, false), 0); return null;
                            case "asBinder": return callback;
                            default: return null;
                        }
                    }), IJobCallback.class.getName());
            List<String> authorities = new ArrayList<>();
            for (Uri u : changed) authorities.add(u.getAuthority());
            Uri[] uris = changed.isEmpty() ? null : changed.toArray(new Uri[0]);
            changed.clear();
            JobParameters params = new JobParameters(callback, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                    info.getClipData(), info.getClipGrantFlags(), false, false, false, uris,
                    uris == null ? null : authorities.toArray(new String[0]), null);
            IJobService.Stub.asInterface(s.bind(new Intent().setComponent(info.getService()))).startJob(params);
        }

        /** The run ended: a one-off job is done unless it asked to run again, a periodic one waits its interval. */
        void finish(int run, boolean again) {
            if (!running || run != runs) return;
            running = false;
            service.jobs--;
            service.release();
            if (jobs.get(info.getId()) != this) return;
            since = SystemClock.elapsedRealtime() + (again ? info.getInitialBackoffMillis() : 0);
            synchronized (work) {
                if (!work.isEmpty()) again = true;
            }
            if (again || info.isPeriodic()) post(Background::runDueJobs, again ? info.getInitialBackoffMillis() : info.getIntervalMillis());
            else app().getSystemService(JobScheduler.class).cancel(info.getId());
        }
    }

    /** The charger plugged in, as the battery's sticky broadcast tells. */
    private static boolean charging() {
        Intent battery = app().registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static void runDueJobs() {
        for (Job j : new ArrayList<>(jobs.values())) {
            if (j.running || !j.due()) continue;
            try {
                j.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void scheduled(JobInfo info, JobWorkItem item) {
        Job j = jobs.get(info.getId());
        if (j == null || item == null) {
            if (j != null) j.drop();
            j = new Job(info);
            jobs.put(info.getId(), j);
        }
        if (item != null) {
            synchronized (j.work) {
                j.work.add(item);
            }
        }
        post(Background::runDueJobs, info.isPeriodic() ? info.getIntervalMillis() : info.getMinLatencyMillis());
    }

    /** The phone's one JobScheduler (whichever context asks): keeps each job and its enqueued work, and runs the job when due. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int schedule(JobInfo job) {
            scheduled(job, null);
            return JobScheduler.RESULT_SUCCESS;
        }

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            scheduled(job, work);
            return JobScheduler.RESULT_SUCCESS;
        }

        @Implementation
        @Override
        public void cancel(int id) {
            Job j = jobs.remove(id);
            if (j != null) j.drop();
        }

        @Implementation
        @Override
        public void cancelAll() {
            for (Job j : jobs.values()) j.drop();
            jobs.clear();
        }

        @Implementation
        @Override
        public List<JobInfo> getAllPendingJobs() {
            List<JobInfo> all = new ArrayList<>();
            for (Job j : jobs.values()) all.add(j.info);
            return all;
        }

        @Implementation
        @Override
        public JobInfo getPendingJob(int id) {
            Job j = jobs.get(id);
            return j == null ? null : j.info;
        }
    }
}
