/*
 * Keeps one process-wide flag that is read from a JSON config over HTTP. start launches a plain
 * thread that downloads the body with 5 s timeouts, parses it and stores inReview. Callers poll
 * inReview(), which stays false until a valid answer arrives, and stays false if none does.
 */
package lib;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The remote config: fetched off the UI thread at start; not in review until it answers. */
public class RemoteManager {

    private static RemoteManager instance;
    /**
     * The flag is volatile because it is written on the worker thread and read on the UI thread.
     */
    private volatile boolean inReview;

    public static synchronized RemoteManager sharedManager() {
        if (instance == null) {
            instance = new RemoteManager();
        }
        return instance;
    }

    public void start(final String configUrl) {
        // The flag is reset before each fetch, so a restart reports false until the new answer
        // arrives.
        inReview = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            body.write(buffer, 0, n);
                        }
                    }
                    // A missing key or a non-boolean value gives false. Network or parse errors
                    // skip this line, so the flag keeps false.
                    inReview = new JSONObject(body.toString("UTF-8")).optBoolean("inReview", false);
                } catch (Exception e) {
                    Log.w("RemoteManager", "no remote config from " + configUrl + ": " + e);
                }
            }
        }).start();
    }

    public boolean inReview() {
        return inReview;
    }
}
