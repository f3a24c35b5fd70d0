package sach.status_saver.utils;

import android.view.View;

/**
 * Custom PageTransformer implementation for ViewPager.
 * Supports different types of page transformation animations.
 */
public final class PageTransformer implements androidx.viewpager.widget.ViewPager.PageTransformer
{
	/**
	 * Constants for the different transformation types.
	 */
	public static final class TransformType
	{
	  public static final int ROTATE = 1;
	  public static final int ZOOM_OUT = 2;
	  public static final int DEPTH = 3;
	  public static final int ZOOM = 4;

	  /**
	   * values() returns a copy so callers cannot change this array.
	   */
	  private static final int[] VALUES = {ROTATE, ZOOM_OUT, DEPTH, ZOOM};

	  public static int[] values()
	  {
	    return VALUES.clone();
	  }

		protected TransformType()
		{
		}
	}

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.35f;

	private final int transformType;

	/**
	 * Constructs a PageTransformer with the specified transformation type.
	 * @param type One of the TransformType constants
	 */
	public PageTransformer(int type)
	{
		transformType = type;
	}

	/**
	 * Transforms the page view based on its scroll position.
	 * @param page The view to transform
	 * @param position The position of the view relative to the center of the ViewPager
	 */
	@Override
	public final void transformPage(View page, float position)
	{
		float normalizedPosition;
		float translationX = 0f;
		float alpha = 1f;

		switch (transformType)
		{
			case TransformType.ROTATE:
				//Rotate view
				page.setRotationY(-30f * position);
				return;

			case TransformType.ZOOM_OUT:
				//Pages on the right fade out, shrink and stay in place
				if (position > 0 && position < 1)
				{
					// Only pages to the right are changed: at position 0.5 the scale is 0.875, the
					// alpha 0.5, and the page is shifted back by half its width.
					normalizedPosition = (1 - Math.abs(position))*0.25f + 0.75f;
					translationX = -page.getWidth()*position;
					alpha = 1 - position;
				}
				else
				{
					normalizedPosition = 1;
				}
				break;

			case TransformType.DEPTH:
				if (position >= -1 && position <= 1)
				{
					//Page within [-1, 1]
					normalizedPosition = Math.max(MIN_SCALE, 1 - Math.abs(position));
					final float vertMargin = (page.getHeight()*(1 - normalizedPosition))/2;
					final float horizMargin = (page.getWidth()*(1 - normalizedPosition))/2;
					translationX = position < 0 ? horizMargin - vertMargin/2 : -horizMargin + vertMargin/2;

					//Set alpha
					alpha = 0.5f + (normalizedPosition - MIN_SCALE)/(1 - MIN_SCALE)*0.5f;
				}
				else
				{
					normalizedPosition = 1;
				}
				break;

			case TransformType.ZOOM:
				if (position < 0 && position > -1)
				{
					// Equals 1 - |p|*(1-MIN_SCALE): at p=-0.5 the scale is 0.925 and the alpha
					// max(0.35, 0.5) = 0.5.
					normalizedPosition = Math.abs(Math.abs(position) - 1)*(1 - MIN_SCALE) + MIN_SCALE;
					alpha = Math.max(MIN_ALPHA, 1-Math.abs(position));

					//Move according to pivot point
					final float startTransformation = -page.getWidth();
					final float endTransformation = position*startTransformation;
					// For p in (-1,0), -w*p is always greater than -w, so this test always passes
					// inside the branch.
					if (endTransformation > startTransformation)
					{
						translationX = endTransformation;
					}
				}
				else
				{
					//Reset transformation
					normalizedPosition = 1;
				}
				break;

			default:
				// Unknown types leave the page untouched.
				return;
		}

		page.setAlpha(alpha);
		page.setTranslationX(translationX);
		page.setScaleX(normalizedPosition);
		page.setScaleY(normalizedPosition);
	}
}
