/*
 * Shows the saved favorite image paths as a grid of thumbnails, each a third of the screen wide,
 * and opens the tapped one in FavoriteViewPagerActivity. onCreate loads the paths into the static
 * thumbPaths list, builds the adapter, then sets up the ImageLoader singleton that getView uses to
 * fill each cell. The static thumbPaths and adapter fields are reached from the pager screen,
 * which calls adapter.updateData, and the request code 7 result refreshes the grid again on
 * return. Interstitial and banner ads are requested in onCreate, and the interstitial is shown
 * after navigation only if it has finished loading.
 */
package com.dorbevik.developers.nailart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import unnamed.FavoritePaths;

public class FavoriteGridViewActivity extends Activity {
	/**
	 * Static so FavoriteViewPagerActivity and the adapter share one list; getCount and getView
	 * read this list, not the adapter's paths field.
	 */
	static ArrayList<String> thumbPaths;
	/**
	 * Static so FavoriteViewPagerActivity can call updateData on the grid; it holds the adapter of
	 * the grid screen created most recently.
	 */
	static ImageAdapter adapter;
	/**
	 * Set to the display size in onCreate, then overwritten by the ImageAdapter constructor with
	 * the cell size used for every grid item.
	 */
	int screenWidth, screenHeight;
	String currentPath;

	private DisplayMetrics metrics;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	private InterstitialAd interstitialAd;

	/**
	 * super finishes this screen, then MainNailArtActivity starts with CLEAR_TOP and CLEAR_TASK,
	 * so it becomes the only activity in a new task.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent in = new Intent(this, MainNailArtActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(in);
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actiity_favorite_grid);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admobentry));

		AdRequest adRequest = new AdRequest.Builder().build();
		// The same request is reused for the banner below; the interstitial loads asynchronously,
		// so isLoaded can still be false at the first navigation.
		interstitialAd.loadAd(adRequest);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(adRequest);

		// Cleared again in both onStop and onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		thumbPaths = FavoritePaths.load(this);
		GridView imageGrid = (GridView) findViewById(R.id.gridView1);
		// Building the adapter overwrites screenWidth and screenHeight, so the display size read
		// above no longer holds after this line.
		adapter = new ImageAdapter(this, thumbPaths);
		imageGrid.setAdapter(adapter);
		adapter.updateData(thumbPaths);

		// getView needs imageLoader and displayOptions; the grid asks for views only when it lays
		// out, after onCreate returns, so setting them here is still in time.
		initImageLoader();
		imageGrid.setOnItemClickListener(new ItemClickListener());

		Button backButton = (Button) findViewById(R.id.main_mask_back);
		backButton.setOnClickListener(new BackClickListener());

	}

	/**
	 * Builds per-image options (placeholder while loading and on failure, memory and disk caching,
	 * power-of-two downsampling, RGB_565 pixels, 200 ms fade) and initialises the ImageLoader
	 * singleton with a weak-reference memory cache; the pager screen also initialises the same
	 * singleton with its own options.
	 */
	private void initImageLoader() {
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_circle)
				.showImageOnFail(R.drawable.loading_circle)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(200)).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(
				new WeakMemoryCache())
				.defaultDisplayImageOptions(displayOptions).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

	}

	// adapter
	public class ImageAdapter extends BaseAdapter {
		public Activity activity;
		ArrayList<String> paths;
		private LayoutInflater inflater = null;

		public ImageAdapter(Activity activity, ArrayList<String> paths) {
			this.activity = activity;
			this.paths = paths;
			inflater = activity.getLayoutInflater();
			// Cell size comes from a third of the display width: a 1080 px wide screen gives cells
			// 360 px wide and 373 px tall, 13 px added to the height.
			int width = activity.getResources().getDisplayMetrics().widthPixels / 3;

			screenWidth = width;
			screenHeight = width + 13;
		}

		@Override
		public int getCount() {
			return thumbPaths.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the path; item ids equal positions too.
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		/**
		 * Replaces the held list and makes the grid redraw its cells.
		 */
		public void updateData(ArrayList<String> newPaths) {
			paths = newPaths;
			notifyDataSetChanged();
		}

		public class ViewHolder {
			ImageView thumbView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A cell is inflated and sized only when there is no recycled view; the ViewHolder in
			// the tag saves a findViewById on each reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sub_cat_img_raw, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						screenWidth, screenHeight));

				holder.thumbView = (ImageView) convertView
						.findViewById(R.id.ivpip_tiny);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Starts an asynchronous load of this position's path into the cell, showing the
			// loading placeholder first; currentPath only records the last path requested.
			currentPath = thumbPaths.get(position);
			imageLoader.displayImage(currentPath, holder.thumbView,
					displayOptions);

			return convertView;
		}

	}

	// Item click listener
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// To display grid in view pager on current position
			Intent intent = new Intent(getApplicationContext(),
					FavoriteViewPagerActivity.class);
			// The pager reads "id" as its start page and "thumb_clk" as its list of paths, so its
			// positions match this grid.
			intent.putExtra("id", position);
			intent.putExtra("thumb_clk", thumbPaths);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 7 is the one onActivityResult checks before refreshing the grid.
			startActivityForResult(intent, 7);
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		}

	}

	// on click event on back button
	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	// for refreshing gridview data
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both RESULT_OK and RESULT_CANCELED with request code 7 refresh the grid from thumbPaths,
		// so a return from the pager updates it whether or not a favorite was toggled.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 7:
				adapter.updateData(thumbPaths);
				break;

			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 7:
				adapter.updateData(thumbPaths);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onStop() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Frees the loader's memory cache and stops its pending loads; the null check covers
		// imageLoader never having been set.
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();
			imageLoader.stop();
		}

		super.onDestroy();
	}

}
