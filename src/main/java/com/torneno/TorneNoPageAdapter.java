/*
 * Serves a pager its pages by position from the list given at construction: getCount is the list's
 * size and getItem returns the fragment at that index, so a position outside the list fails in
 * List.get.
 */
package com.torneno;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's pages: the fragments TorneNoActivity builds, in their order.
 */
public class TorneNoPageAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments;

	public TorneNoPageAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
