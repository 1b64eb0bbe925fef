/*
 * Onboarding page for tapping: sets the page-six texts and background and a tap image on the
 * second overlay, so the base startAnimation runs the pulse loop.
 */
package com.lorriza.blelocks.onboarding.pages;

import android.os.Bundle;
import android.view.View;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

public class TapPageFragment extends OnboardingPageFragment {

    public static TapPageFragment newInstance() {
        return new TapPageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getContext().getString(R.string.onboarding_title_page6));
        subtitle.setText(getContext().getString(R.string.onboarding_description_page6));
        background.setImageDrawable(getContext().getDrawable(R.drawable.page6));
        overlayBackground2.setImageDrawable(getContext().getDrawable(R.drawable.tap6));

        // Lengthens the loop period from the default 4000 ms to 5000 ms; each later animateOverlay
        // call reads it.
        delay = 5000;
    }

}
