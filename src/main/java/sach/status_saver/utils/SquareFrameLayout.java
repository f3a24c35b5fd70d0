package sach.status_saver.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom FrameLayout that maintains a square aspect ratio by making height equal to width.
 */
public class SquareFrameLayout extends FrameLayout
{

	/**
	 * Constructor that accepts a Context and AttributeSet.
	 * 
	 * @param context The context in which the view is created
	 * @param attrs The attributes of the XML tag that is inflating the view
	 */
	public SquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Measures the view and its content to determine the measured width and height.
	 * The view will have equal width and height (square shape).
	 * 
	 * @param widthMeasureSpec horizontal space requirements as imposed by the parent
	 * @param heightMeasureSpec vertical space requirements as imposed by the parent
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The children are measured with the width spec for both sides, so they fill the square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		// Passes the raw measure spec as the size. Spec mode bits are included, so this works as
		// the width only when the mode bits are zero.
		setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
	}

	/**
	 * Called when the size of this view has changed.
	 * Passes the width as the height for a square shape.
	 * 
	 * @param w Current width of this view
	 * @param h Current height of this view
	 * @param oldw Old width of this view
	 * @param oldh Old height of this view
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Passing w for the height makes size-change listeners see a square.
		super.onSizeChanged(w, w, oldw, oldh);
	}
}
