package sach.status_saver.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A custom ViewPager that handles touch and swipe events only while swiping is enabled.
 */
public class CustomViewPager extends androidx.viewpager.widget.ViewPager
{
	/**
	 * Nothing shown changes this flag, so swiping stays enabled.
	 */
	private boolean swipeEnabled = true;

	/**
	 * Constructor that accepts a Context and AttributeSet.
	 * Required for inflating the ViewPager from XML layout files.
	 *
	 * @param context The context in which the view is being created
	 * @param attrs The attributes of the XML tag that is inflating the view
	 */
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Intercepts touch events before they are dispatched to child views.
	 * Used to prevent swipe events when swiping is disabled.
	 *
	 * @param ev The motion event being dispatched
	 * @return true if the event should be intercepted, false otherwise
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When disabled, returning false passes the touch on to child views instead of taking it
		// as a page swipe.
		if (this.swipeEnabled)
		{
			return super.onInterceptTouchEvent(ev);
		}

		return false;
	}

	/**
	 * Handles touch events for this view.
	 * Used to prevent swipe events when swiping is disabled.
	 *
	 * @param ev The motion event being processed
	 * @return true if the event was handled, false otherwise
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning false also means the pager ignores drag gestures that reach it directly.
		if (this.swipeEnabled)
		{
			return super.onTouchEvent(ev);
		}

		return false;
	}

}
