/*
 * Sets up process-wide state before any activity runs: the share folder path, the WeChat
 * registration and the background remote-config fetch.
 */
package buyu.com.mosaic;

import android.app.Application;

import java.io.File;

import lib.RemoteManager;
import lib.WeixinManager;

public class UIApplication extends Application {

    /** Folder for shared pictures, ending in "/". */
    public static String mAppPath;

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(getExternalFilesDir(null), "share");
        // Creates the folder up front so later writes into mAppPath find it in place.
        dir.mkdirs();
        mAppPath = dir.getAbsolutePath() + "/";

        WeixinManager.sharedManager().init(this);
        RemoteManager.sharedManager().start(getString(R.string.remote_config_url));
    }
}
