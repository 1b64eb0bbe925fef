/*
 * Runs the first-launch page sequence: a ViewPager of onboarding pages with a page indicator bound
 * to it. Skip, or next on the last page, opens PhoneNoActivity and closes this screen.
 */
package com.lorriza.blelocks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;
import com.lorriza.blelocks.adapters.TabsPagerAdapter;
import com.lorriza.blelocks.view.PageIndicator;

public class OnboardingActivity extends AppCompatActivity {

    ViewPager pager;
    TabsPagerAdapter pagerAdapter;

    private View skipButton;
    private ImageView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        pager = (ViewPager) findViewById(R.id.pager);
        PageIndicator indicator = (PageIndicator) findViewById(R.id.indicator);

        skipButton = findViewById(R.id.skip);
        nextButton = (ImageView) findViewById(R.id.next);

        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        indicator.setCurrentPage(0);

        setupListeners();
    }

    private void setupListeners() {

        pager.addOnPageChangeListener(new OnboardingPageListener(this));

        skipButton.setOnClickListener(v -> openPhoneScreen());
        nextButton.setOnClickListener(v -> {
            // With three pages, being on page 2 gives 3 == count, so the phone screen opens
            // instead of moving on.
            if ((pager.getCurrentItem() + 1) == pager.getAdapter().getCount())

                openPhoneScreen();
            else {
                // Scrolls smoothly, then starts the animation of the fragment the adapter returns
                // for the new position, and swaps the icon.
                pager.setCurrentItem(pager.getCurrentItem()+1, true);
                ((OnboardingPageFragment) (pagerAdapter.getItem(pager.getCurrentItem()))).startAnimation();
                updateNextIcon();
            }

        });

    }

    /**
     * The last page shows a check mark and every other page shows a forward arrow.
     */
    final void updateNextIcon() {
        if (pager.getCurrentItem() == (pager.getAdapter().getCount() - 1)) {
            nextButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check));
        } else {
            nextButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward));
        }
    }

    private void openPhoneScreen() {
        Intent i = new Intent(this, PhoneNoActivity.class);
        startActivity(i);

        // Finishing here keeps back navigation from returning to the onboarding pages.
        finish();
    }
}
