/*
 * Onboarding page for scanning: sets the page-two title, subtitle and background and puts the scan
 * frame animation in the first overlay, scaled to fit inside it. It sets no second-overlay image,
 * so the base startAnimation pulses nothing unless the layout supplies one.
 */
package com.lorriza.blelocks.onboarding.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

public class ScanPageFragment extends OnboardingPageFragment {

    public static ScanPageFragment newInstance() {
        return new ScanPageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getContext().getString(R.string.onboarding_title_page2));
        subtitle.setText(getContext().getString(R.string.onboarding_description_page2));
        background.setImageDrawable(getContext().getDrawable(R.drawable.page2));
        overlayBackground1.setAdjustViewBounds(true);
        overlayBackground1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        overlayBackground1.setImageDrawable(getContext().getDrawable(R.drawable.animation_scan));
    }

}
