package com.Zalbetor.Kenzo.songs.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. An ancestor view, scaled by the
 * width and height ratios, can cap the space it fits into.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean aspectFromWidth;
	private final boolean aspectFromHeight;
	private final int relatedViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFrom is a bit set: 0x1 takes the aspect from the width, 0x2 from the height, and
		// both fit the drawable inside the space.
		this.aspectFromWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0x0) & 0x1) == 0x1;
		this.aspectFromHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0x0) & 0x2) == 0x2;
		// -1 means no ancestor cap.
		this.relatedViewId = array.getResourceId(R.styleable.AspectRatioImageView_relatedView, -1);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Make total spaces (measured size minus padding)
		double totalSpacesHorizontal = widthSize - paddingHorizontal;
		double totalSpacesVertical = heightSize - paddingVertical;

		// If we have a related view ID, adjust spaces to ratio of that view
		if (relatedViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();

			// Walks up the parent chain until a view with the matching ID is found. The window
			// root's parent is no View, so the walk ends there.
			while (parent instanceof View) {
				View view = (View) parent;
				// Check if this is the ID
				if (view.getId() == relatedViewId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

					if (layoutParams != null) {
						// Choose width
						int width = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
						double totalWidth = width * widthRatio;

						// Choose height
						int height = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
						double totalHeight = height * heightRatio;


						// Adjust total width
						totalWidth -= paddingHorizontal;
						// The cap only shrinks the space, never enlarges it. It is skipped when
						// padding leaves nothing.
						if (totalWidth > 0 && totalSpacesHorizontal > totalWidth) {
							totalSpacesHorizontal = totalWidth;
						}

						// Adjust total height
						totalHeight -= paddingVertical;
						if (totalHeight > 0 && totalSpacesVertical > totalHeight) {
							totalSpacesVertical = totalHeight;
						}
					}

					break;
				}

				// Move up the next parent
				parent = view.getParent();
			}
		}

		// Get drawable
		Drawable drawable = getDrawable();

		// Check if there is a drawable
		if (drawable != null) {
			// If both width and height...
			if (aspectFromWidth && aspectFromHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Check that both are greater than zero
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Get the fit ratio by width and height
					double fitWidth = Math.abs(totalSpacesHorizontal / intrinsicWidth);
					double fitHeight = Math.abs(totalSpacesVertical / intrinsicHeight);
					// Example: space 300x200 and drawable 100x100 give fits 3 and 2, so scale 2
					// and a 200x200 content size. The +0.5 rounds to the nearest pixel.
					double scale = Math.min(fitWidth, fitHeight);

					// Fit to whatever is smaller
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (intrinsicWidth * scale + 0.5) + paddingHorizontal,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (intrinsicHeight * scale + 0.5) + paddingVertical,
							MeasureSpec.EXACTLY));
				}

				// Otherwise, spaces entirely with no aspect
				else {
					// Drawables without an intrinsic size report -1 and get default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// If width only...
			else if (aspectFromWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();

				// Check that width is greater than zero
				if (intrinsicWidth > 0) {
					// Fit width to ratio for height
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (totalSpacesHorizontal
							* drawable.getIntrinsicHeight() / intrinsicWidth + 0.5)
							+ paddingVertical, MeasureSpec.EXACTLY));
				}

				// Otherwise, spaces entirely with no aspect
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// If height only...
			else if (aspectFromHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Check that height is greater than zero
				if (intrinsicHeight > 0) {
					// Fit height to ratio for width
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (totalSpacesVertical
							* drawable.getIntrinsicWidth() / intrinsicHeight + 0.5)
							+ paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
				}

				// Otherwise, spaces entirely with no aspect
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// Otherwise, spaces entirely with no aspect
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		// Fill spaces entirely as no drawable is present
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
