/*
 * Robolectric tests that drive the editor as a user would. They pick a picture from the launcher,
 * open ProcessActivity with its background work first held back and then released, and paint with
 * touch events mapped from bitmap pixels to window points. ShareTest and Start also use the static
 * helpers picture, pick, openEditor, touch and stroke, so changing them changes those tests as
 * well. The assertions compare display_img pixel by pixel with img, mosaic_img and blur_img.
 */
package buyu.com.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** A picture of 2 px red and blue squares, as PNG so that its pixels stay exact. */
    static File picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This gives a 2 px checker. (0,0) and (1,1) are red; (2,0) is blue because 1+0 is
                // odd; (2,2) is red again because 1+1 is even.
                bitmap.setPixel(x, y, (x / 2 + y / 2) % 2 == 0 ? 0xffd03030 : 0xff3050d0);
            }
        }
        File file = File.createTempFile("picture", ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        return file;
    }

    static MainActivity pick(Uri answer) {
        // setup() takes the activity through create, start and resume, so the button exists and
        // takes clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pick).performClick();
        // This is the picker intent that MainActivity started, answered below as if the user had
        // chosen.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A null answer is sent as a cancel with no data, the path that must start nothing.
        shadowOf(main).receiveResult(pick, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                answer == null ? null : new Intent().setData(answer));
        return main;
    }

    /** Picks the file from the launcher and returns the editor once the HUD has closed. */
    static ProcessActivity openEditor(File file) {
        // MainActivity's onActivityResult has already run, so the next started activity is the
        // editor intent that carries the path.
        Intent editor = shadowOf(pick(Uri.fromFile(file))).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), editor.getComponent().getClassName());
        // AsyncTask work is queued rather than run, so the state before loading can be checked.
        // The override must be in place before the activity is built.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class, editor).setup().get();
        Dialog hud = ShadowDialog.getLatestDialog();
        // While the work is queued, the HUD is showing and blur_img has not been made yet.
        assertTrue(hud.isShowing() && activity.blur_img == null);
        // runAll does the background part. Idling the main looper then delivers the result on the
        // UI thread, which closes the HUD and sets the images.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hud.isShowing());
        assertTrue(activity.mosaic_img != null && activity.blur_img != null);
        return activity;
    }

    /** Touches DOWN, MOVEs and UP at the screen points over bitmap pixels (x, y); size is set at DOWN. */
    static void touch(ProcessActivity activity, int size, int y, int... xs) {
        int[] at = new int[2];
        // This is the image view's window offset. It is added below because dispatchTouchEvent
        // takes window coordinates.
        activity.iv_img.getLocationInWindow(at);
        for (int i = 0; i < xs.length; i++) {
            float[] point = {xs[i], y};
            // The image matrix maps a bitmap pixel to view coordinates, so callers give points in
            // bitmap pixels whatever the view's scale is.
            activity.iv_img.getImageMatrix().mapPoints(point);
            // The first point is DOWN, the last is UP and the others are MOVE. With a single x,
            // only DOWN is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i, action, point[0] + at[0], point[1] + at[1], 0));
            // The value is set after each event, so DOWN still sees the slider's earlier value and
            // only later events see size. brushSizeAtDownSetsTheStrokeWidth uses this to show that
            // the width is taken at DOWN.
            activity.seekBar.setValue(size);
        }
    }

    static void stroke(ProcessActivity activity, int y) {
        // Makes a horizontal stroke of width 50 from x 40 to 260 along row y. 50 matches the
        // editor's starting brush size, which sliderSetsBrushSize checks.
        touch(activity, 50, y, 40, 80, 120, 160, 200, 240, 260);
    }

    /** Rows outside top..bottom still show the original picture. */
    static void assertUnchangedOutside(ProcessActivity activity, int top, int bottom) {
        // y steps by one except at top, where it jumps to bottom. For 25 and 95, rows 0 to 25 and
        // 95 to the end are checked, and 26 to 94 are skipped.
        for (int y = 0; y < activity.imgHeight; y += y == top ? bottom - top : 1) {
            for (int x = 0; x < activity.imgWidth; x++) {
                assertEquals(activity.img.getPixel(x, y), activity.display_img.getPixel(x, y));
            }
        }
    }

    @Test
    public void pickedPicturesOpenAtTheirCompressedSize() throws Exception {
        // The test expects each side halved here: 1200x600 opens as 600x300 and 500x1920 as
        // 250x960, on img and on the derived bitmaps alike.
        ProcessActivity landscape = openEditor(picture(1200, 600));
        assertEquals(600, landscape.img.getWidth());
        assertEquals(300, landscape.blur_img.getHeight());
        ProcessActivity portrait = openEditor(picture(500, 1920));
        assertEquals(250, portrait.mosaic_img.getWidth());
        assertEquals(960, portrait.img.getHeight());
    }

    @Test
    public void contentPickOpensEditorAndCancelledPickDoesNothing() throws Exception {
        assertNull(shadowOf(pick(null)).getNextStartedActivity());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content stream is registered for the media URI, so MainActivity's copy reads the
        // 40x30 PNG. The width of 40 expected below shows that a small picture is not shrunk.
        shadowOf(Robolectric.setupActivity(MainActivity.class).getContentResolver())
                .registerInputStream(uri, new FileInputStream(picture(40, 30)));
        Intent editor = shadowOf(pick(uri)).getNextStartedActivity();
        assertEquals(40, Robolectric.buildActivity(ProcessActivity.class, editor).setup().get().img.getWidth());
    }

    @Test
    public void editorRecreatedAfterProcessDeathShowsThePicture() throws Exception {
        Intent editor = shadowOf(pick(Uri.fromFile(picture(40, 30)))).getNextStartedActivity();
        Field path = ProcessActivity.class.getDeclaredField("_filepath");
        path.setAccessible(true);
        path.set(null, null); // statics are gone with the killed process
        // setup with a Bundle passes saved state, as on recreation. With _filepath cleared, the
        // editor is expected to load the picture from the intent alone.
        assertEquals(40, Robolectric.buildActivity(ProcessActivity.class, editor).setup(new Bundle()).get().img.getWidth());
    }

    @Test
    public void sliderSetsBrushSize() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        assertEquals("50", activity.tv_brushSize.getText().toString());
        View slider = activity.seekBar;
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        // The touch point sits at 20% of the track between the paddings. With SeekBar's default
        // maximum of 100, that is value 20.
        float x = at[0] + slider.getPaddingLeft() + 0.2f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, at[1] + slider.getHeight() / 2f, 0));
        }
        assertEquals(20, activity.brushSize);
        assertEquals("20", activity.tv_brushSize.getText().toString());
    }

    @Test
    public void modeButtonsSwitchModeIconsAndLabels() throws Exception {
        ProcessActivity a = openEditor(picture(300, 200));
        View[][] views = {{a.iv_brush, a.tv_brush}, {a.iv_brush2, a.tv_brush2}, {a.iv_eraser, a.tv_eraser}};
        int[][] icons = {{R.drawable.icon_mosaic_brush_a, R.drawable.icon_mosaic_brush_b},
                {R.drawable.icon_mosaic_blur_a, R.drawable.icon_mosaic_blur_b},
                {R.drawable.icon_mosaic_eraser_a, R.drawable.icon_mosaic_eraser_b}};
        // The mode value for each row: mosaic brush 1, blur 2, eraser -1.
        int[] modes = {1, 2, -1};
        // Clicks blur, then eraser, then mosaic, so each button is seen both on and off.
        for (int on : new int[] {1, 2, 0}) {
            views[on][0].performClick();
            assertEquals(modes[on], a.mode);
            for (int i = 0; i < 3; i++) {
                // Only the active row shows its _b icon and blue label; the others keep _a and
                // white.
                assertEquals(icons[i][i == on ? 1 : 0], shadowOf(((android.widget.ImageView) views[i][0]).getDrawable()).getCreatedFromResId());
                assertEquals(i == on ? 0xff3f95c7 : 0xffffffff, ((android.widget.TextView) views[i][1]).getCurrentTextColor());
            }
        }
    }

    @Test
    public void backClosesEditor() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        activity.btn_back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mosaicStrokeTurnsWhatItCoversIntoFlatBlocks() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        stroke(activity, 60);
        // Checks 10 px blocks at x 60, 70, … 230 starting at row 50. Every pixel of a 10x10 block
        // must equal its first pixel, and that color must occur in the original block.
        for (int bx = 60; bx < 240; bx += 10) {
            int block = activity.display_img.getPixel(bx, 50);
            boolean fromBlock = false;
            for (int i = 0; i < 100; i++) {
                assertEquals(block, activity.display_img.getPixel(bx + i % 10, 50 + i / 10));
                fromBlock |= block == activity.img.getPixel(bx + i % 10, 50 + i / 10);
            }
            assertTrue(fromBlock);
        }
        assertUnchangedOutside(activity, 25, 95);
    }

    @Test
    public void blurStrokeSoftensWhatItCoversAndKeepsEarlierStrokes() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        stroke(activity, 40);
        // Keeps a copy after the first (mosaic) stroke to compare the upper half later.
        Bitmap first = activity.display_img.copy(Bitmap.Config.ARGB_8888, true);
        activity.iv_brush2.performClick();
        stroke(activity, 140);
        for (int x = 60; x < 240; x++) {
            assertEquals(activity.blur_img.getPixel(x, 140), activity.display_img.getPixel(x, 140));
            // Neighbouring blue channels must differ by less than 10. In the checker, red and blue
            // differ by far more in that channel: 0x30 against 0xd0.
            assertTrue(Math.abs((activity.display_img.getPixel(x, 140) & 0xff) - (activity.display_img.getPixel(x + 1, 140) & 0xff)) < 10);
        }
        // Rows 100 to 199 are zeroed in both bitmaps, so sameAs compares only rows 0 to 99. The
        // blur stroke at row 140 must leave the earlier stroke at row 40 as it was.
        first.setPixels(new int[300 * 100], 0, 300, 0, 100, 300, 100);
        activity.display_img.setPixels(new int[300 * 100], 0, 300, 0, 100, 300, 100);
        assertTrue(first.sameAs(activity.display_img));
    }

    @Test
    public void eraserStrokeBringsTheOriginalBack() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        stroke(activity, 100);
        activity.iv_eraser.performClick();
        // The eraser runs at the same width 50 from x 100 to 200 along row 100.
        touch(activity, 50, 100, 100, 150, 200, 200);
        // Checks 2000 pixels, x 100 to 199 on rows 90 to 109, which must all be back to img.
        for (int i = 0; i < 2000; i++) {
            assertEquals(activity.img.getPixel(100 + i % 100, 90 + i / 100), activity.display_img.getPixel(100 + i % 100, 90 + i / 100));
        }
        // x 60 was covered by the mosaic stroke but not by the eraser, so it still shows
        // mosaic_img.
        assertEquals(activity.mosaic_img.getPixel(60, 100), activity.display_img.getPixel(60, 100));
        assertUnchangedOutside(activity, 65, 135);
    }

    @Test
    public void brushSizeAtDownSetsTheStrokeWidth() throws Exception {
        ProcessActivity activity = openEditor(picture(300, 200));
        activity.iv_brush2.performClick();
        // The slider reads 20 at DOWN and 80 afterwards. The checks expect a band 20 wide around
        // row 100, so only the value at DOWN counts.
        activity.seekBar.setValue(20);
        touch(activity, 80, 100, 40, 150, 260);
        // Row 92 lies within 10 of the centre row, so it shows blur_img. Rows up to 88 and from
        // 112 stay unchanged.
        assertEquals(activity.blur_img.getPixel(150, 92), activity.display_img.getPixel(150, 92));
        assertUnchangedOutside(activity, 88, 112);
    }

    @Test
    public void publicHelpersGiveTheirSizes() throws Exception {
        Bitmap scaled = ProcessActivity.getScaledBitmap(picture(1200, 1600).getPath(), 400);
        // Scaling 1200x1600 so that the longer side is 400 gives 300x400, which keeps the 3:4
        // ratio.
        assertEquals(300, scaled.getWidth());
        assertEquals(400, scaled.getHeight());
        // zoomBitmap is expected to give exactly the size asked for, whatever the ratio: 300x400
        // becomes 90x60.
        Bitmap zoomed = ProcessActivity.zoomBitmap(scaled, 90, 60);
        assertEquals(90, zoomed.getWidth());
        assertEquals(60, zoomed.getHeight());
        byte[] jpeg = new ProcessActivity().Bitmap2Bytes(zoomed);
        assertEquals(90, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        Bitmap gray = Bitmap.createBitmap(8, 2, Bitmap.Config.ALPHA_8);
        // ALPHA_8 keeps only alpha, so every byte becomes 0x7f.
        gray.eraseColor(0x7f000000);
        IplImage image = new ProcessActivity().grayBitmapToIplImage(gray);
        assertEquals(1, image.nChannels());
        // The result has a single channel, and byte 9, in the second row, holds the same 0x7f.
        assertEquals(0x7f, image.getByteBuffer().get(9));
    }
}
