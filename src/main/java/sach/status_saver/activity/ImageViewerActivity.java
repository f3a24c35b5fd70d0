/*
 * Fills the whole screen with a ViewPager over the shared static Constants.imageList, animates
 * page changes with a zoom-out transformer, and opens on the position passed in the intent.
 */
package sach.status_saver.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import sach.status_saver.pager.ImagePagerAdapter;
import sach.status_saver.utils.Constants;
import sach.status_saver.utils.PageTransformer;

/**
 * Shows the listed image statuses in a swipeable pager, opened at the tapped one.
 */
public class ImageViewerActivity extends AppCompatActivity {
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        viewPager = new ViewPager(this);
        setContentView(viewPager);
        // The adapter reads the static list the gallery filled, so that list must already be
        // populated when this screen starts.
        viewPager.setAdapter(new ImagePagerAdapter(this, Constants.imageList));
        viewPager.setPageTransformer(true, new PageTransformer(PageTransformer.TransformType.ZOOM_OUT));
        // A missing extra opens the first image.
        viewPager.setCurrentItem(getIntent().getIntExtra(Constants.imagePositionKey, 0));
    }
}
