/*
 * Stand-in for the device and for the Unity engine's script side, under Robolectric (the Android
 * host). It does the device's part that Robolectric leaves out: the app's process id is the JVM's,
 * every android.util.Log line is kept in logcat's brief format in $DEVICE_DIR/logcat.txt (where the
 * logcat stand-in in stubs/bin reads it), UpdateService is handed over on bind, an AMR-NB encoder is
 * on the codec list, the front task is the app's while its activity is resumed, the memory is this
 * machine's (low below a threshold of 216 MiB), the active network is a mobile one with its type
 * name, a permission request is answered as the activity's result for it, alarms go off when they
 * fall due during a wait, and an exception that escapes main-thread work goes to the default
 * uncaught-exception handler. It then does the scripts' and the player's part: one line a call or
 * action (see README), each answered by printed lines: what a call returns, and every dialog, toast,
 * notification, started activity and sent broadcast that came of it.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallalia.project.lygamesdk.LyGameSDKMainActivity;
import com.mitenia.updater.service.UpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DeviceHost {
    public static final File DEVICE_DIR = new File(System.getenv().getOrDefault("DEVICE_DIR", "device"));
    private static final String[] SINGLETONS = {"instance", "Instance", "GetInstance"};
    private static final Pattern LOG_LINE = Pattern.compile("^([VDIWEFA])/([^:]*): (.*)$");
    /** Android's prefix for the result of a permission request (Activity.REQUEST_PERMISSIONS_WHO_PREFIX). */
    private static final String PERMISSIONS_WHO = "@android:requestPermissions:";
    private static final long LOW_MEMORY_THRESHOLD = 216L << 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<LyGameSDKMainActivity> controller;
    /** Activities started for a result that have not answered yet; back answers the last one. */
    public final Deque<ShadowActivity.IntentForResult> pendingResults = new ArrayDeque<>();
    public final List<Intent> startedActivities = new ArrayList<>();
    private final Set<Object> reported = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int toastsSeen;
    private int broadcastsSeen;
    private boolean stopped;
    private final int pid = (int) ProcessHandle.current().pid();

    public DeviceHost() throws IOException {
        ShadowProcess.setPid(pid);
        PrintStream logcat = new PrintStream(new LogcatOutput(), true, StandardCharsets.UTF_8);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logcat.println("VVVDIWEF".charAt(Math.min(item.type, 7)) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = logcat;
        // A phone has mounted shared storage and an Android id.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d3c9b7f2e41");
        addAmrEncoder();
        setMemoryInfo();
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
        bindUpdateService();
        app.registerActivityLifecycleCallbacks(new FrontTask());
    }

    /** Keeps each log line, in logcat's brief format with this run's pid, and echoes it to stderr. */
    private class LogcatOutput extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private String level = "I";
        private String tag = "System";

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                line.write(b);
                return;
            }
            String message = line.toString(StandardCharsets.UTF_8);
            line.reset();
            Matcher m = LOG_LINE.matcher(message);
            if (m.matches()) {
                level = m.group(1);
                tag = m.group(2);
                message = m.group(3);
            }
            String brief = String.format("%s/%s(%5d): %s%n", level, tag, pid, message);
            System.err.print(brief);
            DEVICE_DIR.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(DEVICE_DIR, "logcat.txt"), true)) {
                out.write(brief.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("logcat file: " + e);
            }
        }
    }

    private static void addAmrEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.amrnb.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build())
                .build());
    }

    /** This machine's available and total memory from /proc/meminfo. */
    private void setMemoryInfo() throws IOException {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) {
                info.totalMem = Long.parseLong(fields[1]) * 1024;
            } else if (fields[0].equals("MemAvailable:")) {
                info.availMem = Long.parseLong(fields[1]) * 1024;
            }
        }
        info.threshold = LOW_MEMORY_THRESHOLD;
        info.lowMemory = info.availMem < info.threshold;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private void bindUpdateService() {
        Intent intent = new Intent(app, UpdateService.class);
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, UpdateService.class), service.onBind(intent));
    }

    /** The device's task list: the app's activity is in front from resume to pause. */
    private class FrontTask implements Application.ActivityLifecycleCallbacks {
        private void setFront(Activity activity) {
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
            if (activity != null) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = activity.getComponentName();
                tasks.add(task);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        }

        @Override public void onActivityResumed(Activity activity) { setFront(activity); }
        @Override public void onActivityPaused(Activity activity) { setFront(null); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    // ---------------------------------------------------------------- the app's lifetime

    /** Launches the manifest's launcher activity as the phone does: create, start, resume, visible. */
    public LyGameSDKMainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(LyGameSDKMainActivity.class, intent);
        controller.setup();
        runDue();
        return controller.get();
    }

    /** The player leaves the game: the activity pauses and stops. */
    public void home() {
        controller.pause().stop();
        stopped = true;
        runDue();
    }

    /** The end of the run: the activity pauses, stops and is destroyed. */
    public void close() {
        if (!stopped) {
            controller.pause().stop();
        }
        controller.destroy();
        runDue();
    }

    // ---------------------------------------------------------------- the main thread

    /** Runs the main thread's due work; an escaping exception goes to the default handler. */
    public void runDue() {
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                break;
            } catch (RuntimeException e) {
                uncaught(e);
            }
        }
        report();
    }

    /**
     * Lets ms pass: delayed work falls due, background threads get that time to run, and each alarm
     * that falls due goes off.
     */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(Math.min(50, ms - t));
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
                fireDueAlarms();
            } catch (RuntimeException e) {
                uncaught(e);
            }
        }
        runDue();
    }

    /**
     * Sends the PendingIntent of each alarm whose time has come (the app sets RTC ones only); a
     * repeating one is set again for its next time, a one-shot one is gone.
     */
    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static void uncaught(RuntimeException e) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler == null) {
            throw e;
        }
        handler.uncaughtException(Thread.currentThread(), e);
    }

    // ---------------------------------------------------------------- what the app shows

    /** Prints what came of the last step: dialogs, toasts, notifications, activities, broadcasts. */
    public void report() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (reported.add(dialog)) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (reported.add(n)) {
                System.out.println("notification: id=" + sbn.getId() + " " + n.tickerText);
            }
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            startedActivities.add(started.intent);
            System.out.println("activity started: " + started.intent
                    + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            if (started.requestCode >= 0) {
                pendingResults.push(started);
            }
        }
        if (controller != null && controller.get().isFinishing() && reported.add(controller)) {
            System.out.println("activity finishing: " + controller.get().getLocalClassName());
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            System.out.println("broadcast sent: " + broadcasts.get(broadcastsSeen));
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The root view of the window in front: the last visible one that was added. */
    public View frontWindow() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).getVisibility() == View.VISIBLE) {
                return roots.get(i);
            }
        }
        return controller.get().getWindow().getDecorView();
    }

    /** The view in the front window whose id name or text is key. */
    public View find(String key) {
        return first(frontWindow(), view -> key.equals(idName(view))
                || view instanceof TextView && key.contentEquals(((TextView) view).getText()), "view '" + key + "'");
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null; // a generated id has no name
        }
    }

    private EditText editText() {
        View focus = frontWindow().findFocus();
        if (focus instanceof EditText) {
            return (EditText) focus;
        }
        return (EditText) first(frontWindow(), view -> view instanceof EditText, "text field");
    }

    /** The first visible view under root, root included, that matches. */
    private static View first(View root, Predicate<View> match, String what) {
        Deque<View> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View view = todo.poll();
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (match.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    todo.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new IllegalArgumentException("no " + what + " in the window in front");
    }

    // ---------------------------------------------------------------- one line of input

    /** Carries out one line and returns what a call gave back (null for an action). */
    public Object execute(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String rest = line.trim().substring(words[0].length()).trim();
        Object result = null;
        switch (words[0]) {
            case "tap":
                find(rest).performClick();
                break;
            case "type":
                editText().append(rest);
                break;
            case "done":
                editText().onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "back":
                back();
                break;
            case "allow":
            case "deny":
                answerPermissions(words[0].equals("allow"));
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                return null;
            case "home":
                home();
                return null;
            case "broadcast":
                broadcast(words[1], words.length > 2 ? new JSONObject(words[2]) : new JSONObject());
                break;
            default:
                result = call(words[0], words[1], words.length > 2 ? new JSONArray(words[2]) : new JSONArray());
        }
        runDue();
        return result;
    }

    private void back() {
        if (!pendingResults.isEmpty()) {
            ShadowActivity.IntentForResult request = pendingResults.pop();
            shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        View front = frontWindow();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the last permission request as Android does: as the activity's result for it. */
    public void answerPermissions(boolean allow) {
        ShadowActivity.IntentForResult request = pendingResults.stream()
                .filter(r -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())).findFirst()
                .orElseThrow(() -> new IllegalStateException("no permission request to answer"));
        pendingResults.remove(request);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(controller.get()).internalCallDispatchActivityResult(PERMISSIONS_WHO, request.requestCode, Activity.RESULT_OK, answer);
    }

    public void broadcast(String action, JSONObject extras) throws Exception {
        Intent intent = new Intent(action);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (double) (Double) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        app.sendBroadcast(intent);
        broadcastsSeen++;
    }

    /**
     * A call from the game's scripts: a static method of the class, else a method of its
     * singleton, or of the running activity for an Activity class.
     */
    public Object call(String className, String methodName, JSONArray args) throws Exception {
        Class<?> cls = Class.forName(className, true, DeviceHost.class.getClassLoader());
        Method method = findMethod(cls, methodName, args.length());
        method.setAccessible(true);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            target = Activity.class.isAssignableFrom(cls) ? controller.get() : singleton(cls);
        }
        try {
            return method.invoke(target, convert(method, args));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Method findMethod(Class<?> cls, String name, int argCount) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                int count = m.getParameterCount();
                if (m.getName().equals(name) && (count == argCount || m.isVarArgs() && count == argCount + 1)) {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + argCount + " arguments in " + cls.getName());
    }

    private static Object singleton(Class<?> cls) throws Exception {
        for (String name : SINGLETONS) {
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        return m.invoke(null);
                    }
                } catch (NoSuchMethodException e) {
                    // try the next name or superclass
                }
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no singleton");
    }

    private Object[] convert(Method method, JSONArray args) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            Object arg = i < args.length() ? args.get(i) : JSONObject.NULL;
            if (Context.class.isAssignableFrom(type)) {
                values[i] = controller.get();
            } else if (type.isArray()) {
                JSONArray items = arg == JSONObject.NULL ? new JSONArray() : (JSONArray) arg;
                Object array = Array.newInstance(type.getComponentType(), items.length());
                for (int j = 0; j < items.length(); j++) {
                    Object item = items.get(j);
                    Array.set(array, j, type.getComponentType() == String.class ? String.valueOf(item) : item);
                }
                values[i] = array;
            } else if (arg == JSONObject.NULL) {
                values[i] = null;
            } else if (type == int.class || type == Integer.class) {
                values[i] = ((Number) arg).intValue();
            } else if (type == long.class || type == Long.class) {
                values[i] = ((Number) arg).longValue();
            } else if (type == float.class || type == Float.class) {
                values[i] = ((Number) arg).floatValue();
            } else if (type == double.class || type == Double.class) {
                values[i] = ((Number) arg).doubleValue();
            } else if (type == boolean.class || type == Boolean.class) {
                values[i] = arg;
            } else {
                values[i] = String.valueOf(arg);
            }
        }
        return values;
    }

    // ---------------------------------------------------------------- data kept between runs

    /** Puts the app's files, external files and preferences of earlier runs back in place. */
    public void restoreAppData() throws IOException {
        copyTree(new File(DEVICE_DIR, "data").toPath(), app.getDataDir().toPath());
        copyTree(new File(DEVICE_DIR, "external").toPath(), app.getExternalFilesDir(null).toPath());
    }

    public void saveAppData() throws IOException {
        copyTree(app.getDataDir().toPath(), new File(DEVICE_DIR, "data").toPath());
        copyTree(app.getExternalFilesDir(null).toPath(), new File(DEVICE_DIR, "external").toPath());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
