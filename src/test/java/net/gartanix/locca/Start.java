/*
 * Builds MainActivity from a launcher intent, prints whether each of seven named card views is
 * visible, then renders the window's decor view into a bitmap and saves it as a PNG file.
 */
package net.gartanix.locca;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README), not a test: launches MainActivity under Robolectric as the launcher does,
 * prints which cards show and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, resume and visible, so views are laid
        // out before they are read and drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String[] cards = {"card_enable", "card_clock", "card_permission", "card_permission_draw",
                "card_accessibility", "card_uninstall", "card_rate"};
        for (String card : cards) {
            // An unknown card name gives id 0, findViewById returns null, and the next line
            // throws.
            View view = activity.findViewById(activity.getResources().getIdentifier(card, "id", activity.getPackageName()));
            // INVISIBLE and GONE both print as hidden.
            System.out.println(card + (view.getVisibility() == View.VISIBLE ? ": shown" : ": hidden"));
        }
        View root = activity.getWindow().getDecorView();
        // At xhdpi's 2x density, the 360x640 dp screen is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
