/*
 * Reuses EditorTest's helpers to open the editor on a real picture, then renders the editor
 * window's decor view into a bitmap and saves it as a PNG screenshot.
 */
package buyu.com.mosaic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its Android host: the launcher's pick is answered with the picture
 * given as -Dpicture, and the editor's screen is written to target/editor.png once its images are ready.
 * Run by the README's start command only; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Thread.sleep(1000); // as a user takes a moment at the launcher, the remote config can answer
        ProcessActivity editor = EditorTest.openEditor(new File(System.getProperty("picture")));
        // The decor view has been laid out by Robolectric, so its width and height give the size
        // of the whole screen.
        View screen = editor.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing onto a Canvas backed by the bitmap captures the views as they stand, banner
        // included.
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/editor.png");
    }
}
