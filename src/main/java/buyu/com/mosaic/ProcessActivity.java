/*
 * Loads a photo, lets the user paint mosaic, blur or restore strokes over it with a finger, and
 * then shares or saves the result. onCreate decodes a downsampled copy into img, and initImages
 * builds a mutable display_img plus same-sized mosaic_img and blur_img on a background thread.
 * Every touch event goes through dispatchTouchEvent to onPathEvent, which maps screen points into
 * image pixels with getPosition4Img and grows the current stroke. updateMosaic then masks the
 * layer for the current mode with that stroke and draws it onto display_img, so the edits build up
 * there. onClickShare hands display_img to the share, save and ad code.
 */
package buyu.com.mosaic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.MMAlert;
import lib.RemoteManager;
import lib.WeixinManager;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

public class ProcessActivity extends Activity {

    /**
     * One action per share-sheet entry; onClickShare keeps these in a list whose indexes line up
     * with the list of menu items.
     */
    public static interface Operator{
        public void work();
    }

    private String filepath;
    /**
     * Written by startProcess and read by the next onCreate, so it outlives the Intent that
     * started the activity.
     */
    private static String _filepath;
    /**
     * Downsampled source photo; its width and height size every other layer and give the image
     * side of the touch mapping.
     */
    Bitmap img;
    ImageView iv_img, iv_brush, iv_brush2, iv_eraser;
    TextView tv_brush, tv_brush2, tv_brushSize, tv_eraser;
    Button btn_back, btn_save;
    /**
     * Blocky copy of img at full size, built once by initImages.
     */
    Bitmap mosaic_img;
    Bitmap blur_img;
    /**
     * Scratch layer created on first use and reused; after each update it holds the effect only
     * where the current stroke covers it.
     */
    Bitmap mosaic_layer;
    /**
     * Mutable working image that all strokes are drawn into; this is the bitmap that is shared or
     * saved.
     */
    Bitmap display_img;
    /**
     * Stroke mask, rebuilt as a new transparent bitmap on every updateMosaic call.
     */
    Bitmap touch_layer;
    Path touchPath;
    /**
     * Gets the same points as touchPath and also carries the stroke's width and brush/eraser flag;
     * only this copy is drawn.
     */
    MyPath mytouchPath;
    List<Path> touchPaths;
    List<Path> erasePaths;
    /**
     * Strokes that updateMosaic draws into the mask; every ACTION_UP clears it, so it normally
     * holds only the stroke in progress.
     */
    List<MyPath> Paths;
    int imgWidth, imgHeight;
    Slider seekBar;
    int mode = 1; //1:brush 2:blur -1:eraser
    /**
     * Stroke width in image pixels; it starts at 50 to match the slider's first value.
     */
    int brushSize = 50;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    private KProgressHUD hud;

    /**
     * Path of the last JPEG written by a share method.
     */
    String fileCameraPath;
    ViewGroup bannerContainer;
    BannerView bv;
    InterstitialAD iad;



    /**
     * The path travels in a static field, and onCreate copies it. The Intent carries it too, for
     * an activity recreated after its process was killed.
     */
    public static void startProcess(Activity from, String path){
        _filepath = path;
        Intent intent = new Intent(from, ProcessActivity.class);
        intent.putExtra("filepath", path);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_img);

        fileCameraPath = new String();

        iv_img = (ImageView) findViewById(R.id.iv_img);
        iv_brush = (ImageView) findViewById(R.id.iv_brush);
        iv_brush2 = (ImageView) findViewById(R.id.iv_brush2);
        iv_eraser = (ImageView) findViewById(R.id.iv_erase);
        tv_brushSize = (TextView) findViewById(R.id.tv_brush_size);
        tv_eraser = (TextView) findViewById(R.id.tv_erase);
        tv_brush = (TextView) findViewById(R.id.tv_brush);
        tv_brush2 = (TextView) findViewById(R.id.tv_brush2);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_back = (Button) findViewById(R.id.btn_back);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        seekBar = (Slider) findViewById(R.id.seekbar);

        // The static value wins; the Intent extra is used only when the static field is null, as
        // in a fresh process.
        filepath = _filepath != null ? _filepath : getIntent().getStringExtra("filepath");

        // The image size is read at once because the touch mapping and every layer depend on it.
        img = compressImageFromFile(filepath);
        imgWidth = img.getWidth();
        imgHeight = img.getHeight();

        iv_img.setImageBitmap(img);

        seekBar.setValue(50);
        seekBar.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int i) {
                // Reads the slider itself rather than the callback argument; strokes that have
                // already started keep the size they took at ACTION_DOWN.
                brushSize = seekBar.getValue();
                tv_brushSize.setText(Integer.toString(brushSize));
            }
        });

        touchPaths = new ArrayList<Path>();
        erasePaths = new ArrayList<Path>();
        Paths = new ArrayList<MyPath>();
        mode = 1;
        // The three tool buttons each set mode and mark themselves with the blue highlight colour,
        // turning the other two white.
        iv_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = -1;
                iv_eraser.setImageResource(R.drawable.icon_mosaic_eraser_b);
                iv_brush.setImageResource(R.drawable.icon_mosaic_brush_a);
                iv_brush2.setImageResource(R.drawable.icon_mosaic_blur_a);
                tv_brush.setTextColor(0xffffffff);
                tv_brush2.setTextColor(0xffffffff);
                tv_eraser.setTextColor(0xff3f95c7);
            }
        });
        iv_brush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                iv_eraser.setImageResource(R.drawable.icon_mosaic_eraser_a);
                iv_brush.setImageResource(R.drawable.icon_mosaic_brush_b);
                iv_brush2.setImageResource(R.drawable.icon_mosaic_blur_a);
                tv_brush.setTextColor(0xff3f95c7);
                tv_eraser.setTextColor(0xffffffff);
                tv_brush2.setTextColor(0xffffffff);
            }
        });
        iv_brush2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                iv_eraser.setImageResource(R.drawable.icon_mosaic_eraser_a);
                iv_brush.setImageResource(R.drawable.icon_mosaic_brush_a);
                iv_brush2.setImageResource(R.drawable.icon_mosaic_blur_b);
                tv_brush.setTextColor(0xffffffff);
                tv_brush2.setTextColor(0xff3f95c7);
                tv_eraser.setTextColor(0xffffffff);
            }
        });

        bannerContainer = (ViewGroup) this.findViewById(R.id.banner);
        this.bv = new BannerView(this, ADSize.BANNER, "YOUR_AD_APP_ID", "YOUR_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(int i) {
                Log.i("AD_DEMO", "BannerNoAD，eCode=" + i);
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        bannerContainer.addView(bv);
        // The banner loads only when RemoteManager reports no review; otherwise its container
        // collapses to zero height.
        if(!RemoteManager.sharedManager().inReview()) {
            bv.loadAD();
        }
        else{
            ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
            params.height = 0;
            bannerContainer.setLayoutParams(params);
        }




        // Runs last because it reads img, which is decoded above.
        initImages();
    }

    private Bitmap compressImageFromFile(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight; no pixels are
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 960f;
        float ww = 576f;
        int be = 1;
        // A landscape image wider than 576 is sampled by width, and a portrait image taller than
        // 960 by height. A square image matches neither branch and stays at 1. For example,
        // 3000x2000 gives 3000/576 = 5; the decoder rounds inSampleSize down to a power of two, so
        // it decodes 750x500.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        return bitmap;
    }

    /**
     * Picks a sample factor of longer side / dstWidth; for example, 4000x3000 with dstWidth 1000
     * gives 4. When the longer side is below dstWidth the factor is 0, which the decoder treats as
     * 1.
     */
    public static Bitmap getScaledBitmap(String fileName, int dstWidth)

    {

        BitmapFactory.Options localOptions = new BitmapFactory.Options();

        localOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(fileName, localOptions);

        int originWidth = localOptions.outWidth;

        int originHeight = localOptions.outHeight;

        // width resized first

        if (originWidth > originHeight)

        {

            localOptions.inSampleSize = originWidth/dstWidth;

        }

        // height resized first

        else

        {

            localOptions.inSampleSize = originHeight/dstWidth;

        }

        localOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(fileName, localOptions);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first so buttons and the slider still get their events. Every event
        // is then also fed to the stroke logic, and true is returned whatever happened.
        super.dispatchTouchEvent(ev);

        final int action = ev.getAction();

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        onPathEvent(action, x, y);
        return true;
    }

    /**
     * Maps a touch point to image pixels, assuming the image is drawn aspect-fit and centred in
     * iv_img. It subtracts the view's offset within its parent, then the letterbox margin, then
     * scales by ratio. Example: a 1080x1440 view showing a 750x500 image fills the width, so ratio
     * is 750/1080 ≈ 0.694, the shown height is 720 and top = 360. A touch at dx 540, dy 720 maps
     * to (375, 250), the image centre. Points in the margins map outside the image, and drawing
     * clips them.
     */
    Point getPosition4Img(int x, int y){
        Point ret = new Point();

        int ivtop = iv_img.getTop();
        int ivleft = iv_img.getLeft();

        int dx = x - ivleft;
        int dy = y - ivtop;

        int ivWidth = iv_img.getWidth();
        int ivHeight = iv_img.getHeight();

        // The image fills the view along the axis where its aspect ratio is more extreme; ratio is
        // image pixels per view pixel along that axis.
        float ivratio = (float) ivWidth/ivHeight;
        float imgratio = (float) imgWidth/imgHeight;

        float ratio;
        if( imgratio < ivratio){
            //height is filled
            ratio = (float) imgHeight/ivHeight;
        }
        else{
            //width is filled
            ratio = (float) imgWidth/ivWidth;
        }
        int left = (int)(ivWidth - (float)imgWidth/ratio)/2;
        int top = (int)(ivHeight - (float)imgHeight/ratio)/2;
        System.out.println("x: " + dx + " y:" + dy + " ratio:" + ratio);
        ret.set((int)((dx-left)*ratio), (int)((dy-top)*ratio));
        return ret;
    }

    public void onPathEvent(int action, int x, int y) {
        Point p = getPosition4Img(x, y);

        int imgX = p.x;
        int imgY = p.y;

        // Each ACTION_DOWN starts a fresh stroke whose size is fixed from brushSize. Modes 1 and 2
        // both count as painting (touchOrEraser true), and the eraser stores false.
        if (action == MotionEvent.ACTION_DOWN) {
            touchPath = new Path();
            touchPath.moveTo(imgX, imgY);

            mytouchPath = new MyPath();
            mytouchPath.moveTo(imgX, imgY);
            if(mode>0) {
                touchPaths.add(touchPath);

                mytouchPath.touchOrEraser = true;
                mytouchPath.size = brushSize;
                Paths.add(mytouchPath);
            }
            else{
                erasePaths.add(touchPath);

                mytouchPath.touchOrEraser = false;
                mytouchPath.size = brushSize;
                Paths.add(mytouchPath);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Each move redraws the whole stroke so far, so display_img follows the finger.
            touchPath.lineTo(imgX, imgY);
            mytouchPath.lineTo(imgX, imgY);

            updateMosaic();
            iv_img.invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            // In brush or blur mode the last point is drawn, and then Paths is cleared. The stroke
            // is already in display_img, so the next stroke starts with an empty mask.
            if(mode>0) {
                touchPath.lineTo(imgX, imgY);
                mytouchPath.lineTo(imgX, imgY);
                updateMosaic();

                Paths.clear();
                iv_img.invalidate();
            }
            else{
                touchPaths.clear();
                Paths.clear();
            }
        }
        System.out.println("done...");

    }



    /**
     * Draws the current strokes into a mask and blends the layer for the
     * current mode (original, mosaic or blur) through it onto the displayed image.
     */
    public void updateMosaic(){
        // Recycling and recreating the mask leaves it fully transparent, so strokes from earlier
        // calls don't show through.
        if(touch_layer!=null){
            touch_layer.recycle();
        }
        touch_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        if(mosaic_layer==null) {
            mosaic_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Canvas canvas = new Canvas(touch_layer);

        for(MyPath path:Paths){
            if(path.touchOrEraser){
                // CornerPathEffect with radius equal to the width rounds the corners between touch
                // samples; round joins and caps make the ends circular.
                paint.setPathEffect(new CornerPathEffect(path.size));
                paint.setStrokeWidth(path.size);
                paint.setColor(0xffffffff);
                paint.setXfermode(null);
                canvas.drawPath(path, paint);
            }
            else{
                paint.setPathEffect(new CornerPathEffect(path.size));
                paint.setStrokeWidth(path.size);
                paint.setColor(0xffffffff);

                paint.setXfermode(null);
                canvas.drawPath(path, paint);
            }
        }

        canvas.setBitmap(mosaic_layer);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        // The layer is chosen by the current mode, not by each path's flag. The eraser (-1) paints
        // the original img back, which undoes earlier mosaic or blur inside the stroke.
        if(mode==-1){
            canvas.drawBitmap(img, 0f, 0f, null);
        }else if(mode==1){
            canvas.drawBitmap(mosaic_img, 0f, 0f, null);
        }else if(mode==2){
            canvas.drawBitmap(blur_img, 0f, 0f, null);
        }

        paint.reset();
        paint.setAntiAlias(true);
        // DST_IN keeps the layer's pixels only where the mask has alpha, so everything outside the
        // stroke becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(touch_layer, 0f, 0f, paint);
        paint.setXfermode(null);
        iv_img.setImageBitmap(mosaic_layer);


        // Drawn with the default source-over mode, so only the stroked area of display_img changes
        // and earlier edits stay.
        canvas.setBitmap(display_img);
        canvas.drawBitmap(mosaic_layer, 0, 0, null);
        iv_img.setImageBitmap(display_img);
        iv_img.invalidate();
    }


    public void initImages() {
        // The spinner can't be cancelled, and it covers the screen while the layers that
        // updateMosaic needs are built.
        hud = KProgressHUD.create(ProcessActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("初始化图像中...")
                .setDetailsLabel("初始化图像中...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A drawable copy is needed because BitmapFactory returns an immutable bitmap by
                // default, and a Canvas can't draw into one.
                display_img = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(display_img);
                canvas.drawBitmap(img, 0, 0, null);
                canvas.setBitmap(null);

                IplImage srcIplImage = bitmapToIplImage(display_img);

                // Shrinking to 1/10 and scaling back with nearest-neighbour interpolation
                // turns each cell into a flat block about 10 px wide. For example, 1000x750 goes
                // to 100x75 and back.
                IplImage smallIplImage = IplImage.create(img.getWidth()/10, img.getHeight()/10, opencv_core.IPL_DEPTH_8U, 3);
                IplImage mosaicIplImage = IplImage.create(img.getWidth(), img.getHeight(), opencv_core.IPL_DEPTH_8U, 3);
                opencv_imgproc.cvResize(srcIplImage, smallIplImage, opencv_imgproc.CV_INTER_NN);
                opencv_imgproc.cvResize(smallIplImage, mosaicIplImage, opencv_imgproc.CV_INTER_NN);
                smallIplImage.release();
                mosaic_img = IplImageToBitmap(mosaicIplImage);


                // A Gaussian blur with a 31x31 kernel (param2 0 repeats param1). mosaicIplImage is
                // reused as the output only after mosaic_img has copied its pixels out.
                opencv_imgproc.cvSmooth(srcIplImage, mosaicIplImage, opencv_imgproc.CV_GAUSSIAN, 31, 0, 0, 0);
                blur_img = IplImageToBitmap(mosaicIplImage);

                mosaicIplImage.release();
                srcIplImage.release();



                return true;
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                // onPostExecute runs on the UI thread, so dismissing the spinner here is allowed.
                hud.dismiss();
            }
        };
        task.execute();


    }


    /**
     * Expects a three-channel 8-bit image. Converting to four channels adds an opaque alpha byte,
     * and four-byte pixels leave no padding at the row ends, so the buffer layout matches the
     * ARGB_8888 bitmap byte for byte. The temporary image is released here, but the caller still
     * owns the input image.
     */
    public Bitmap IplImageToBitmap(IplImage iplImage) {
        Bitmap bitmap = Bitmap.createBitmap(iplImage.width(), iplImage.height(),
                Bitmap.Config.ARGB_8888);
        IplImage tmp = IplImage.create(bitmap.getWidth(),
                bitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 4);

        opencv_imgproc.cvCvtColor(iplImage, tmp, opencv_imgproc.CV_BGR2BGRA);

        ByteBuffer buffer = tmp.getByteBuffer();
        bitmap.copyPixelsFromBuffer(buffer);

        tmp.release();
        return bitmap;
    }

    /**
     * The bitmap's bytes are copied as they are, in R,G,B,A order, into an image labelled BGRA.
     * BGRA2BGR then only drops the alpha byte, so the channels stay in RGB order. IplImageToBitmap
     * keeps that order on the way back, so colours survive the round trip. The caller must release
     * the result.
     */
    public IplImage bitmapToIplImage( Bitmap bitmap) {
        IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 4);
        IplImage result = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 3);
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());

        opencv_imgproc.cvCvtColor(iplImage, result, opencv_imgproc.COLOR_BGRA2BGR);
        iplImage.release();
        return result;
    }

    /**
     * The bitmap must use one byte per pixel, such as ALPHA_8, for its pixels to fit the
     * single-channel buffer; the caller must release the image.
     */
    public IplImage grayBitmapToIplImage(Bitmap bitmap){
        IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 1);
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
        return iplImage;
    }



    /**
     * Scales each axis on its own to exactly w by h, with filtering on; it does not keep the
     * aspect ratio.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        return newbmp;
    }

    public byte[] Bitmap2Bytes(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 86; used for the thumbnail bytes handed to WeixinManager.
        image.compress(Bitmap.CompressFormat.JPEG, 86, baos);
        return baos.toByteArray();
    }

    public void shareToSquare(Bitmap resultImage) {

        try {
            // The thumbnail fits inside 300x300 with the aspect kept; for example, 750x500 gives a
            // scale of min(0.4, 0.6) = 0.4, so 300x200.
            double dThumb = 300;
            double dScale = Math.min(dThumb / resultImage.getWidth(),
                    dThumb / resultImage.getHeight());
            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(dt);
            // The file name is a timestamp to the second, so two shares in the same second write
            // to the same file.
            fileCameraPath = UIApplication.mAppPath
                    + date + ".jpg";
            FileOutputStream out = new FileOutputStream(fileCameraPath);
            resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
            out.close();
            Bitmap bThumb = zoomBitmap(resultImage,
                    (int) (resultImage.getWidth() * dScale),
                    (int) (resultImage.getHeight() * dScale));
            WeixinManager.sharedManager().sendImageReqToSquare(
                    fileCameraPath, Bitmap2Bytes(bThumb), "", "");
        } catch (Throwable e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same steps as shareToSquare: write the full JPEG, build a thumbnail of at most 300 px, then
     * call the send request for friends rather than for the square.
     */
    public void shareToWeixin(Bitmap resultImage){
        try {
            double dThumb = 300;
            double dScale = Math.min(dThumb / resultImage.getWidth(),
                    dThumb / resultImage.getHeight());
            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(dt);
            fileCameraPath = UIApplication.mAppPath
                    + date + ".jpg";
            FileOutputStream out = new FileOutputStream(fileCameraPath);
            resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
            out.close();
            Bitmap bThumb = zoomBitmap(resultImage,
                    (int) (resultImage.getWidth() * dScale),
                    (int) (resultImage.getHeight() * dScale));
            WeixinManager.sharedManager().sendImageReqToWeixin(
                    fileCameraPath, Bitmap2Bytes(bThumb), "", "");
        } catch (Throwable e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void onClickShare() {
        ArrayList<MMAlert.ItemType> itemsList = new ArrayList<MMAlert.ItemType>();
        // Each entry added below is paired with the callback added right after it, so a tapped
        // index picks the matching action.
        final ArrayList<Operator> callbackList = new ArrayList<>();
        MMAlert.ItemType it = MMAlert.newItemType();
        it.item = "微信好友";
        it.iconId = R.mipmap.share_weixin;
        itemsList.add(it);
        callbackList.add(new Operator() {
            public void work() {
                try {
                    shareToWeixin(display_img);
                } catch (Throwable e) {
                }
            }
        });

        it = MMAlert.newItemType();
        it.item = "微信朋友圈";
        it.iconId = R.mipmap.share_square;
        itemsList.add(it);
        callbackList.add(new Operator() {
            public void work() {
                shareToSquare(display_img);
            }
        });

        it = MMAlert.newItemType();
        it.item = "保存到相册";
        it.iconId = R.mipmap.edit_save_btn;
        itemsList.add(it);
        callbackList.add(new Operator() {
            public void work() {
                // Inserts the current display_img into the system gallery through the MediaStore.
                MediaStore.Images.Media.insertImage(getContentResolver(), display_img, "title", "description");

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File("/sdcard/Boohee/image.jpg"))));
                Toast.makeText(ProcessActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                // An interstitial ad follows a save only when RemoteManager reports no review.
                if(!RemoteManager.sharedManager().inReview()) {
                    showAD();
                }
            }
        });

        MMAlert.ItemType[] items = new MMAlert.ItemType[itemsList.size()];
        itemsList.toArray(items);
        MMAlert.showAlert(this, "分享", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON,
                items, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // Indexes past the callback list, such as any extra button the sheet adds,
                        // do nothing.
                        if(whichButton<callbackList.size()) {
                            callbackList.get(whichButton).work();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates the interstitial on first use and keeps it, so later calls reuse the same ad object.
     */
    private InterstitialAD getIAD() {
        if (this.iad == null) {
            this.iad = new InterstitialAD(this, "YOUR_AD_APP_ID", "YOUR_INTERSTITIAL_POS_ID");
        }
        return this.iad;
    }

    private void showAD() {
        // Each call replaces the listener, and the ad is shown from onADReceive only once loading
        // has finished. The bare iad field below is safe to use only because getIAD here has just
        // set it.
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(int arg0) {
                Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + arg0);
            }

            @Override
            public void onADReceive() {
                iad.show();
            }
        });
        iad.loadAD();
    }

    /**
     * Same load flow as showAD, except that a loaded ad is shown as a popup window instead of full
     * screen.
     */
    private void showAsPopup() {
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(int arg0) {
                Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + arg0);
            }

            @Override
            public void onADReceive() {
                iad.showAsPopupWindow();

            }
        });
        iad.loadAD();
    }

}
