/*
 * Onboarding page for battery status: fills in the page-three title, subtitle and background and
 * puts the battery frame animation in the first overlay, scaled to fit inside its bounds. It sets
 * no second-overlay image, so the base startAnimation runs the pulse loop only if the layout
 * provides one.
 */
package com.lorriza.blelocks.onboarding.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

public class BatteryPageFragment extends OnboardingPageFragment {

    public static BatteryPageFragment newInstance() {
        return new BatteryPageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getContext().getString(R.string.onboarding_title_page3));
        subtitle.setText(getContext().getString(R.string.onboarding_description_page3));
        background.setImageDrawable(getContext().getDrawable(R.drawable.page3));
        overlayBackground1.setAdjustViewBounds(true);
        overlayBackground1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        overlayBackground1.setImageDrawable(getContext().getDrawable(R.drawable.animation_battery));
    }

}
