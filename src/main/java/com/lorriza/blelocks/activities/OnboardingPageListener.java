/*
 * Page-change listener for the onboarding pager. Only when the page at index 2 becomes selected
 * does it fetch that page's fragment from the pager adapter, start the fragment's animation and
 * have the activity update its next-button icon; scroll callbacks are ignored.
 */
package com.lorriza.blelocks.activities;

import android.support.v4.view.ViewPager;

import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

class OnboardingPageListener implements ViewPager.OnPageChangeListener {
    final OnboardingActivity onboardingActivity;

    OnboardingPageListener(OnboardingActivity activity) {
        onboardingActivity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (position == 2) {
            // roll image and animate
            int index = onboardingActivity.pager.getCurrentItem();
            // The cast requires the adapter's item at the current index to be an
            // OnboardingPageFragment.
            OnboardingPageFragment frag = (OnboardingPageFragment) onboardingActivity.pagerAdapter.getItem(onboardingActivity.pager.getCurrentItem());
            frag.startAnimation();
            onboardingActivity.updateNextIcon();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
