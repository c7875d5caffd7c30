package uk.co.zalnovik.checkers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * The program's start on this machine, with Robolectric as the Android host: it builds the launcher
 * activity as the manifest names it, on a phone-size screen, then runs the steps of the file given
 * as -Dsteps, one a line, printing what the screen shows after the start and after each step:
 *   mvn -B test -Dtest=StartRunner -Dsteps=steps.txt
 * Steps: click ID, square N, menu ID, key NAME, wait MS, shot FILE, restart. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> controller = start();
        System.out.println("== start\n" + describe(controller.get()));
        String steps = System.getProperty("steps");
        if (steps == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.trim().equals("restart")) {
                controller = restart(controller);
            } else {
                step(controller.get(), line.trim());
            }
            System.out.println("== " + line.trim() + "\n" + describe(controller.get()));
        }
    }

    /** Builds the activity that the manifest launches, and lets its start run. */
    public static ActivityController<? extends Activity> start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        waitMs(1500);
        return controller;
    }

    /** The user leaves the activity, then the launcher starts it again in the same app data. */
    public static ActivityController<? extends Activity> restart(ActivityController<? extends Activity> controller) throws Exception {
        controller.pause().stop().destroy();
        return start();
    }

    public static void step(Activity activity, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click": click(activity, arg); break;
            case "square": square(activity, Integer.parseInt(arg)); break;
            case "menu": menu(activity, arg); break;
            case "key": key(activity, arg); break;
            case "wait": waitMs(Integer.parseInt(arg)); break;
            case "shot": shot(activity, arg); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Clicks the view with this id name, in a showing dialog first. */
    public static void click(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on screen");
        }
        view.performClick();
        settle(100);
    }

    /** Taps board square n where the board view shows it. */
    public static void square(Activity activity, int n) {
        CheckersGridView board = activity.findViewById(R.id.checkers);
        GridSquareBase square = board.getSquare(n);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        float x = at[0] + square.posX + square.sizeX / 2f;
        float y = at[1] + square.posY + square.sizeY / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** Picks this item of the options menu, as the activity prepares it now. */
    public static void menu(Activity activity, String idName) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        if (item == null) {
            throw new IllegalStateException("no menu item " + idName + " now");
        }
        activity.onOptionsItemSelected(item);
        settle(100);
    }

    /** Presses a key; a navigation key first takes the window out of touch mode, as a device does. */
    public static void key(Activity activity, String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (name.startsWith("DPAD_")) {
            Object viewRoot = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
            ReflectionHelpers.callInstanceMethod(viewRoot, "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(100);
    }

    /** Lets ms pass, in step with real time, so that the engine's thread keeps pace. */
    public static void waitMs(int ms) {
        for (int passed = 0; passed < ms; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        dismissRemovedDialogs();
    }

    /** The host's part of removeDialog, which Robolectric leaves out: a removed dialog is dismissed. */
    private static void dismissRemovedDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = dialog.getOwnerActivity();
            Map<Integer, Dialog> managed = owner == null ? null : ReflectionHelpers.getField(shadowOf(owner), "dialogForId");
            if (dialog.isShowing() && managed != null && !managed.containsValue(dialog)) {
                dialog.dismiss();
            }
        }
    }

    /** Lets the looper and the engine's thread run, faster than real time, until done; false if never. */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        dismissRemovedDialogs();
        return done.getAsBoolean();
    }

    /** Lets ms of the looper's time pass, faster than real time. */
    public static void settle(int ms) {
        int[] steps = {ms / 20};
        idleUntil(() -> steps[0]-- <= 0);
    }

    public static void shot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts on screen and in a showing dialog, intents started, finishing, and the board. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("screen: ").append(texts(activity.getWindow().getDecorView())).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("started: ").append(intent).append(intent.getData() != null ? " " + intent.getDataString() : "")
                    .append(intent.getExtras() != null ? " " + intent.getExtras() : "").append('\n');
        }
        out.append("finishing: ").append(activity.isFinishing()).append('\n');
        String board = board(activity);
        if (board != null) {
            out.append("board: ").append(board).append('\n');
        }
        return out.toString();
    }

    /**
     * The pieces the board view shows on squares 0..31, four a row from the top: b and w men,
     * B and W kings, . empty; null with no board on screen.
     */
    public static String board(Activity activity) {
        CheckersGridView board = activity.findViewById(R.id.checkers);
        if (board == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int n = 0; n < 32; n++) {
            short type = board.getSquare(n).floaterTypeID;
            out.append(type >= 0 && type < 4 ? "bwBW".charAt(type) : '.').append(n % 4 == 3 && n < 31 ? "/" : "");
        }
        return out.toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
