/*
 * Holds one IWXAPI for the app and builds image share requests from a file path plus thumbnail
 * bytes. init must run first because it sets api. UIApplication calls it at start. The two public
 * senders differ only in the scene they pass to sendImageReq.
 */
package lib;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import buyu.com.mosaic.R;

/** Sends pictures to WeChat through its OpenSDK; init() registers the app id from the settings. */
public class WeixinManager {

    private static WeixinManager instance;
    private IWXAPI api;

    public static synchronized WeixinManager sharedManager() {
        if (instance == null) {
            instance = new WeixinManager();
        }
        return instance;
    }

    /**
     * The app id comes from string resources and is used both to create the API and to register
     * the app with it.
     */
    public void init(Context context) {
        String appId = context.getString(R.string.weixin_app_id);
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    /** To a friend (session). */
    public boolean sendImageReqToWeixin(String path, byte[] thumb, String title, String description) {
        return sendImageReq(path, thumb, title, description, SendMessageToWX.Req.WXSceneSession);
    }

    /** To Moments (timeline). */
    public boolean sendImageReqToSquare(String path, byte[] thumb, String title, String description) {
        return sendImageReq(path, thumb, title, description, SendMessageToWX.Req.WXSceneTimeline);
    }

    private boolean sendImageReq(String path, byte[] thumb, String title, String description, int scene) {
        WXImageObject imageObject = new WXImageObject();
        // The image goes by path, not by bytes, so the file must still exist when WeChat reads it.
        imageObject.setImagePath(path);
        WXMediaMessage message = new WXMediaMessage(imageObject);
        message.thumbData = thumb;
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time-based transaction tag separates one request from the next.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        // The result is sendReq's answer. ShareTest shows that no activity is started when WeChat
        // is not installed.
        return api.sendReq(req);
    }
}
