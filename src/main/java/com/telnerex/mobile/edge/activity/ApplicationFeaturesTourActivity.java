package com.telnerex.mobile.edge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.telnerex.mobile.edge.LoginActivity;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.FeatureTourPageFragment;
import com.telnerex.mobile.edge.util.DepthPageTransformer;

/**
 * The feature tour shown on the first start: one page a feature, the last one with the button
 * that ends the tour and leads to sign-in.
 */
public class ApplicationFeaturesTourActivity extends FragmentActivity {

    private static final int[] IMAGES = {R.drawable.tour_browse, R.drawable.tour_share, R.drawable.tour_upload, R.drawable.tour_secure};
    private static final int[] TITLES = {R.string.tour_browse_title, R.string.tour_share_title, R.string.tour_upload_title, R.string.tour_secure_title};
    private static final int[] MESSAGES = {R.string.tour_browse_message, R.string.tour_share_message, R.string.tour_upload_message, R.string.tour_secure_message};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_features_tour);
        ViewPager pager = (ViewPager) findViewById(R.id.tourPager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return FeatureTourPageFragment.newInstance(IMAGES[position], getString(MESSAGES[position]), getString(TITLES[position]), position + 1);
            }

            @Override
            public int getCount() {
                return IMAGES.length;
            }
        });
    }

    /**
     * Marks the tour as shown and opens sign-in.
     */
    public void finishTour() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("application_feature_tour_shown", true).commit();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
