/*
 * Renders the launcher activity's window into a PNG file. The launch intent comes from the package
 * manager, its component class is loaded by name and built through the full Robolectric lifecycle,
 * and the main looper is advanced 3 s. The decor view is then measured and laid out again at its
 * current size and drawn into a bitmap, which is written out.
 */
package com.cyratia.stracks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Start command, not a test: launches the manifest's launcher activity in Robolectric as Android
 * would, lets it run a few ticks and saves the main screen as target/main-screen.png.
 * Run: mvn test -Dtest=MainScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
public class MainScreenLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyratia.stracks");
        // The unchecked cast lets Robolectric build whatever class the manifest names, without a
        // compile-time reference to it.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View view = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at the view's current width and height, then laying it out, gives
        // every child a layout at that size before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        // With NATIVE graphics mode, drawing fills the ARGB_8888 bitmap with real pixels. PNG is
        // lossless, so the quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen: " + png.getAbsolutePath());
    }
}
