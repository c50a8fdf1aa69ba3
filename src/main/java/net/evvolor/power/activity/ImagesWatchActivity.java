/*
 * Shows a swipeable full-screen gallery of images whose paths arrive as a string array extra under
 * IMAGE_PATHS, with an "n/total" counter. onCreate makes the system bars translucent on KitKat and
 * later, binds the views, then loads the paths; a missing or empty array finishes the activity.
 * The inner adapter loads each page with Glide into a PhotoView that it keeps in a list for reuse,
 * and onPageSelected keeps the counter in step with the pages.
 */
package net.evvolor.power.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.evvolor.power.R;
import net.evvolor.power.util.DisplayUtil;
import net.evvolor.power.view.HackyViewPager;
import net.evvolor.power.view.photoview.PhotoView;

public class ImagesWatchActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	public static final String IMAGE_PATHS = "image_path";
	private HackyViewPager viewPager;
	private TextView indexText;

	private String[] imagePaths;
	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams winParam = window.getAttributes();
			// The flags are OR'd into the window attributes before setContentView runs.
			winParam.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.activity_images_watch);
		initViews();
		loadImages();
	}

	private void loadImages() {
		// This field must be set before the adapter is built, because the adapter's constructor
		// reads it for the counter.
		imagePaths = getIntent().getStringArrayExtra(IMAGE_PATHS);

		if ((imagePaths == null) || (imagePaths.length == 0)) {
			finish();
			return;
		}
		adapter = new PhotoPagerAdapter(imagePaths);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
	}

	private void initViews() {
		viewPager = findViewById(R.id.pager);
		indexText = findViewById(R.id.tv_index);
	}

	/**
	 * Keeps every PhotoView it creates; destroyItem only detaches a page, so the same view is
	 * reused when its position returns.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		private ArrayList<PhotoView> photoViews;

		private String[] paths;

		private int screenHeight;

		private int screenWidth;

		public PhotoPagerAdapter(String[] paths) {
			this.paths = paths;
			screenHeight = DisplayUtil.getScreenHeight(ImagesWatchActivity.this);
			screenWidth = DisplayUtil.getScreenWidth(ImagesWatchActivity.this);
			photoViews = new ArrayList<PhotoView>();
			indexText.setText("1/" + imagePaths.length);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return paths.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView;
			// Reuses the view at this list index if the list is that long; otherwise a new view is
			// created and appended.
			if (photoViews.size() > position) {
				photoView = photoViews.get(position);
			} else {
				photoView = new PhotoView(container.getContext());

				photoViews.add(photoView);
			}

			// Paths are trimmed before loading, and the placeholder shows until the image arrives.
			Glide.with(ImagesWatchActivity.this).load(paths[position].trim()).fitCenter().placeholder(R.drawable.ic_def_bg).into(photoView);
			container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Each page's key object is its view itself.
			return view == object;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Positions are zero-based, so position 2 of 5 shows "3/5".
		indexText.setText((position + 1) + "/" + imagePaths.length);
	}

}
