/*
 * A command-line entry point that starts CityServer, runs the nested Robolectric test Screen
 * through JUnitCore, and exits with 0 or 1 on its result. Screen sets up MainActivity and clicks
 * each id named in the press property. When a click starts an activity, it builds that screen with
 * the same intent. It then lays out the final screen at 480x800, saves it as a PNG and prints
 * every visible non-empty text.
 */
package tw.com.ralvobex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.server.CityServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the server replacement, launches the home screen under Robolectric, clicks the views
 * named in -Dpress (id names, comma separated; a screen that a click starts is launched in turn), then
 * writes the screen to target/screen.png and prints the texts shown.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // Keeps a server value passed with -D and sets the default only when none is given. This
        // happens before CityServer.start.
        System.setProperty("server", System.getProperty("server", "http://127.0.0.1:8099"));
        CityServer.start();
        Result result = JUnitCore.runClasses(Screen.class);
        // Prints each failure's stack trace; the exit code below reflects the same result.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // An empty property splits into one empty name, which is skipped.
            for (String name : System.getProperty("press", "").split(",")) {
                if (name.trim().isEmpty()) continue;
                // Resolves the id name by reflection on R.id. An unknown name throws
                // NoSuchFieldException and fails the test.
                int id = R.id.class.getField(name.trim()).getInt(null);
                activity.findViewById(id).performClick();
                // Runs the work the click posted, so any activity it starts is recorded before the
                // check below.
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component, such as a phone call, leaves the current screen in
                // place.
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The new screen replaces the current one for the remaining clicks.
                    activity = Robolectric.buildActivity(screen, next).setup().get();
                }
            }
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // EXACTLY forces a 480x800 layout whatever the content asks for.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist. try-with-resources closes the file even if
            // compress throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + activity.getClass().getName());
            print(root);
        }

        private static void print(View view) {
            // Skips invisible and gone views together with their whole subtrees.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
