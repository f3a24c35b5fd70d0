/*
 * Supplies zoomable image pages to a ViewPager. Each page inflates a row layout, Glide loads the
 * item's path into its PhotoView, and the page is added to the container; the page view itself is
 * the key the pager tracks.
 */
package sach.status_saver.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

import sach.status_saver.R;
import sach.status_saver.model.MediaItem;

public final class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
	Context context;
	private LayoutInflater inflater;
	private ArrayList<MediaItem> items = new ArrayList<>();

	/**
	 * Keeps the given list reference, which getCount and instantiateItem read directly, so its
	 * elements must be MediaItem objects.
	 */
	public ImagePagerAdapter(Context context, ArrayList arrayList) {
		this.context = context;
		this.items = arrayList;
	}

	@Override 
	public final Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the view is added to the container explicitly below.
		View itemView = inflater.inflate(R.layout.imageview_row, container, false);
		PhotoView imageView = itemView.findViewById(R.id.imgDisplay);

		Glide.with(context)
				.load(items.get(position).path)
				.into(imageView);

		container.addView(itemView);

		return itemView;
	}

	@Override 
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override 
	public final boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the inflated view as its key.
		return view == object;
	}

	@Override 
	public final int getCount() {
		return items.size();
	}
}
