/*
 * Runs the app once under Robolectric. It starts a TestHost and binds its service to the
 * application, launches MicroCodingActivity with a launcher intent and lets the main looper run.
 * It then draws the window at 1280×800 into a PNG file. The host is stopped in finally, even when
 * launch or drawing fails.
 */
package com.braririo.android.microcoding_air;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in servers, builds the application and the
 * launcher activity as a tap on the app's icon does, and writes a screenshot of the window to
 * target/screens/home.png. Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // start returns the host itself, so the started host is kept for binding and stopping.
        TestHost host = new TestHost().start();
        try {
            host.bindService(RuntimeEnvironment.getApplication());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MicroCodingActivity.class.getName());
            // setup runs the create, start and resume callbacks, as a real launch does.
            MicroCodingActivity activity = Robolectric.buildActivity(MicroCodingActivity.class, launch).setup().get();
            // The condition never holds, so the call just gives startup work 500 ms to run before
            // drawing.
            TestHost.idleUntil(() -> false, 500);
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at a fixed size gives the views real bounds; without it,
            // draw would have nothing sized to paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 800);
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File shot = new File(TestHost.screensDir(), "home.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
