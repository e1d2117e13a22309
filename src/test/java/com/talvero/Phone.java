/*
 * Drives the whole app from a list of user steps and plays the part of the Android system around
 * it. run() launches the app, then for each step calls a helper and runs for a second. run(millis)
 * advances the main looper in step with real time and every 10 ms calls host(), which turns
 * recorded activity starts, finishes, service starts and stops into lifecycle calls on the
 * controllers held in stack and services. windows(), labelled() and find() locate what a step
 * names, topmost window first, and show() reports the result. The background flag is shared: while
 * it is set, no window is seen and the top activity's lifecycle is left alone.
 */
package com.talvero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import detector.DetectorStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import upgradeserver.UpgradeServer;

/**
 * The start command (README, "How to start the app"): runs the app under Robolectric as a phone runs it,
 * taking a user's steps from the system property {@code steps}. The name keeps it out of {@code mvn test}'s
 * own run; start it with
 * <pre>
 * mvn -B test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dsteps='tap:Accept; wait:3'
 * </pre>
 * It launches the manifest's launcher activity and does the host's part: it starts the activities the app
 * starts (results go back to the caller), runs the services it starts or binds, answers the system's prompts
 * as a user saying yes (permissions, turning Bluetooth on) and hands intents meant for other apps back
 * unanswered, printing them. The clock reads the present date and runs in real time. Once Bluetooth is on and
 * its permissions are granted, the detector stand-in ({@code stubs/host/detector}) is in range.
 * <p>
 * Steps, separated by {@code ;} (a TEXT is a shown text, hint or content description: whole, else part of one,
 * ignoring case; the topmost window first):
 * <pre>
 * tap:TEXT        taps it (the nearest clickable view that holds it)
 * longpress:TEXT  long-presses it
 * type:TEXT       types TEXT into the focused field (the first field shown if none has focus), replacing its text
 * back            presses Back
 * swipe:left      shows the pager's next page (swipe:right the one before)
 * home            presses Home: the app goes to the background
 * return          brings the app back
 * wait:SECONDS    waits
 * drive:KMH       a GPS fix at that speed, then one a second until the next drive
 * open:PATH       opens the file as a file manager hands it over (a VIEW intent)
 * </pre>
 * Each step is followed by a second of running. After the start and each step it prints the texts of the
 * top screen and of each shown dialog, the toasts and the notifications, and writes a PNG of each window
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, bottom to top. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities started for a result: the caller and the intent it started them with. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * One controller per service class name; a later start of the same class reuses it until the
     * service is stopped.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Null until inRange() sees Bluetooth on and the connect permission granted; it is created
     * only once.
     */
    private DetectorStandIn detector;
    /**
     * Set by home() and cleared by return or when a new activity starts; while it is set,
     * windows() returns nothing and host() skips pause, stop and resume.
     */
    private boolean background;
    /**
     * Meters per second from the last drive step; null means no GPS fixes are sent.
     */
    private Float speed;
    /**
     * Uptime in milliseconds at which the next fix is due; 0 sends one on the next host() pass.
     */
    private long nextFix;
    /**
     * Numbers the printed headers and the PNG file names.
     */
    private int step;
    /**
     * The toast count at the last show(), so only newer toasts are printed.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // Moves the shadow wall clock to the real present.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Constructed only for its effect; the instance is not kept.
        new UpgradeServer(new File("stubs/host/upgradeserver")); // the upgrade server stand-in; upgrade.server names it
        // Reports BLE support so the app's feature check passes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        File screens = new File("target/screens");
        screens.mkdirs();
        // Removes the PNGs of the previous run.
        for (File old : screens.listFiles()) old.delete();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo main = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application rather
        // than from an activity.
        launcher.setComponent(new ComponentName(main.packageName, main.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("\n== 0: start");
        // Only records the start; host(), called from run(1000), builds and resumes the activity.
        app.startActivity(launcher);
        run(1000);
        show();
        // With no steps, the default gives one blank piece, which is skipped.
        for (String s : System.getProperty("steps", "").split(";")) {
            if (s.isBlank()) continue;
            // Splits at the first colon only, so an argument such as a path may contain colons.
            String[] verb = s.trim().split(":", 2);
            String arg = verb.length > 1 ? verb[1].trim() : "";
            System.out.println("\n== " + ++step + ": " + s.trim());
            try {
                switch (verb[0].trim()) {
                    case "tap": click(find(arg), false); break;
                    case "longpress": click(find(arg), true); break;
                    case "type": type(arg); break;
                    case "slide": slide(arg); break;
                    case "back": back(); break;
                    // Anything other than right, including an empty argument, goes to the next
                    // page.
                    case "swipe": swipe(!arg.equals("right")); break;
                    case "home": home(); break;
                    case "return": comeBack(); break;
                    // Fractions are allowed: wait:1.5 runs for 1500 ms.
                    case "wait": run((long) (Double.parseDouble(arg) * 1000)); break;
                    // Converts km/h to m/s, so drive:36 gives 10; setting nextFix to 0 sends the
                    // first fix on the next pass.
                    case "drive": speed = Float.parseFloat(arg) / 3.6f; nextFix = 0; break;
                    case "open": open(arg); break;
                    default: throw new IllegalStateException("unknown step: " + s);
                }
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
            run(1000);
            show();
        }
        if (detector != null) detector.shutdown();
    }

    /** Runs the main looper for that much real time, its clock keeping pace, and does the host's part. */
    private void run(long millis) throws Exception {
        // Each pass advances the looper by the real time since the previous pass, so delayed
        // messages fire about when they would on a phone; the do-while makes even a zero wait run
        // host() once.
        long last = System.nanoTime(), end = last + millis * 1_000_000L;
        do {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            host();
        } while (System.nanoTime() < end);
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void host() throws Exception {
        // Checked first on every pass, so the detector appears on the first pass after Bluetooth
        // and the permission are both in place.
        inRange();
        ActivityController<? extends Activity> top = top();
        // Drains every recorded start, re-reading top after each one because a start may push a
        // new activity.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; top = top()) {
            int requestCode = -1;
            // A start counts as for-result only when the top activity's next for-result record
            // matches this intent by filterEquals; otherwise requestCode stays -1 and no result is
            // sent back.
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top.get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                requestCode = shadowOf(top.get()).getNextStartedActivityForResult().requestCode;
            }
            // For a chooser, the wrapped intent is the one resolved and printed.
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            ResolveInfo target = app.getPackageManager().resolveActivity(shown, 0);
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                System.out.println("system: Bluetooth turned on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                // Called at once so the detector is in range before the caller sees the result.
                inRange();
                answer(top, intent, requestCode, Activity.RESULT_OK, null);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                System.out.println("system: permissions granted: " + String.join(", ", asked));
                shadowOf(app).grantPermissions(asked);
                answer(top, intent, requestCode, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length])); // all PERMISSION_GRANTED
            } else if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                printForeign(shown);
                answer(top, intent, requestCode, Activity.RESULT_CANCELED, null);
            } else if (top != null && top.get().getClass().getName().equals(target.activityInfo.name)
                    && (target.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                top.newIntent(intent);
            } else {
                ActivityController<? extends Activity> next = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
                // The old top pauses before the new activity is set up and stops after it; in the
                // background the old top is already stopped, so both calls are skipped.
                if (top != null && !background) top.pause();
                next.setup();
                if (top != null && !background) top.stop();
                // Remembers where a for-result start must report back when it finishes.
                if (requestCode >= 0) callers.put(next.get(), new Object[] {top, intent});
                stack.add(next);
                background = false;
            }
        }
        // Walks from the top down, so removing index i leaves the lower indices valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> done = stack.get(i);
            if (!done.get().isFinishing()) continue;
            stack.remove(i);
            Object[] caller = callers.remove(done.get());
            // After the removal, i equal to the size means the finished activity was on top, and
            // only then does the one below come back; its result is delivered after restart and
            // before resume, so onActivityResult runs before onResume.
            if (i == stack.size() && !background) {
                done.pause();
                if (top() != null) top().restart();
            }
            if (caller != null) {
                ShadowActivity child = shadowOf(done.get());
                shadowOf(((ActivityController<?>) caller[0]).get()).receiveResult((Intent) caller[1], child.getResultCode(), child.getResultIntent());
            }
            if (i == stack.size() && !background && top() != null) top().resume();
            // close() destroys the finished activity.
            done.close();
            if (stack.isEmpty()) System.out.println("the app closed its last screen");
        }
        // The first start of a class creates the service and registers its onBind binder, so a
        // bindService to that component reaches it; every start then runs onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent().getClassName(), service);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), service.get().onBind(intent));
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
        // A stopService call destroys the service and drops it, so a later start creates a new
        // one.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // destroy() returns the controller, so the condition holds whenever the service stopped
        // itself; the && only serves to run destroy inside removeIf.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        // Sends a fix as soon as a drive speed is set, then one per second of uptime.
        if (speed != null && SystemClock.uptimeMillis() >= nextFix) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setSpeed(speed);
            fix.setTime(System.currentTimeMillis());
            // The fix carries both a wall-clock time and an elapsed-realtime stamp.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            nextFix = SystemClock.uptimeMillis() + 1000;
        }
    }

    /** The detector stand-in is in range from when Bluetooth is on and its permissions are granted. */
    private void inRange() {
        // Acts only the first time both conditions hold; later calls leave the existing detector
        // alone.
        if (detector == null && BluetoothAdapter.getDefaultAdapter().isEnabled()
                && app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            detector = new DetectorStandIn(app).putInRange();
            System.out.println("detector stand-in in range: " + DetectorStandIn.NAME);
        }
    }

    /** A system prompt or another app returns to the caller (paused meanwhile) with that result. */
    private void answer(ActivityController<? extends Activity> caller, Intent intent, int requestCode, int result, Intent data) {
        // A start made with no activity on the stack has nobody to answer.
        if (caller == null) return;
        // Pausing and resuming treat the caller as if a system window had covered it; the result
        // itself is sent only to a for-result start.
        caller.pause();
        if (requestCode >= 0) shadowOf(caller.get()).receiveResult(intent, result, data);
        caller.resume();
    }

    private void printForeign(Intent intent) throws Exception {
        System.out.println("to another app, handed back unanswered: " + intent.getAction()
                + (intent.getType() != null ? " " + intent.getType() : "") + (intent.getData() != null ? " " + intent.getData() : ""));
        if (intent.getExtras() == null) return;
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            System.out.println("  " + key + ": " + value);
            // EXTRA_STREAM may hold one Uri or a list of them; each content Uri is opened and
            // printed as UTF-8 text.
            for (Object uri : value instanceof List ? (List<?>) value : List.of(value)) {
                if (!Intent.EXTRA_STREAM.equals(key) || !(uri instanceof Uri)) continue;
                try (InputStream in = app.getContentResolver().openInputStream((Uri) uri)) {
                    System.out.println("  " + uri + ":\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void home() {
        // Home needs a shown screen, so it also fails when the app is already in the background.
        if (windows().isEmpty()) throw new IllegalArgumentException("no screen of the app is shown");
        // The top activity gets userLeaving, pause and stop, the order a Home press gives it.
        top().userLeaving().pause().stop();
        background = true;
    }

    private void comeBack() {
        if (!background) throw new IllegalArgumentException("the app is not in the background");
        background = false;
        // Restart and resume bring back the top activity that home() stopped.
        top().restart().resume();
    }

    private void open(String path) {
        File file = new File(path).getAbsoluteFile();
        String name = file.getName();
        // Takes the MIME type from the text after the last dot; for a name with no dot, the whole
        // name is looked up as the extension.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        // Started through the application; host() resolves it on its next pass, and if no activity
        // of this app takes the type, it is printed as meant for another app.
        app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The shown windows, bottom to top: the top activity's, then those it holds (dialogs, popups). */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        // Nothing counts as shown while the app is in the background or when no activity is open.
        if (background || top() == null) return shown;
        View decor = top().get().getWindow().getDecorView();
        IBinder activity = top().get().getWindow().getAttributes().token;
        shown.add(decor);
        // WindowManagerGlobal's private lists of all window views and their layout params, read by
        // reflection; entry i of one list belongs with entry i of the other.
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        for (int i = 0; i < all.size(); i++) {
            IBinder token = params.get(i).token; // a dialog's is its activity's, a popup's its parent window's
            // Skips the decor already added and hidden windows; windows of other activities carry
            // other tokens and are left out.
            if (all.get(i) != decor && all.get(i).getVisibility() == View.VISIBLE && (token == activity || token == decor.getWindowToken())) {
                shown.add(all.get(i));
            }
        }
        return shown;
    }

    private static String label(View v) {
        // An EditText is a TextView, so its text wins, and its hint is used only when the text is
        // empty.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        if (v instanceof EditText && ((EditText) v).getHint() != null) return ((EditText) v).getHint().toString();
        return v.getContentDescription() == null ? null : v.getContentDescription().toString();
    }

    /** The shown views with a label, in drawing order. */
    private static void labelled(View v, List<View> out) {
        // Skips views that are not shown or lie entirely off screen; a parent is added before its
        // children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (label(v) != null && !label(v).isBlank()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) labelled(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private View find(String text) {
        List<View> views = new ArrayList<>();
        List<View> windows = windows();
        // Searches the topmost window first and stops at the first window with any label, so a
        // dialog hides everything beneath it, even text found only there.
        for (int w = windows.size() - 1; w >= 0 && views.isEmpty(); w--) labelled(windows.get(w), views);
        // An exact match, ignoring case and surrounding blanks, beats a partial one anywhere in
        // the list.
        for (View v : views) if (label(v).trim().equalsIgnoreCase(text)) return v;
        for (View v : views) if (label(v).toLowerCase().contains(text.toLowerCase())) return v;
        throw new IllegalArgumentException("nothing shown reads \"" + text + "\"");
    }

    /** Taps or long-presses the nearest view holding v that takes it; a list row through its list. */
    private static void click(View v, boolean longPress) {
        // Climbs from the view through its ancestors until one takes the gesture.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            boolean takes = longPress ? at.isLongClickable() : at.isClickable();
            // A row that isn't clickable itself gets the tap through its AdapterView as an item
            // click, which runs the list's item listener.
            if (!takes && !longPress && at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (takes) {
                // Takes focus first, so a later type step writes into this view when it is a
                // field.
                at.requestFocus();
                if (longPress) at.performLongClick(); else at.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing there takes a " + (longPress ? "long press" : "tap"));
    }

    private void type(String text) {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            // A field with focus wins, topmost window first.
            View focus = windows.get(w).findFocus();
            if (focus instanceof EditText) {
                ((EditText) focus).setText(text);
                return;
            }
        }
        List<View> views = new ArrayList<>();
        // Otherwise the first labelled EditText is used, topmost window first; a field with no
        // text, hint or description isn't labelled, so it is never found here.
        for (int w = windows.size() - 1; w >= 0; w--) labelled(windows.get(w), views);
        for (View v : views) {
            if (v instanceof EditText) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no field shown");
    }

    /** Moves a seek bar to N with a finger's touch (TEXT=N): the next after TEXT in its row or group, else the one before it there. */
    private void slide(String arg) {
        // Splits at the last =, so TEXT itself may contain one.
        int equals = arg.lastIndexOf('=');
        if (equals < 0) throw new IllegalArgumentException("slide takes TEXT=N");
        View label = find(arg.substring(0, equals).trim());
        List<View> shown = new ArrayList<>();
        // Searches only the label's parent and its shown descendants, in drawing order.
        inOrder((View) label.getParent(), shown);
        int at = shown.indexOf(label);
        // Takes the next seek bar after the label, else the nearest one before it.
        SeekBar bar = nextBar(shown, at, 1);
        if (bar == null) bar = nextBar(shown, at, -1);
        if (bar == null) throw new IllegalArgumentException("no seek bar shown at \"" + arg.substring(0, equals) + "\"");
        int value = Integer.parseInt(arg.substring(equals + 1).trim());
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Maps N linearly across the track between the paddings: a width of 300, a left padding of
        // 10, a range of 0–100 and N of 50 give x = 160.
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        long now = SystemClock.uptimeMillis();
        // Sends a down and an up at the same point and time, like a tap on the track at that spot.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    private static SeekBar nextBar(List<View> shown, int from, int step) {
        // Walks from the index from in the direction of step until a seek bar turns up or the list
        // ends.
        for (int i = from; i >= 0 && i < shown.size(); i += step) if (shown.get(i) instanceof SeekBar) return (SeekBar) shown.get(i);
        return null;
    }

    private static void inOrder(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        // Unlike labelled(), it keeps unlabelled views such as seek bars.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) inOrder(((ViewGroup) v).getChildAt(i), out);
    }

    /** Back goes to the topmost window (a dialog, else the screen). */
    private void back() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalArgumentException("no screen of the app is shown");
        // Sends a down and then an up to the topmost window, so a dialog gets the key before the
        // screen does.
        windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void swipe(boolean next) {
        ViewPager pager = null;
        // Keeps the first pager found, starting with the bottom window.
        for (View window : windows()) pager = pager != null ? pager : findPager(window);
        if (pager == null) throw new IllegalArgumentException("no pages shown");
        // Moves without animation; ViewPager clamps an index past either end, so swiping beyond
        // the last page leaves the page unchanged.
        pager.setCurrentItem(pager.getCurrentItem() + (next ? 1 : -1), false);
    }

    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager && v.isShown()) return (ViewPager) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ViewPager found = findPager(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Prints what the user sees and writes a PNG of each window. */
    private void show() throws Exception {
        // Runs everything pending first, so the report shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windows();
        if (windows.isEmpty()) System.out.println(background ? "(the app is in the background)" : "(no screen)");
        for (int w = 0; w < windows.size(); w++) {
            View window = windows.get(w);
            // Window 0 is the activity, named by its class; the others are dialogs or popups.
            String name = w == 0 ? top().get().getClass().getSimpleName() : "dialog";
            System.out.println("[" + name + "]");
            List<View> views = new ArrayList<>();
            labelled(window, views);
            for (View v : views) {
                String text = label(v).replace("\n", "\n  ");
                if (!(v instanceof TextView) || ((TextView) v).getText().length() == 0) text = "(" + text + ")"; // a hint or description
                // Checkboxes and switches show their state as [x] or [ ].
                if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
                System.out.println("  " + text);
            }
            // A window that hasn't been laid out has no size, so no PNG is written for it.
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                // For example, step 3 and window 1 give target/screens/03-1-dialog.png.
                File png = new File(String.format("target/screens/%02d-%d-%s.png", step, w, name));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  -> " + png);
            }
        }
        // Prints only the latest toast, even if several appeared since the last report.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        // Every notification still posted is printed each time, not only new ones.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            System.out.println("notification: " + (title != null ? title + ": " : "") + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
