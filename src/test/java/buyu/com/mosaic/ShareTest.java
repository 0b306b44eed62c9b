/*
 * Robolectric tests for the save button's action sheet and for what each row does. They cover
 * sharing to a WeChat friend or to Moments, saving to the album with its ad, and the remote review
 * flag hiding the ads. WeChat is simulated by installing a package that the OpenSDK accepts, and
 * the request it would receive is read back from the extras of the started intent.
 */
package buyu.com.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import lib.RemoteManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Paints a stroke, presses save and chooses the sheet's row with the given text; returns the sheet. */
    static Dialog choose(ProcessActivity activity, String text) {
        EditorTest.stroke(activity, 100);
        activity.btn_save.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet is the LinearLayout that MMAlert set as content, so its children are the title
        // row, one row per item and the cancel row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row with matching text is clicked. The title row has no listener, so only item
            // rows and the cancel row close the sheet.
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                rows.getChildAt(i).performClick();
            }
        }
        assertFalse(sheet.isShowing());
        return sheet;
    }

    /** Shares without WeChat, then with it, and returns the request that WeChat received. */
    static Intent shareToWeChat(String item) throws Exception {
        ProcessActivity activity = EditorTest.openEditor(EditorTest.picture(1000, 500));
        choose(activity, item);
        // With no WeChat installed, nothing is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The signature that the OpenSDK expects is read from its own field, so the fake package
        // below carries a matching signing signature.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        choose(activity, item);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The extras are read back as the SDK wrote them into the request: the image path here and
        // the thumbnail bytes below.
        String path = request.getStringExtra("_wximageobject_imagePath");
        // The saved copy lies in the share folder and is named by 14 digits plus .jpg.
        assertTrue(path.matches(UIApplication.mAppPath + "\\d{14}\\.jpg"));
        assertEquals(1000, BitmapFactory.decodeFile(path).getWidth());
        byte[] thumb = request.getByteArrayExtra("_wxobject_thumbdata");
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // A 1000x500 picture gives a 300x150 thumbnail: width 300 with the ratio kept.
        assertEquals(300, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        return request;
    }

    @Test
    public void saveOpensSheetWithIconsAndCancelDoesNothing() throws Exception {
        ProcessActivity activity = EditorTest.openEditor(EditorTest.picture(300, 200));
        Dialog sheet = choose(activity, "取消");
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        String[] items = {"分享", "微信好友", "微信朋友圈", "保存到相册", "取消"};
        int[] icons = {0, R.mipmap.share_weixin, R.mipmap.share_square, R.mipmap.edit_save_btn, 0};
        // There are five rows, title and cancel included, and only the three item rows carry
        // icons.
        assertEquals(items.length, rows.getChildCount());
        for (int i = 0; i < items.length; i++) {
            TextView row = (TextView) rows.getChildAt(i);
            assertEquals(items[i], row.getText().toString());
            assertEquals(icons[i], icons[i] == 0 ? 0 : shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        // Cancel opens no new dialog, writes no file into the share folder and inserts nothing
        // into MediaStore.
        assertSame(sheet, ShadowDialog.getLatestDialog());
        assertEquals(0, new File(UIApplication.mAppPath).list().length);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void shareToFriendSendsSessionRequest() throws Exception {
        // Scene 0 is the friend session.
        assertEquals(0, shareToWeChat("微信好友").getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void shareToMomentsSendsTimelineRequest() throws Exception {
        // Scene 1 is the Moments timeline.
        assertEquals(1, shareToWeChat("微信朋友圈").getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void saveToAlbumInsertsScansAndShowsAd() throws Exception {
        ProcessActivity activity = EditorTest.openEditor(EditorTest.picture(300, 200));
        // Outside review, the banner holds one ad view and takes up height.
        assertEquals(1, activity.bv.getChildCount());
        assertTrue(activity.bannerContainer.getHeight() > 0);
        choose(activity, "保存到相册");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The sheet has been dismissed, so the latest dialog, which is showing, is a new one
        // opened after the save.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inReviewHidesBannerAndAd() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/config.json", exchange -> {
            // 18 is the byte length of the body written below.
            exchange.sendResponseHeaders(200, 18);
            exchange.getResponseBody().write("{\"inReview\": true}".getBytes());
            exchange.close();
        });
        server.start();
        RemoteManager.sharedManager().start("http://localhost:" + server.getAddress().getPort() + "/config.json");
        // The fetch runs on RemoteManager's own thread, so the flag is polled for at most 500 × 20
        // ms = 10 s.
        for (int i = 0; i < 500 && !RemoteManager.sharedManager().inReview(); i++) {
            Thread.sleep(20);
        }
        server.stop(0);
        ProcessActivity activity = EditorTest.openEditor(EditorTest.picture(300, 200));
        assertEquals(0, activity.bannerContainer.getHeight());
        assertEquals(0, activity.bv.getChildCount());
        Dialog sheet = choose(activity, "保存到相册");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // No dialog opened after the save, so the sheet is still the latest.
        assertSame(sheet, ShadowDialog.getLatestDialog());
    }
}
