/*
 * Shows a swipeable, full-screen gallery of image files whose paths arrive in the launching
 * intent, starting at the page given by the "id" extra. Each page is a zoomable view filled from
 * the file, and the favorite toggle is set from FavoriteManager as pages are built. Save and share
 * both capture what the pager currently draws, trim its zero-valued border and write a PNG into a
 * folder named after the app on external storage. Share also copies the image into a new
 * MediaStore row and opens a chooser. The capture passes from the UI thread to a background thread
 * and back through the shared bitmap field.
 */
package com.dorbevik.developers.nailart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obtevo.TouchImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import unnamed.FavoriteManager;
import unnamed.FavoritePaths;

public class ViewPagerActivity extends Activity implements OnClickListener {
    ExtendedViewPager viewPager;
    TextView noteText;
    RelativeLayout mainLayout;
    Button saveButton;
    Button shareButton;
    ToggleButton favoriteButton;
    Button backButton;
    FrameLayout editorLayout;
    /**
     * Holds the view built most recently by createPageView. The pager also builds neighbouring
     * pages, so this is not always the page on screen.
     */
    TouchImageView currentImageView;
    public ArrayList<String> imagePaths = new ArrayList<String>();
    public ArrayList<String> pathList = new ArrayList<String>();
    ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

    int screenWidth;
    int screenHeight;

    /**
     * Written by both save paths and read by the media-scan step that follows, so two tasks
     * running at once can overwrite each other's file reference.
     */
    private File savedImageFile;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private DisplayMetrics displayMetrics;
    ProgressDialog progressDialog;
    // The interstitial ad.
    private InterstitialAd interstitialAd;
    String appName;
    /**
     * Like currentImageView, this tracks the last page created, not the page shown.
     */
    String currentPath;
    /**
     * Index into imagePaths of the first page to show.
     */
    int currentPosition;
    FavoriteManager favoriteManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);

        // Loaded once per activity. SaveImageTask shows it only if loading has already finished,
        // so an ad that is still loading is skipped.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admobentry));
        // Load the interstitial ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        initImageLoader();
        imageLoader = ImageLoader.getInstance();
        // Requires the extras "listPath" and "id". A missing list makes getCount fail, and missing
        // extras make extras.getInt fail.
        imagePaths = this.getIntent().getStringArrayListExtra("listPath");
        // The display size in pixels drives the editor frame below. On a 1080×1920 screen, the
        // frame gets height 1080 and width 1920, because the values are assigned crosswise.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        editorLayout = (FrameLayout) findViewById(R.id.flEditor);
        LayoutParams layoutParams = editorLayout.getLayoutParams();
        layoutParams.height = screenWidth;
        layoutParams.width = screenHeight;
        appName = getResources().getString(R.string.app_name);
        noteText = (TextView) findViewById(R.id.txt_note);
        mainLayout = (RelativeLayout) findViewById(R.id.ViewpagerMain);
        // Taps on the background layout reach onClick but match no button id, so they fall to the
        // default case and do nothing.
        mainLayout.setOnClickListener(this);
        Animation entryAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_menu);
        noteText.setAnimation(entryAnim);

        viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        backButton = (Button) findViewById(R.id.main_mask_back);
        backButton.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        currentPosition = extras.getInt("id");
        Log.d("filepath", "ViewPager CurrentItem id: " + currentPosition);
        // The adapter must be set before setCurrentItem, or the pager has no pages to move to.
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setPageMargin(10);
        viewPager.setCurrentItem(currentPosition);
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        favoriteManager = new FavoriteManager(this);
        favoriteButton = (ToggleButton) findViewById(R.id.btn_fevorite);
        // Installed last, so favoriteManager already exists when the first pages are created.
        favoriteButton.setOnCheckedChangeListener(new FavoriteCheckListener());
    }

    /**
     * Builds the display options: memory and disk caching, power-of-two downsampling, RGB_565
     * pixels and a 400 ms fade-in. It then initialises the shared ImageLoader singleton with a
     * weak-reference memory cache and those options as defaults.
     */
    private void initImageLoader() {
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_circle)
                .showImageOnFail(R.drawable.loading_circle).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(400))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(options).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Each page is a freshly created view that doubles as the adapter's key object, so no separate
     * page records are kept.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public int getCount() {
            // Page count follows the path list passed in, so an empty list gives a pager with no
            // pages.
            return imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity is the correct match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are discarded rather than reused; a page that comes back into range is built
            // again.
            container.removeView((View) object);
        }

        public View createPageView(ViewGroup container, int position) {
            // Side effect: records the path of the page being built, which later methods can read.
            currentPath = imagePaths.get(position);
            // The toggle state comes from the pager's current item, while the image comes from
            // position. When a neighbour is prebuilt, the two refer to different paths.
            String ipath = imagePaths.get(viewPager.getCurrentItem());
            Log.d("eq", "ipath " + ipath);
            // shouldUncheck returning false means the path counts as a favorite, so the toggle is
            // checked.
            if (!favoriteManager.shouldUncheck(ipath)) {
                favoriteButton.setChecked(true);
                Log.d("filepath", "btnFavorite.setChecked(true)");
            } else {
                favoriteButton.setChecked(false);
                Log.d("filepath", "btnFavorite.setChecked(false)");
            }

            currentImageView = new TouchImageView(container.getContext());
            Log.d("filepath", "fileNameArr item path= " + currentPath);
            Options decodeOptions = new Options();
            decodeOptions.inPreferredConfig = Config.ARGB_8888;
            // The file is decoded synchronously at full ARGB_8888 quality. That shows something
            // straight away, before the loader below takes over the same view with its own
            // options.
            Bitmap bmp = BitmapFactory.decodeFile(currentPath, decodeOptions);

            currentImageView.setImageBitmap(bmp);
            // The loader runs asynchronously with the options from initImageLoader, which use
            // RGB_565 and downsampling. The view may therefore end up with a lighter copy of the
            // same file.
            imageLoader.displayImage(currentPath, currentImageView, options);
            container.addView(currentImageView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            return currentImageView;
        }
    }

    /**
     * Reached both by the system back key and by the on-screen back button through onClick. The
     * caller receives RESULT_CANCELED with an empty intent.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    // Trims the bitmap to the bounds of its non-zero pixels; a value of -1 marks "not found yet"
    public static Bitmap cropBitmap(Bitmap bitmap) {
        // Example: a 10×8 bitmap whose non-zero pixels fill columns 2 to 5 and rows 1 to 3 gives
        // left 2, right 5, top 1, bottom 3. The result is a 4×3 crop. Each outer loop stops as
        // soon as its edge is found.
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        int left = -1;
        for (int x = 0; x < w && left == -1; x++) {
            for (int y = 0; y < h; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    left = x;
                    break;
                }
            }
        }

        int right = -1;
        for (int x = w - 1; x >= 0 && right == -1; x--) {
            for (int y = 0; y < h; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    right = x;
                    break;
                }
            }
        }

        int top = -1;
        for (int y = 0; y < h && top == -1; y++) {
            for (int x = 0; x < w; x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    top = y;
                    break;
                }
            }
        }

        int bottom = -1;
        for (int y = h - 1; y >= 0 && bottom == -1; y--) {
            for (int x = 0; x < w; x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    bottom = y;
                    break;
                }
            }
        }

        // The found bounds are inclusive, so the width and height count both edges.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Called from ShareImageTask.doInBackground, so it runs off the UI thread. It expects the
     * bitmap field to already hold the capture from onPreExecute, and it replaces that field with
     * the cropped copy.
     */
    private void saveImage() {
        File rootDir = new File(Environment.getExternalStorageDirectory()
                .toString() + "/" + appName);
        // mkdirs returns false when the folder already exists; the result is ignored, and a real
        // failure shows up as an exception when the stream opens.
        rootDir.mkdirs();
        // The name uses a random number from 0 to 9999. A number that is taken is drawn again,
        // so no earlier image is overwritten.
        do {
            savedImageFile = new File(rootDir, "Image-"
                    + new Random().nextInt(10000) + ".png");
        } while (savedImageFile.exists());
        try {
            // Crops the capture that ShareImageTask.onPreExecute took.
            bitmap = cropBitmap(bitmap);
            FileOutputStream fos = new FileOutputStream(savedImageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // runs on a background thread, so the toast goes to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Image:saved in " + appName + " Folder in sd card",
                            Toast.LENGTH_LONG).show();
                }
            });
            fos.flush();
            fos.close();
            // From KitKat on, only the new file is queued for the media scanner. Earlier versions
            // broadcast a media-mounted event for the whole storage root instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(savedImageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both tasks. onPreExecute fills it on the UI thread, background work crops it in
     * place, and ShareImageTask.onPostExecute reads the cropped result.
     */
    Bitmap bitmap;

    @Override
    public void onClick(View v) {
        // Every click starts a new task, even while another is running. Concurrent tasks share the
        // bitmap and savedImageFile fields.
        switch (v.getId()) {
            case R.id.btn_save:
                new SaveImageTask().execute();
                break;

            case R.id.btn_share:
                new ShareImageTask().execute();
                break;

            case R.id.main_mask_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Only the checked state stores anything; unchecking leaves the saved favorites as they are.
     * The listener also fires when createPageView changes the checked state in code.
     */
    class FavoriteCheckListener implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                String filePath = imagePaths.get(viewPager.getCurrentItem());
                // The path is stored first, then the manager is refreshed so later shouldUncheck
                // calls see it.
                FavoritePaths.save(ViewPagerActivity.this, filePath);
                favoriteManager.update();
                Log.d("filepath", "favorite image selected : " + filePath);
            }
        }

    }

    /**
     * Saves the visible page as a cropped PNG. The capture happens on the UI thread, the write in
     * the background, and the media-scan notice and dialog dismissal back on the UI thread.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            // The pager is captured on the UI thread, as views are not to be touched from
            // doInBackground. createBitmap copies the drawing cache, so it is turned off again.
            viewPager.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(viewPager.getDrawingCache());
            viewPager.setDrawingCacheEnabled(false);
            // The dialog cannot be cancelled by the user, so only onPostExecute closes it.
            progressDialog = new ProgressDialog(ViewPagerActivity.this, R.style.MyTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setTitle("Image Save");
            progressDialog.setMessage("Progress...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File rootDir = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/" + appName);
            rootDir.mkdirs();
            // Named by the current time in milliseconds, unlike saveImage's random number. An
            // existing file with the same name is deleted and then rewritten.
            savedImageFile = new File(rootDir, "Image-"
                    + System.currentTimeMillis() + ".png");
            if (savedImageFile.exists()) {
                savedImageFile.delete();
            }
            try {
                bitmap = cropBitmap(bitmap);
                FileOutputStream fos = new FileOutputStream(savedImageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Bitmap result type is not used; onPostExecute works from the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Uses the same version split as saveImage. It runs on the UI thread after the write,
            // even if the write failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(savedImageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Shares the visible page. It captures the pager the same way as SaveImageTask, lets saveImage
     * write a file in the background, then publishes the bitmap through MediaStore.
     */
    class ShareImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            viewPager.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(viewPager.getDrawingCache());
            viewPager.setDrawingCacheEnabled(false);
            progressDialog = new ProgressDialog(ViewPagerActivity.this, R.style.MyTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setTitle("Image Share");
            progressDialog.setMessage("Progress...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Besides its own PNG for sharing, this leaves a randomly named copy in the app folder
            // and shows the saved toast.
            saveImage();
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Intent share = new Intent(Intent.ACTION_SEND);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, "title");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Creates an empty image row with only a title and MIME type; the bitmap bytes are
            // streamed into it below.
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream outstream;
                outstream = getContentResolver().openOutputStream(uri);
                // Relies on saveImage having already run in doInBackground, which crops this field.
                // Cropping an image that is already cropped changes nothing unless it still has
                // zero edges.
                bitmap = cropBitmap(bitmap);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                outstream.close();
                // Only a row that holds the image is shared.
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Image"));
            } catch (Exception e) {
                // Any failure in opening, writing or starting the chooser is only printed, and the
                // dialog is still dismissed after it.
                System.err.println(e.toString());
            }
            progressDialog.dismiss();
        }
    }
}
