/*
 * Pages through the serialized media items passed in EXTRA_MEDIA_LIST, one
 * MediaGalerieItemFragment per item, inside a closable popup. The inner pager adapter reads
 * mMediaList each time it is asked for a count or an item. On non-tablets the activity follows the
 * user's rotation and sets fullscreen in landscape and clears it in portrait, both at creation and
 * on configuration change.
 */
package com.velnemex.fransat.ui.popups;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.PopupActivity;

import java.io.Serializable;
import java.util.List;

public class MediaGalerieActivity extends PopupActivity implements ViewPager.OnPageChangeListener{
    public static final String EXTRA_MEDIA_LIST = "extraMediaList";

    private static final String TAG = "MediaGalerieActivity";
    /**
     * Must be non-null before the pager queries the adapter, since getCount and getItem
     * dereference it.
     */
    private List<Serializable> mMediaList;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_media_galerie);

        mMediaList = (List<Serializable>) getIntent().getSerializableExtra(EXTRA_MEDIA_LIST);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new MediaGaleriePagerAdapter(getSupportFragmentManager()));

        // Converts 5 dp to pixels for the gap between pages, e.g. 10 px at a density of 2.0; the
        // int cast truncates fractions.
        float marginValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        mViewPager.setPageMargin((int)marginValue);

        ImageButton btnClose = (ImageButton) findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaGalerieActivity.this.finish();
            }
        });

        // Tablets keep their orientation unchanged; phones switch to the user's rotation setting
        // and pick fullscreen from the current orientation.
        if (!mIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the list from the same intent; the adapter sees the new reference on its next
        // call.
        mMediaList = (List<Serializable>) getIntent().getSerializableExtra(EXTRA_MEDIA_LIST);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same orientation rule as in onCreate, applied to the new configuration.
        if (!mIsTablet) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**************
     * Mini Adapter
     **************/

    private class MediaGaleriePagerAdapter extends FragmentPagerAdapter{

        public MediaGaleriePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem
            // runs only the first time a page position is needed.
            return MediaGalerieItemFragment.createInstance(mMediaList.get(position));
        }

        @Override
        public int getCount() {
            return mMediaList.size();
        }
    }

    /***********************************
     * Overridden ViewPager Methods
     ***********************************/

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
