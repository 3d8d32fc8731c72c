/*
 * Drives the app inside Robolectric as a phone controlled by text lines. start registers cameras
 * and a microphone and opens the launcher activity. run passes each line to execute, which
 * dispatches to one command method, and settle idles the main looper while opening newly started
 * activities and closing finished ones in task. Commands find views by id name in the showing
 * dialog, or else the top activity, and act on them as a user would. events gathers opens and
 * closes, and told appends them to each answer. Refusal turns a command that cannot be done into a
 * plain answer instead of a crash.
 */
package com.misavel.mobile_meeting;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app: a phone with a back and a front camera, made by Robolectric. It starts the
 * manifest's launcher activity and then does the typed commands one a line (see {@link #run}),
 * playing the part of the system for the activities the app starts and finishes. Each run is a
 * phone of its own (Robolectric gives every run its own app data directories).
 * <p>
 * Started by {@link #main} (see the README); tests call {@link #start} and {@link #run}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /** How long one step of {@code wait} and of a finger's move lasts, in ms. */
    private static final long STEP = 16;

    /** The app's task, oldest activity first. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /** What happened besides the command itself (activities opened or closed), told after it. */
    private final StringBuilder events = new StringBuilder();
    /**
     * The permission request allow answered last, so the same request cannot be answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // Setting this property stops launch from being skipped. Preinstrumented jars are turned
        // off unless the caller chose a value.
        System.setProperty("launcher", "true");
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Runs this class as a JUnit test so the Robolectric runner builds the device. Failures
        // are printed, and the exit code is 0 on success and 1 otherwise.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads the commands from stdin; skipped unless started by main (or -Dlauncher=true). */
    @Test
    public void launch() throws IOException {
        // Under a normal test run the property is unset, and Assume marks the test as skipped
        // rather than failed.
        Assume.assumeTrue(Boolean.getBoolean("launcher"));
        // Standard output as UTF-8 with autoflush, so each answer appears as soon as it is
        // printed.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        out.println(start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input or at a line reading quit, with surrounding spaces ignored.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            out.println(run(line));
        }
    }

    /** Gives the device its cameras and starts the launcher activity. */
    public String start() {
        // Camera 0 faces back and camera 1 faces front, with sensor rotations of 90 and 270
        // degrees.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, CameraCharacteristics.LENS_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, CameraCharacteristics.LENS_FACING_FRONT);
        ShadowAudioRecord.setSource(MICROPHONE);
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity, found the way the home screen finds it.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Opens whatever the launcher activity starts during its own startup, so the first answer
        // already reports it.
        settle();
        return "started" + told();
    }

    /** A microphone whose reads take 10 ms of real time, as a real one's do (Robolectric's answer at once). */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Each read waits 10 ms and reports the whole requested size as read, without writing
            // any data into the array.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    };

    private static void addCamera(int id, int facing, int orientation, int lensFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // The same camera is registered for both the old Camera API and camera2, so either API
        // finds it.
        ShadowCamera.addCameraInfo(id, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(String.valueOf(id), characteristics);
    }

    /** Runs the commands; what they printed, then the screen. */
    public String look(String... commands) {
        StringBuilder out = new StringBuilder();
        for (String c : commands) {
            // Each command's answer takes one line; the final screen follows them.
            out.append(run(c)).append('\n');
        }
        return out + run("screen");
    }

    /**
     * Does one command and returns what it printed: screen, click ID [K], type ID TEXT, item ID N,
     * page ID N, pull ID, back, allow, wait SECONDS, shot FILE. After it the main thread runs what
     * is due and the activities the app started or finished are opened or closed; what happened
     * so is told after the command's own answer.
     */
    public String run(String commandLine) {
        String result;
        try {
            // The settle after execute opens and closes what the command triggered, so told can
            // report it.
            result = execute(commandLine.trim());
            settle();
        } catch (Refusal e) {
            // A Refusal's message is the answer. Any other runtime exception is printed with its
            // stack trace and answered as a crash, and the session goes on.
            result = e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = "crash: " + e;
        }
        return result + told();
    }

    private String execute(String line) {
        // At most three parts, so the last keeps its spaces; for example, "type name Li Lei" gives
        // arg "name" and rest "Li Lei".
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        // Finishes any work left pending since the previous command.
        settle();
        if (line.isEmpty()) {
            return "";
        }
        // Once the last activity has closed, every command is refused.
        if (task.isEmpty()) {
            throw new Refusal("the app is closed");
        }
        String result;
        switch (words[0]) {
            case "screen":
                return screen();
            case "shot":
                // Takes everything after the word shot, so the file name may contain spaces.
                return shot(line.substring(4).trim());
            case "wait":
                // wait returns directly, because it already runs frames for the whole time.
                return waitFor(number(arg));
            case "click":
                // K chooses among several shown views with the same id and defaults to 0; a
                // fractional value is truncated.
                result = click(arg, rest.isEmpty() ? 0 : (int) number(rest));
                break;
            case "type":
                result = type(arg, rest);
                break;
            case "item":
                result = item(arg, (int) number(rest));
                break;
            case "page":
                result = page(arg, (int) number(rest));
                break;
            case "pull":
                result = pull(arg);
                break;
            case "back":
                result = back();
                break;
            case "allow":
                result = allow();
                break;
            default:
                throw new Refusal("commands: screen, click ID [K], type ID TEXT, item ID N, page ID N, pull ID, "
                        + "back, allow, wait SECONDS, shot FILE, quit");
        }
        // The user's next look comes after the screen's animations had a moment to run.
        for (int i = 0; i < 40 && !task.isEmpty(); i++) {
            // Forty frames of 16 ms give the app 640 ms of clock time, and the loop stops early
            // once the app has closed.
            frame(STEP);
        }
        return result;
    }

    private static double number(String word) {
        try {
            // Parsed as a double, so wait accepts fractions such as 0.5.
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new Refusal("not a number: \"" + word + "\"");
        }
    }

    private String told() {
        // Returns the collected events and clears them, so each event is told only once.
        String told = events.toString();
        events.setLength(0);
        return told;
    }

    /** A command that cannot be done as typed; its message is the answer. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    // ---- the system's part: running the main thread, opening and closing activities ----

    /** Runs what is due on the main thread until no activity is left to open or close. */
    private void settle() {
        boolean changed = true;
        while (changed) {
            // Idling can start or finish activities, and opening or closing one runs lifecycle
            // code that can post more work. The loop repeats until a pass changes nothing; the
            // single | runs both steps on every pass.
            shadowOf(getMainLooper()).idle();
            changed = openStarted() | closeFinished();
        }
    }

    /**
     * One frame: the app's clock moves on by ms, due work runs, and scrolling views move on as
     * drawing would move them (Robolectric draws nothing by itself).
     */
    private void frame(long ms) {
        // Moves the app's clock forward by ms, then runs everything that became due.
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        settle();
        if (!task.isEmpty()) {
            computeScroll(top().getWindow().getDecorView());
            Dialog dialog = dialog();
            if (dialog != null) {
                computeScroll(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void computeScroll(View view) {
        // Walks the whole tree, because any view may have a scroller in progress.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean openStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The shadow hands out the newest intent first.
        Deque<Intent> started = new ArrayDeque<>();
        // Pushing reverses the order, so the oldest intent is opened first.
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            started.push(intent);
        }
        for (Intent intent : started) {
            open(intent);
        }
        return !started.isEmpty();
    }

    private void open(Intent intent) {
        // A permission request only notes the names asked for; the allow command answers it later.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            events.append("\nasks for permissions (answer with allow): ").append(String.join(", ", names));
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Intents that resolve to nothing, or to another package, are only reported.
        if (resolved == null || !resolved.activityInfo.packageName.equals(app.getPackageName())) {
            events.append("\nopened outside the app: ").append(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + resolved.activityInfo.name, e);
        }
        ActivityController<? extends Activity> top = task.isEmpty() ? null : task.get(task.size() - 1);
        // Single-top comes either from the intent's flag or from the manifest's launch mode; then
        // an activity of the same class on top gets the intent instead of a new instance.
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || resolved.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (top != null && singleTop && top.get().getClass() == type) {
            top.newIntent(intent);
            events.append("\nnew intent to ").append(type.getSimpleName());
            return;
        }
        if (top != null) {
            // Same order as the system: the old top pauses, the new activity is created, started
            // and resumed, then the old one saves its state and stops.
            top.pause();
        }
        task.add(Robolectric.buildActivity(type, intent).setup());
        if (top != null) {
            top.saveInstanceState(new Bundle()).stop();
        }
        events.append("\nopened ").append(type.getSimpleName());
    }

    private boolean closeFinished() {
        // The top is remembered before removal, to know whether the visible activity was among
        // those that finished.
        ActivityController<? extends Activity> top = task.isEmpty() ? null : task.get(task.size() - 1);
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : task) {
            if (controller.get().isFinishing()) {
                finished.add(controller);
            }
        }
        if (finished.isEmpty()) {
            return false;
        }
        task.removeAll(finished);
        // When the visible activity finished, it pauses first and the activity now on top is
        // restarted and resumed.
        if (finished.contains(top)) {
            top.pause();
            if (!task.isEmpty()) {
                task.get(task.size() - 1).restart().resume();
            }
        }
        for (ActivityController<? extends Activity> controller : finished) {
            // Only the former top is still started; the others were stopped when they were
            // covered, so they only need destroying.
            if (controller == top) {
                controller.stop();
            }
            controller.destroy();
            events.append("\nclosed ").append(controller.get().getClass().getSimpleName());
        }
        if (task.isEmpty()) {
            events.append("\nthe app is closed");
        }
        return true;
    }

    private Activity top() {
        // Requires a non-empty task; callers check that first.
        return task.get(task.size() - 1).get();
    }

    /** The dialog showing over the top activity, if any. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first. A dialog counts if its context unwraps to the top activity, or to
        // no activity at all.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return dialog;
            }
        }
        return null;
    }

    // ---- the commands ----

    private String screen() {
        StringBuilder s = new StringBuilder("activity: ").append(top().getClass().getSimpleName());
        Dialog dialog = dialog();
        if (dialog != null) {
            s.append("\ndialog: ").append(dialog.getClass().getSimpleName());
            // The dialog's own views are listed before the activity's.
            list((ViewGroup) dialog.findViewById(android.R.id.content), s);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            String text = ShadowToast.getTextOfLatestToast();
            // A toast with a custom view has no plain text, so the texts of its views are joined
            // instead.
            s.append("\ntoast: ").append(text != null ? text : texts(toast.getView()));
        }
        s.append("\nviews:");
        list((ViewGroup) top().findViewById(android.R.id.content), s);
        return s.toString();
    }

    /** One line for each view with an id inside the parent. */
    private static void list(ViewGroup parent, StringBuilder s) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            describe(parent.getChildAt(i), s);
        }
    }

    private static void describe(View view, StringBuilder s) {
        // A view with no resource id name prints nothing, but its children are still listed.
        String name = idName(view);
        if (name != null) {
            s.append("\n  ").append(name).append("  ").append(view.getClass().getSimpleName())
                    .append(shown(view) ? "  shown" : "  hidden");
            if (!view.isEnabled()) {
                s.append("  disabled");
            }
            if (view instanceof CompoundButton) {
                s.append(((CompoundButton) view).isChecked() ? "  checked" : "  unchecked");
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                s.append("  \"").append(oneLine(text.getText())).append('"');
                // The hint is printed only when the field is empty.
                if (text.length() == 0 && text.getHint() != null) {
                    s.append("  hint \"").append(oneLine(text.getHint())).append('"');
                }
            }
            if (view instanceof ImageView && drawableName(((ImageView) view).getDrawable()) != null) {
                s.append("  image ").append(drawableName(((ImageView) view).getDrawable()));
            }
            if (drawableName(view.getBackground()) != null) {
                s.append("  background ").append(drawableName(view.getBackground()));
            }
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
                s.append("  page ").append(((ViewPager) view).getCurrentItem())
                        .append(" of ").append(((ViewPager) view).getAdapter().getCount());
            }
            if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
                s.append("  ").append(((RecyclerView) view).getAdapter().getItemCount()).append(" items");
            }
        }
        if (view instanceof ViewGroup) {
            list((ViewGroup) view, s);
        }
    }

    private static String oneLine(CharSequence text) {
        return text.toString().replace("\n", "\\n");
    }

    /** The name of the app's drawable resource the drawable was made from, else null. */
    private static String drawableName(Drawable drawable) {
        // Only drawables that Robolectric recorded as loaded from one of the app's own drawable
        // resources get a name.
        Object shadow = drawable == null ? null : Shadow.extract(drawable);
        int id = shadow instanceof ShadowDrawable ? ((ShadowDrawable) shadow).getCreatedFromResId() : 0;
        Application app = RuntimeEnvironment.getApplication();
        Resources resources = app.getResources();
        boolean appDrawable = id > 0 && "drawable".equals(resources.getResourceTypeName(id))
                && app.getPackageName().equals(resources.getResourcePackageName(id));
        return appDrawable ? resources.getResourceEntryName(id) : null;
    }

    /** The texts of the TextViews in a view, for a toast with a view of its own. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(s.length() > 0 ? " " : "").append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString().trim();
    }

    /** The id's name: "login" for the app's ids, "android:button1" for the system's, else null. */
    private static String idName(View view) {
        int id = view.getId();
        // An id whose top byte is 0 carries no resource package, as with ids from
        // View.generateViewId, so it has no name.
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            Resources resources = view.getResources();
            String entry = resources.getResourceEntryName(id);
            // System ids keep an android: prefix so they cannot clash with app ids of the same
            // name.
            return "android".equals(resources.getResourcePackageName(id)) ? "android:" + entry : entry;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Visible and at least partly on the screen. */
    private static boolean shown(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View view, String name, List<View> found) {
        // Depth-first in child order, so the index counts views in the order screen lists them.
        if (name.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    /**
     * The index-th shown view with that id, in the showing dialog first, then in the top activity.
     * A view that is visible but scrolled away is scrolled onto the screen first, as a user would.
     */
    private View shownView(String name, int index) {
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            // The activity is searched only when the dialog holds no view with that id.
            collect(dialog.getWindow().getDecorView(), name, found);
        }
        if (found.isEmpty()) {
            collect(top().getWindow().getDecorView(), name, found);
        }
        if (found.isEmpty()) {
            throw new Refusal("no view " + name);
        }
        List<View> shown = new ArrayList<>();
        for (View view : found) {
            // A view that is visible but off screen asks its parents to scroll it in at once, and
            // settle lets the new layout happen.
            if (!shown(view) && view.isShown()) {
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                settle();
            }
            if (shown(view)) {
                shown.add(view);
            }
        }
        if (index >= shown.size()) {
            // For example, index 2 when two views are shown is refused with "is shown 2 times".
            throw new Refusal(name + (shown.isEmpty() ? " is not shown" : " is shown " + shown.size() + " times"));
        }
        return shown.get(index);
    }

    private String click(String name, int index) {
        View view = shownView(name, index);
        if (!view.isEnabled()) {
            throw new Refusal(name + " is disabled");
        }
        // A tap goes to the nearest clickable view under the finger.
        View target = view;
        // Walks up through parent views until it finds one that is clickable.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (target.isClickable()) {
            target.performClick();
        } else {
            // Nothing clickable under the finger: the view's own touch handling gets the tap.
            long down = SystemClock.uptimeMillis();
            // Down and up at (1, 1) in the view's own coordinates.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        return "clicked " + name;
    }

    private String type(String name, String text) {
        View view = shownView(name, 0);
        if (!(view instanceof EditText) || !view.isEnabled()) {
            throw new Refusal(name + " takes no text");
        }
        EditText edit = (EditText) view;
        // Focus first, then the text replaces the field's content, and the cursor goes to the end.
        edit.requestFocus();
        edit.setText(text);
        edit.setSelection(edit.length());
        return "typed \"" + text + "\" into " + name;
    }

    private String item(String name, int position) {
        View view = shownView(name, 0);
        if (!(view instanceof RecyclerView) || ((RecyclerView) view).getAdapter() == null) {
            throw new Refusal(name + " is not a list");
        }
        RecyclerView list = (RecyclerView) view;
        int count = list.getAdapter().getItemCount();
        if (position < 0 || position >= count) {
            throw new Refusal(name + " has " + count + " items");
        }
        // Scrolling binds a holder for the position, and settle lays it out so the holder can be
        // found.
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new Refusal("item " + position + " of " + name + " is not shown");
        }
        // The first clickable, shown view depth-first, the item view itself included; the item
        // view is the fallback.
        View target = firstClickable(holder.itemView);
        (target != null ? target : holder.itemView).performClick();
        // The answer includes the item's texts, showing which entry was clicked.
        return "clicked item " + position + " of " + name + ": " + texts(holder.itemView);
    }

    private static View firstClickable(View view) {
        if (view.isClickable() && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String page(String name, int page) {
        View view = shownView(name, 0);
        if (!(view instanceof ViewPager) || ((ViewPager) view).getAdapter() == null) {
            throw new Refusal(name + " has no pages");
        }
        ViewPager pager = (ViewPager) view;
        int count = pager.getAdapter().getCount();
        if (page < 0 || page >= count) {
            throw new Refusal(name + " has " + count + " pages");
        }
        // A smooth scroll passes through the same scroll states as a swipe.
        pager.setCurrentItem(page, true);
        return name + " on page " + page + " of " + count;
    }

    /** A finger put near the top of the view and drawn down 300 dp, through the whole window. */
    private String pull(String name) {
        View view = shownView(name, 0);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Horizontally centred, and a tenth of the height below the top, but never more than 20
        // px.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + Math.min(view.getHeight() / 10f, 20f);
        // 300 dp in pixels; at density 2 this is 600 px, spread over 30 moves of 20 px, each after
        // one 16 ms frame.
        float distance = 300 * view.getResources().getDisplayMetrics().density;
        int moves = 30;
        long down = SystemClock.uptimeMillis();
        // Sent to the root so every parent's intercept logic sees the gesture, as a
        // pull-to-refresh layout needs.
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= moves; i++) {
            frame(STEP);
            touch(root, down, MotionEvent.ACTION_MOVE, x, y + distance * i / moves);
        }
        touch(root, down, MotionEvent.ACTION_UP, x, y + distance);
        return "pulled " + name + " down";
    }

    private static void touch(View root, long downTime, int action, float x, float y) {
        // Every event of one gesture shares its down time; each event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private String back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // A showing dialog takes back before the activity does.
            dialog.onBackPressed();
            return "back on " + dialog.getClass().getSimpleName();
        }
        top().onBackPressed();
        // A finished activity stays in task until the next settle, so this still names the
        // activity that got back.
        return "back on " + top().getClass().getSimpleName();
    }

    /** Answers the last permission request as the user allowing all; a blank name is denied. */
    private String allow() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Refused when nothing was asked, or when the latest request was already answered.
        if (request == null || request == answered) {
            throw new Refusal("no permission asked");
        }
        answered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A blank name is denied; every other permission is granted.
            if (permissions[i].isEmpty()) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                granted.add(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        // Grants the permissions to the app first, so checks made inside the callback see them as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        return "allowed " + String.join(", ", granted);
    }

    /** Lets time pass, in real time and on the app's clock alike. */
    private String waitFor(double seconds) {
        // Splits the time into 16 ms steps: 0.05 s is 50 ms, run as 16, 16, 16 and 2.
        long total = Math.round(seconds * 1000);
        for (long passed = 0; passed < total; passed += STEP) {
            long step = Math.min(STEP, total - passed);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "wait interrupted";
            }
            frame(step);
            // Ends early once the app has closed, because no window is left to advance.
            if (task.isEmpty()) {
                break;
            }
        }
        return "waited " + seconds + " s";
    }

    /** Draws the top window (and the dialog over it) into a PNG file. */
    private String shot(String file) {
        if (file.isEmpty()) {
            throw new Refusal("shot needs a file name");
        }
        View decor = top().getWindow().getDecorView();
        // The bitmap has the size of the top window's decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim amount becomes the alpha of a black layer; for example, 0.6 gives 153.
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            // Drawn centred over the activity: the canvas shifts by half of each size difference.
            View window = dialog.getWindow().getDecorView();
            // A dialog's window sits in the middle of the screen.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f,
                    (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A file that cannot be written is refused, not treated as a crash.
            throw new Refusal("cannot write " + file + ": " + e.getMessage());
        }
        return "saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }
}
