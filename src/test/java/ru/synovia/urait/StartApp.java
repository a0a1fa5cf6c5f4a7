/*
 * Runner looks on the classpath for Robolectric's native runtime library for this architecture
 * and, if found, sets robolectric.graphicsMode to NATIVE in a static block. start launches
 * SplashActivity, follows the intent it started to MainActivity, prints the first fragment's class
 * and the visible texts through print, then draws the decor view at 720 by 1280 into a PNG only
 * when NATIVE_GRAPHICS is true. A failure while drawing is printed, not thrown.
 */
package ru.synovia.urait;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.synovia.urait.core.TestMyApp;

/**
 * The start command (README): the API stand-in, then SplashActivity in Robolectric until
 * MainActivity shows; prints the texts of its first screen and writes target/start-screen.png
 * where the machine's native graphics allow.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /** Native graphics where Robolectric ships them for this machine (Linux x86_64), else the default. */
    public static class Runner extends RobolectricTestRunner {
        /**
         * The JVM reports amd64 where the library directory is named x86_64, hence the replace; a
         * missing resource leaves the flag false.
         */
        static final boolean NATIVE_GRAPHICS = ClassLoader.getSystemResource("native/linux/"
                + System.getProperty("os.arch").replace("amd64", "x86_64") + "/librobolectric-nativeruntime.so") != null;

        static {
            if (NATIVE_GRAPHICS)
                System.setProperty("robolectric.graphicsMode", GraphicsMode.Mode.NATIVE.name());
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        System.out.println("API stand-in: http://127.0.0.1:" + TestMyApp.server().port() + "/");
        Waits.until("MainActivity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        // A fragment in the container marks the first screen as shown.
        Waits.until("the first screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
        print(root);
        if (!Runner.NATIVE_GRAPHICS) {
            System.out.println("No screenshot: Robolectric has no native graphics for this machine");
            return;
        }
        try {
            // The view is measured and laid out explicitly at 720 by 1280, the bitmap's size, so
            // the draw has bounds to paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } catch (Throwable e) {
            System.out.println("No screenshot on this machine: " + e);
        }
    }

    /**
     * Walks the tree depth-first, skipping a view that is not VISIBLE together with all its
     * children, and prints each non-empty TextView text with a two-space indent.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
