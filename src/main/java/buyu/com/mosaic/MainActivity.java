/*
 * Lets the user pick an image with the system picker, turns the reply into a file path and passes
 * that path to ProcessActivity. A click starts the pick intent, onActivityResult filters the
 * reply, and toPath either uses a file path directly or first copies the content into the app
 * cache.
 */
package buyu.com.mosaic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    /**
     * onActivityResult matches this code, so only replies to this pick are handled.
     */
    private final int REQUEST_CODE_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing starts for a cancelled pick, a reply to another request code, or a reply with no
        // URI. EditorTest checks that a cancel opens no activity.
        if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        String path = toPath(data.getData());
        // toPath gives null when the copy fails, so the launcher stays where it is.
        if (path != null) {
            ProcessActivity.startProcess(this, path);
        }
    }

    /** A file: answer is used as it is; a content: answer is copied into the cache folder. */
    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The name is always the same, so each content pick overwrites the copy from the previous
        // one.
        File file = new File(getCacheDir(), "picked.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // The content is copied in 8 KB chunks until read reports the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure to open, read or write is logged and turned into a null path.
            Log.w("MainActivity", "cannot read " + uri, e);
            return null;
        }
    }
}
