/*
 * Supplies five fragments to a view pager in a fixed order: the welcome, scan, battery, lock and
 * tap pages. All five are created in the constructor and kept, so getItem returns the same
 * instance for a position every time and getCount is always five.
 */
package com.lorriza.blelocks.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorriza.blelocks.onboarding.pages.BatteryPageFragment;
import com.lorriza.blelocks.onboarding.pages.LockPageFragment;
import com.lorriza.blelocks.onboarding.pages.ScanPageFragment;
import com.lorriza.blelocks.onboarding.pages.TapPageFragment;
import com.lorriza.blelocks.onboarding.pages.WelcomePageFragment;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> pages;

    public TabsPagerAdapter(FragmentManager fm){
        super(fm);

        pages = new ArrayList<>();
        pages.add(WelcomePageFragment.newInstance());
        pages.add(ScanPageFragment.newInstance());
        pages.add(BatteryPageFragment.newInstance());
        pages.add(LockPageFragment.newInstance());
        pages.add(TapPageFragment.newInstance());
    }

    // page count
    @Override
    public int getCount() {
        return pages.size();
    }

    // page at the given position
    @Override
    public Fragment getItem(int i) {
        // Positions outside 0 to 4 throw IndexOutOfBoundsException.
        return pages.get(i);
    }
}
