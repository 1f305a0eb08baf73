package com.ovpnspider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (kept out of the test run):
 * mvn -q test -Dtest=StartApp [-Ddata=FOLDER] [-Dtap=ROW]
 * serves FOLDER/servers.json (default stubs/data), prints the rows that the screen shows and writes
 * target/screen.png; with -Dtap it taps that row, prints its states until connected, taps it again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Harness harness = new Harness(new File(System.getProperty("data", "stubs/data")), true);
        MainActivity activity = harness.launch();
        printRows(harness);

        int tap = Integer.getInteger("tap", 0);
        if (tap > 0) {
            String connected = activity.getString(R.string.CONNECTED);
            String[] shown = {""};
            harness.tap(tap);
            Harness.waitFor(() -> {
                if (!harness.row(tap).equals(shown[0]))
                    System.out.println("tapped: " + (shown[0] = harness.row(tap)));
                return shown[0].endsWith("| " + connected);
            });
            harness.tap(tap);
            System.out.println("tapped again: " + harness.row(tap));
        }

        Harness.waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: target/screen.png");
        harness.stop();
    }

    private static void printRows(Harness harness) {
        if (harness.list().getCount() == 1)
            System.out.println("rows: none, the screen shows \"" + harness.controller.get().getString(R.string.no_servers) + "\"");
        for (int position = 1; position < harness.list().getCount(); position++)
            System.out.println("row " + position + ": " + harness.row(position));
    }
}
