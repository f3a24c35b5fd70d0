/*
 * Maps pager positions to fragments: position 0 builds a StatusGridFragment and position 1 a
 * VideoFragment, while the caller supplies the page count.
 */
package sach.status_saver.pager;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import sach.status_saver.gallery.StatusGridFragment;
import sach.status_saver.gallery.VideoFragment;

public final class SectionsPagerAdapter extends FragmentPagerAdapter {
	int count;
	Context context;
	/**
	 * The count is stored as given; getItem builds fragments only for positions 0 and 1.
	 */
	public SectionsPagerAdapter(Context context, FragmentManager fragmentManager, int count) {
		super(fragmentManager);
		this.count = count;
		this.context=context;
	}
	@Override
	public final Fragment getItem(int position) {
		switch (position) {
			case 0:
				return new StatusGridFragment();
			case 1:
				return new VideoFragment();
			default:
				return null;

		}
	}

	@Override
	public final int getCount() {
		return count;
	}
}
