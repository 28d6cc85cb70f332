package com.lormelin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lormelin.R;
import com.lormelin.fragment.CallHistoryFragment;
import com.lormelin.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dashboard adapter
 * 
 * 
 */
public class DashoboardPagerAdapter extends FragmentStatePagerAdapter  {

	/**
	 * Titles are matched to fragments by index, so both lists must keep the same order.
	 */
	private final List<Fragment> mFragmentArray;
	private final List<CharSequence> mTitleArray;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public DashoboardPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());

		// fragment array
		mTitleArray = new ArrayList<CharSequence>();
		// The fragments are created once here and reused; getItem never builds a new one. A
		// fragment that the pager restores after the activity is recreated takes its place.
		mFragmentArray = Arrays.asList(new CallHistoryFragment(),
				new SettingsFragment());

		mTitleArray.add(activity.getString(R.string.history_title));
		mTitleArray.add(activity.getString(R.string.settings_title));
	}

	@Override
	public int getCount() {
		// The count comes from the fragment list, so the title list needs at least as many
		// entries.
		return mFragmentArray.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentArray.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragmentArray.set(position, fragment);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitleArray.get(position);
	}


}
