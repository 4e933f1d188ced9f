/*
 * Opens the home activity under Robolectric with native graphics and runs the services it started.
 * It then draws the decor view into a bitmap and writes that out as a PNG.
 */
package com.sytelix.android.tas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sytelix.android.tas.ui.TASHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app's launcher activity under Robolectric, does the host's part, and
 * writes a PNG of the screen to target/home.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Every media source reports a 300 ms duration and no preparation delay, so players can
        // prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        TASHomeActivity activity = Robolectric.buildActivity(TASHomeActivity.class).setup().get();
        // The services run before drawing, so what they post to the main thread is in the picture.
        TASHost.runStartedServices();

        View screen = activity.getWindow().getDecorView();
        // Setup has already laid out the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + file);
    }
}
