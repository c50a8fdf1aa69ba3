/*
 * Hosts a four-page tabbed screen (pictures, music, video, files) whose pages are built from
 * SpecialPathTrashItem groups read out of a SparseArray held by SingletonHolder. onCreate sets the
 * layout, and initViews then builds the fragments through createFragments, wires the ViewPager and
 * tab strip, and opens the page named by the ext_default extra. When the user leaves by back or by
 * the up arrow, each page's buildResultItem goes into a result Intent under its EXT_KEY constant,
 * and the Intent is returned with RESULT_OK. The four fragment fields are shared by
 * createFragments, the adapter and onBackPressed.
 */
package net.evvolor.power.module.clean;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.module.clean.cache.CleanPrefs;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;
import net.evvolor.power.util.SingletonHolder;
import net.evvolor.power.view.PagerSlidingTabStrip;

public class WxFileMgrActivity extends BaseActivity
{
	/**
	 * Intent extra keys. EXT_KEY_DEFAULT is read as the starting page index; the other four name
	 * the result extras that onBackPressed sets.
	 */
	public static final String EXT_KEY_DEFAULT = "ext_default";
	public static final String EXT_KEY_PIC = "ext_pic";
	public static final String EXT_KEY_VIDEO = "ext_video";
	public static final String EXT_KEY_FILE = "ext_file";
	public static final String EXT_KEY_MUSIC = "ext_music";
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	/**
	 * Page index from the ext_default extra, 0 when it is absent. Indexes 0 to 3 follow the order
	 * pic, music, video, file, so 2 opens the video page.
	 */
	private int defaultPage;
	/**
	 * Set first by createFragments and replaced by FragmentAdapter.instantiateItem. onBackPressed
	 * calls into all four, so they must be non-null by the time back is pressed.
	 */
	private TrashImageFragment picFragment;
	private TrashFileFragment musicFragment;
	private TrashImageFragment videoFragment;
	private TrashFileFragment fileFragment;

	/**
	 * Takes four item groups out of the shared array and wraps each in a page fragment. The fixed
	 * order here is what the adapter, getPageTitle and the casts in instantiateItem rely on. When
	 * the array is missing, an empty one stands in, so every get returns null and each fragment is
	 * given null.
	 */
	private ArrayList<Fragment> createFragments()
	{
		int type;

		Intent intent = getIntent();
		// get the scanned items, with defaults.
		SingletonHolder<SparseArray> wrapper = SingletonHolder.getInstance(SparseArray.class);
		SparseArray<SpecialPathTrashItem> rootItems = wrapper.getValue();

		if (rootItems == null) {
			rootItems = new SparseArray<>();
		}

		// get item
		// - pic
		type = 2;
		// Keys 2, 3, 5 and 7 are the numbers WeixinScanner uses as flags for its image, audio,
		// video and whole-directory groups.
		SpecialPathTrashItem picItem = rootItems.get(type);
		// - music
		type = 3;
		SpecialPathTrashItem musicItem = rootItems.get(type);
		// - video
		type = 5;
		SpecialPathTrashItem videoItem = rootItems.get(type);
		// - file
		type = 7;
		SpecialPathTrashItem fileItem = rootItems.get(type);

		// Runs only after the four gets, since by then the items are already held in locals.
		SingletonHolder.getInstance(SparseArray.class).clear();

		// get the default page to show.
		defaultPage = intent.getIntExtra(EXT_KEY_DEFAULT, 0);

		// create fragments with the items.
		picFragment = TrashImageFragment.newInstance(picItem);
		musicFragment = TrashFileFragment.newInstance(musicItem);
		videoFragment = TrashImageFragment.newInstance(videoItem);
		fileFragment = TrashFileFragment.newInstance(fileItem);

		// List order sets the page positions: 0 pic, 1 music, 2 video, 3 file.
		ArrayList<Fragment> fragments = new ArrayList<>();
		fragments.add(picFragment);
		fragments.add(musicFragment);
		fragments.add(videoFragment);
		fragments.add(fileFragment);
		return fragments;
	}

	/**
	 * Must run after setContentView. createFragments runs inside the adapter constructor call and
	 * sets defaultPage, which is why setCurrentItem comes last.
	 */
	private void initViews()
	{
		// 初始化标题栏
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		viewPager = findViewById(R.id.viewpager);
		FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), createFragments());
		viewPager.setAdapter(adapter);

		tabStrip = findViewById(R.id.tabLayout);
		tabStrip.setViewPager(viewPager);

		viewPager.setCurrentItem(defaultPage);
	}

	/**
	 * Collects one result per page. A null from buildResultItem leaves that extra out and skips
	 * the time update. RESULT_OK is set even when no extra was added, and the last clean time is
	 * written once for each non-null page.
	 */
	@Override public void onBackPressed()
	{
		// 创建一个返回用的意图
		Intent intent = new Intent();
		// 得到图片清理组件返回的数据
		SpecialPathTrashItem item = picFragment.buildResultItem();
		// 判断结果是否为空，如果为空就不需要执行下面的语句
		if (item != null) {
			// 将结果传送给意图
			intent.putExtra(EXT_KEY_PIC, (Parcelable) item);
			// 记录一下上次执行某一个清理的时间
			CleanPrefs.setLastCleanTime(this, System.currentTimeMillis());
		}
		// 得到音乐清理组件返回的数据
		item = musicFragment.buildResultItem();
		// 判断结果是否为空，如果为空就不需要执行下面的语句
		if (item != null) {
			intent.putExtra(EXT_KEY_MUSIC, (Parcelable) item);
			CleanPrefs.setLastCleanTime(this, System.currentTimeMillis());
		}
		// 得到视频清理组件返回的数据
		item = videoFragment.buildResultItem();
		if (item != null) {
			intent.putExtra(EXT_KEY_VIDEO, (Parcelable) item);
			CleanPrefs.setLastCleanTime(this, System.currentTimeMillis());
		}
		// 得到文件清理组件返回的数据
		item = fileFragment.buildResultItem();
		if (item != null) {
			intent.putExtra(EXT_KEY_FILE, (Parcelable) item);
			CleanPrefs.setLastCleanTime(this, System.currentTimeMillis());
		}
		// 设置返回结果
		setResult(RESULT_OK, intent);
		// 结束整个活动
		finish();
		// 交给父类处理
		super.onBackPressed();
	}

	/**
	 * The layout must be set before initViews, whose findViewById calls look up viewpager and
	 * tabLayout in it.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_mgr);
		initViews();
	}

	/**
	 * The up arrow enabled in initViews goes through onBackPressed, so both exits return the same
	 * result Intent.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Serves a fixed list. getItem returns the very instances held in the activity fields. After a
	 * recreation the fragment manager shows the pages it restored; instantiateItem puts those in the
	 * list and the fields, so buildResultItem reads the fragments on screen.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> fragments;

		public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override public int getCount()
		{
			return fragments.size();
		}

		@Override public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// The casts below rely on the createFragments order; at position 2, for example, the
			// fragment must be a TrashImageFragment.
			fragments.set(position, fragment);
			picFragment = (TrashImageFragment) fragments.get(0);
			musicFragment = (TrashFileFragment) fragments.get(1);
			videoFragment = (TrashImageFragment) fragments.get(2);
			fileFragment = (TrashFileFragment) fragments.get(3);
			return fragment;
		}

		@Override public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		/**
		 * Positions 1 to 3 get their own titles; 0 and any other value fall through to the picture
		 * title.
		 */
		@Override public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case 1:
					return getString(R.string.wx_mgr_music);
				case 2:
					return getString(R.string.wx_mgr_video);
				case 3:
					return getString(R.string.wx_mgr_file);
				default:
					return getString(R.string.wx_mgr_pic);
			}
		}
	}
}
