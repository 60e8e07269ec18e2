/*
 * Shows the favorite paths passed in the intent as swipeable pages starting at the tapped
 * position, with buttons to favorite, save and share the visible picture. Each page is a new
 * TouchImageView filled by the shared ImageLoader, and creating a page also sets the favorite
 * toggle from whichever page is current at that moment. Save and share first snapshot the pager on
 * the UI thread into the shared bitmap field, then crop away pixels equal to 0 and write a PNG in
 * a background task; share also writes the image into a MediaStore row and offers it through a
 * chooser. Toggling a favorite on refreshes the grid through FavoriteGridViewActivity's static
 * adapter and sets RESULT_OK.
 */
package com.dorbevik.developers.nailart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import unnamed.FavoriteManager;
import unnamed.FavoritePaths;

public class FavoriteViewPagerActivity extends Activity implements
		View.OnClickListener {
	RelativeLayout mainLayout;
	private DisplayMetrics metrics;
	/**
	 * Index into favorites of the page to open, taken from the "id" extra.
	 */
	int currentPosition;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	/**
	 * Path of the page created last; the pager also creates neighbour pages, so this is not always
	 * the visible one.
	 */
	String currentFile;

	/**
	 * Holds the page view created last, which may be a neighbour of the visible page.
	 */
	TouchImageView currentImageView;

	Button backButton;

	Button saveButton, shareButton;
	TextView noteText;
	ToggleButton favoriteToggle;
	int screenWidth, screenHeight;
	FrameLayout editorLayout;

	/**
	 * Target of the latest save; SaveImageTask.onPostExecute passes it to the media scanner.
	 */
	private File imageFile;
	private InterstitialAd interstitialAd;
	/**
	 * Snapshot shared across threads: onPreExecute fills it, the background step replaces it with
	 * the cropped copy, and shareBitmap crops and writes it again.
	 */
	Bitmap bitmap;
	ProgressDialog progressDialog;
	String folderName;

	FavoriteManager favoriteManager;

	/**
	 * Replaced in onCreate by the list from the "thumb_clk" extra; getCount, createPage and the
	 * toggle listener all index into it.
	 */
	ArrayList<String> favorites = new ArrayList<String>();

	ExtendedViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favoriteviewpager);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admobentry));

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		initImageLoader();
		imageLoader = ImageLoader.getInstance();

		// Positions here match the grid's, since the grid passed its whole list.
		favorites = getIntent().getStringArrayListExtra("thumb_clk");

		favoriteManager = new FavoriteManager(this);
		Log.d("filepath", "thumbclick in_pager:" + favorites);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		editorLayout = (FrameLayout) findViewById(R.id.flEditor);

		ViewGroup.LayoutParams paramsEditor = editorLayout.getLayoutParams();
		paramsEditor.height = screenWidth;
		paramsEditor.width = screenHeight;

		folderName = getResources().getString(R.string.app_name);

		noteText = (TextView) findViewById(R.id.txt_note);
		mainLayout = (RelativeLayout) findViewById(R.id.ViewpagerMain);

		// Clicks on the root layout reach onClick but match no case there, so they do nothing.
		mainLayout.setOnClickListener(this);
		Animation entryAnim = AnimationUtils
				.loadAnimation(getApplicationContext(), R.anim.open_menu);
		noteText.setAnimation(entryAnim);

		viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		backButton = (Button) findViewById(R.id.main_mask_back);
		backButton.setOnClickListener(this);
		Intent i = getIntent();
		currentPosition = i.getExtras().getInt("id");

		// The adapter is attached before setCurrentItem, since the pager can only move to a
		// position its adapter provides.
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setPageMargin(10);
		viewPager.setCurrentItem(currentPosition);

		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		shareButton = (Button) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);

		favoriteToggle = (ToggleButton) findViewById(R.id.btn_fevorite);

		// Pages are created during layout, after this line, so the setChecked calls in createPage
		// reach this listener too.
		favoriteToggle.setOnCheckedChangeListener(new FavoriteCheckListener());

	}

	class FavoriteCheckListener implements
			android.widget.CompoundButton.OnCheckedChangeListener {

		/**
		 * Only a change to checked alters data: it saves the current page's path, updates the
		 * manager, pushes this list to the grid's adapter and sets RESULT_OK. Unchecking changes
		 * nothing here.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				String ipath = favorites.get(viewPager.getCurrentItem());

				FavoritePaths.save(getApplicationContext(), ipath);

				Log.d("filepath", ipath);

				favoriteManager.update();

				// Uses the static adapter of the grid screen; the grid then holds this pager's
				// list.
				FavoriteGridViewActivity.adapter.updateData(favorites);

				setResult(RESULT_OK);

			}
			FavoritePaths.load(FavoriteViewPagerActivity.this);

		}

	}

	/**
	 * Initialises the same singleton as the grid screen again, here with a 400 ms fade and no
	 * placeholders.
	 */
	private void initImageLoader() {
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400)).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(
				new WeakMemoryCache())
				.defaultDisplayImageOptions(displayOptions).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	class ImagePagerAdapter extends PagerAdapter {

		public int getCount() {
			return favorites.size();
		}

		/**
		 * The page key returned by instantiateItem is the page view itself.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		public View createPage(ViewGroup container, int position) {
			currentFile = favorites.get(position);

			Log.d("filepath","favorite in viewpager: "+currentFile);
			// The toggle follows the pager's current item, not the page being built: with page 2
			// showing, creating neighbour page 3 still checks favorites[2].
			String ipath = favorites.get(viewPager.getCurrentItem());

			Log.d("eq", "ipath " + ipath);
			// shouldUncheck true leaves the toggle off; otherwise it is turned on.
			if (favoriteManager.shouldUncheck(ipath)) {
				favoriteToggle.setChecked(false);
				Log.d("filepath", "Fav Viewpager Act ****.setChecked(false)");
			} else {
				favoriteToggle.setChecked(true);
				Log.d("filepath", "Fav Viewpager Act ****.setChecked(true)");
			}
			currentImageView = new TouchImageView(container.getContext());
			imageLoader.displayImage(currentFile,
					currentImageView, displayOptions);
			// The page is added to the container before it is returned as its own key.
			container.addView(currentImageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return currentImageView;

		}

		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView((View) object);
		}

		public int getItemPosition(Object object) {
			// always recreate pages on data change
			return POSITION_NONE;
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen; the grid is then started anew with CLEAR_TOP and CLEAR_TASK,
		// and RESULT_CANCELED is set, which the grid's onActivityResult handles like RESULT_OK.
		super.onBackPressed();
		Intent in = new Intent(this, FavoriteGridViewActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(in);
		setResult(RESULT_CANCELED, in);
		finish();
	}

	// crops the bitmap to the bounds of its non-transparent pixels;
	// a bound that is still -1 keeps its scan going
	public static Bitmap cropBitmap(Bitmap bitmap) {
		// Four scans, each stopping at the first column or row that holds a pixel other than 0,
		// which is fully transparent black. If every pixel is 0, all bounds stay -1, so x is -1
		// and createBitmap throws; each caller makes the call inside a try block.
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();

		int minX = -1;
		for (int i = 0; i < w && minX == -1; i++) {
			for (int j = 0; j < h; j++) {
				if (bitmap.getPixel(i, j) != 0) {
					minX = i;
					break;
				}
			}
		}
		int maxX = -1;
		for (int i = w - 1; i >= 0 && maxX == -1; i--) {
			for (int j = 0; j < h; j++) {
				if (bitmap.getPixel(i, j) != 0) {
					maxX = i;
					break;
				}
			}
		}
		int minY = -1;
		for (int j = 0; j < h && minY == -1; j++) {
			for (int i = 0; i < w; i++) {
				if (bitmap.getPixel(i, j) != 0) {
					minY = j;
					break;
				}
			}
		}
		int maxY = -1;
		for (int j = h - 1; j >= 0 && maxY == -1; j--) {
			for (int i = 0; i < w; i++) {
				if (bitmap.getPixel(i, j) != 0) {
					maxY = j;
					break;
				}
			}
		}

		// Example: opaque pixels in columns 3..8 and rows 2..6 give a crop at (3, 2) of size 6 x
		// 5. The width and height are max minus min, plus one.
		return Bitmap.createBitmap(bitmap, minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	// ///////Save Image/////////////
	class SaveImageTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			// The pager is captured on the UI thread, as views are not to be touched from
			// doInBackground. createBitmap copies the drawing cache, so it is turned off again.
			viewPager.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(viewPager.getDrawingCache());
			viewPager.setDrawingCacheEnabled(false);
			// The dialog cannot be cancelled by the user and is dismissed in onPostExecute.
			progressDialog = new ProgressDialog(FavoriteViewPagerActivity.this,
					R.style.MyTheme);
			progressDialog
					.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			progressDialog.setTitle("Image Save");
			progressDialog.setMessage("Progress...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The interstitial shows only if it has already loaded; the save goes on either way.
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}

		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// The folder is named after the app, at the root of external storage, and is created
			// if missing.
			File rootDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/" + folderName);

			rootDir.mkdirs();
			// The file is named after the current time in milliseconds; an existing file with that
			// name is deleted first.
			imageFile = new File(rootDir, "Image-" + System.currentTimeMillis()
					+ ".png");
			if (imageFile.exists()) {
				imageFile.delete();
			}
			try {
				// A failure in cropping or writing is only printed, and onPostExecute still runs
				// the scan and dismisses the dialog.
				bitmap = cropBitmap(bitmap);
				FileOutputStream out = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

				out.flush();
				out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is not read; onPostExecute uses the imageFile field instead.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// on gallery scanner
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(imageFile));
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment
								.getExternalStorageDirectory())));
			}

			progressDialog.dismiss();

		}

	}

	// //Share image///
	class ShareImageTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			// The pager is captured on the UI thread, as views are not to be touched from
			// doInBackground. createBitmap copies the drawing cache, so it is turned off again.
			viewPager.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(viewPager.getDrawingCache());
			viewPager.setDrawingCacheEnabled(false);
			progressDialog = new ProgressDialog(FavoriteViewPagerActivity.this,
					R.style.MyTheme);
			progressDialog
					.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			progressDialog.setTitle("Image Share");
			progressDialog.setMessage("Progress...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Writes the file and crops bitmap. shareBitmap then reads bitmap on the UI thread.
			saveImageToGallery();

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			shareBitmap();
		}

	}

	/**
	 * Called from ShareImageTask's background thread: picks an unused random name, replaces the
	 * shared bitmap with its cropped copy, writes it as PNG and asks the media scanner to index
	 * it.
	 */
	private void saveImageToGallery() {
		File rootDir = new File(Environment.getExternalStorageDirectory().toString()
				+ "/" + folderName);

		rootDir.mkdirs();
		Random rn = new Random();
		// 0 to 9999. A number that is taken is drawn again, e.g. a second 42 does not overwrite
		// Image-42.png.
		do {
			int imgNumber = rn.nextInt(10000);
			imageFile = new File(rootDir, "Image-" + imgNumber + ".png");
		} while (imageFile.exists());
		try {
			// shareBitmap crops this result again, which keeps the same bounds because its edge
			// rows and columns already hold pixels other than 0.
			bitmap = cropBitmap(bitmap);
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// runs on a background thread, so the toast goes to the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Image:saved in " + folderName + " Folder in sd card",
							Toast.LENGTH_LONG).show();
				}
			});

			out.flush();
			out.close();

			// on gallery scanner
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(imageFile));
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment
								.getExternalStorageDirectory())));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the UI thread from onPostExecute: inserts a new MediaStore image row, writes the
	 * bitmap as PNG into it and offers its content URI through a chooser; errors are only printed.
	 */
	private void shareBitmap() {
		Intent intent = new Intent(Intent.ACTION_SEND);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "title");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		try {
			OutputStream outstream = getContentResolver()
					.openOutputStream(uri);
			bitmap = cropBitmap(bitmap);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
			outstream.close();
			// Only a row that holds the image is shared.
			intent.setType("image/png");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, "Share Image"));
		} catch (Exception e) {
			System.err.println(e.toString());
		}

		// The dialog from ShareImageTask.onPreExecute closes here, after the chooser or a failure.
		progressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_mask_back:
			onBackPressed();
			break;
		case R.id.btn_save:
		// A new task object is made for each click, since an AsyncTask may execute only once.
		new SaveImageTask().execute();
			break;
		case R.id.btn_share:
		new ShareImageTask().execute();
			break;
		default:
			break;
		}

	}


}
