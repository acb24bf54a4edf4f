package com.mivorio.dev763908.app1072948;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StreamStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (not a test of a job): runs the launcher in Robolectric, the phone here, with
 * the stream stub on loopback; opens the screen named by -Dscreen, taps the row numbered by
 * -Dtrack (from 0), and writes the window to target/start.png.
 * Run by the README's start command: mvn -q -Pstart test [-Dscreen=Audio625281 [-Dtrack=0]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * NATIVE graphics mode is needed so that drawing the window below gives real pixels for the
     * picture.
     */
    @Test
    public void start() throws Exception {
        StreamStub stub = StreamStub.start(new File("src/main/assets/audio"));
        Phone phone = new Phone();
        Activity activity = Screens.launch();
        System.out.println("Started " + activity.getClass().getName());
        String screen = System.getProperty("screen", "");
        // An empty value, or one starting with "$", counts as not given, as an unfilled ${screen}
        // placeholder would be.
        if (!screen.isEmpty() && !screen.startsWith("$")) {
            activity = Screens.open(activity, screen);
            phone.idle();
            System.out.println("Opened " + activity.getClass().getName());
            String track = System.getProperty("track", "");
            if (!track.isEmpty() && !track.startsWith("$")) {
                // A track value that is not a number makes parseInt throw.
                Screens.row(activity, Integer.parseInt(track)).performClick();
                // 500 ms lets playback start before its state is printed.
                phone.idle(500);
                System.out.println("Tapped row " + track + ": " + phone.audio.get().getState() + " "
                        + phone.audio.get().getNowPlayingText());
            }
        }
        View window = activity.getWindow().getDecorView();
        // The window must be laid out; a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working folder, and FileOutputStream fails if target is
        // missing.
        File file = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
        stub.stop();
    }
}
