/*
 * Supplies the carousel pages. It reports LOOPS_COUNT copies of the ad list and maps each pager
 * position back to an ad index, which it hands to a new page fragment. Creating the adapter sets
 * isFirst again, so one page plays the entry animation.
 */
package com.ZalleZo.ads.adapter_pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ZalleZo.ads.activity.CrossAdsActivity;
import com.ZalleZo.ads.data.Ad;

import java.util.List;

public class CrossInterstitialAdPageAdapter extends
		FragmentStatePagerAdapter {

	private int mNumOfTabs;

	public List<Ad> ads;
	public static boolean isFirst;

	public CrossInterstitialAdPageAdapter(FragmentManager fm,
			List<Ad> ads) {
		super(fm);
		// The page count is fixed when the adapter is built.
		this.mNumOfTabs = ads.size();
		this.ads = ads;
		CrossInterstitialAdPageAdapter.isFirst = true;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = null;
		try {

			Bundle b = new Bundle();
			// Maps a looped position to an ad index. Example: position 2003 with 4 ads gives (2003
			// + 4) % 4 = 3.
			b.putInt(CrossInterstitialAdPage.AD_POSITION_KEY,
					(position + this.ads.size()) % this.ads.size());
			fragment = new CrossInterstitialAdPage();
			fragment.setArguments(b);

		} catch (Exception e) {
			fragment = null;
		}
		return fragment;
	}

	// The ads are repeated so the pager can scroll in a loop.
	@Override
	public int getCount() {
		return this.mNumOfTabs * CrossAdsActivity.LOOPS_COUNT;
	}
}
