/*
 * Walks the app's launch sequence under Robolectric with native graphics. It starts the launcher
 * activity, then keeps starting whatever activity the current screen asked for, up to eight
 * screens. For each screen it prints the visible texts and saves a PNG. The name and password come
 * from the system properties start.name and start.password. When a name is given, the first
 * unfinished LoginActivity gets both typed in and its login button pressed, once only. The walk
 * ends when a screen starts nothing within the polling window.
 */
package com.bratalix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of `bash stubs/start.sh [name password]` (not part of the test run): runs the app's
 * launcher against the server stand-in of config.conf, follows the screens it opens, types the
 * name and password into the login form, and prints each screen with its texts (a PNG of each in
 * target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("start.name", "");
        String password = System.getProperty("start.password", "");
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratalix.mobile");
        // Stops after eight screens, or when the previous screen started nothing.
        for (int n = 1; next != null && n <= 8; n++) {
            // setup() takes the activity through create, start and resume, so its layout exists
            // before it is printed.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // The sleep gives background threads time to finish, then the idle runs the work they
            // posted to the main thread.
            idle(500);
            show(n, screen);
            if (screen instanceof LoginActivity && !screen.isFinishing() && name.length() > 0) {
                ((EditText) screen.findViewById(R.id.etLoginUserID)).setText(name);
                ((EditText) screen.findViewById(R.id.etLoginPasswd)).setText(password);
                System.out.println("    (typed the name and password, pressed " + text(screen, R.id.btnLogin) + ")");
                screen.findViewById(R.id.btnLogin).performClick();
                // Clearing the name stops a LoginActivity reached again later from being filled in
                // a second time.
                name = "";
            }
            next = null;
            // Polls up to 100 times at 50 ms each, about five seconds plus idle time, for the next
            // started activity.
            for (int wait = 0; next == null && wait < 100; wait++) {
                idle(50);
                next = shadowOf(screen).getNextStartedActivity();
            }
        }
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void show(int n, Activity screen) throws Exception {
        System.out.println("screen " + n + ": " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root, "    ");
        // The bitmap has the decor view's laid-out size, so the PNG shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are numbered by step, as in "3-LoginActivity.png", so repeated screens do not
        // overwrite each other.
        File png = new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("    picture: " + png.getPath());
    }

    private static void print(View v, String indent) {
        // An invisible view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Prints the text, or the hint in brackets when the field is empty, or nothing when
            // there is neither.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (s.length() > 0) {
                System.out.println(indent + s);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first with the same indent at every level, so the output is a flat list in
                // layout order.
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
