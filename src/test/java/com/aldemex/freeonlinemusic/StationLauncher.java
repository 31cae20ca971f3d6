/*
 * The main method runs this class's single test through JUnitCore, prints the trace of every
 * failure and exits with 0 only on success. The test opens the station through StationHost. It
 * then prints the adapter's rows, clicks play and drains the started services so the playing title
 * and state can be read. Finally it draws the decor view into a bitmap and writes it as PNG.
 */
package com.aldemex.freeonlinemusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: opens a station (-Dstation=Radio2427NN, Radio242711 by default) through its
 * launcher intent under Robolectric, with the radio stand-in, plays its first track, prints what
 * the screen shows and saves it to target/STATION.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationLauncher {
    public static void main(String[] args) {
        // The station comes from a system property read inside the test, so it has to be set
        // before the JVM starts.
        final Result result = new JUnitCore().run(StationLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final String station = System.getProperty("station", "Radio242711");
        final StationHost host = new StationHost();
        final Activity activity = host.open(host.launcher(station));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        System.out.println(activity.getTitle() + ": " + adapter.getItemCount() + " tracks");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + adapter.getItem(i).title + "  " + adapter.getItem(i).uri);
        }
        // The click only queues a start request; runServices must run before the track title and
        // the playback state reflect it.
        activity.findViewById(R.id.play).performClick();
        host.runServices();
        System.out.println("Playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " (" + host.audio.getPlaybackState() + ")");
        final View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With the native graphics mode set on
        // the class, drawing fills it with real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target directory must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + station + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/" + station + ".png");
    }
}
