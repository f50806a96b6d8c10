package com.ellador.lagudianpiesesha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <p>An {@link ImageView} that sizes itself from the aspect ratio of its drawable,
 * scaling by width, by height, or by both.</p>
 * <p>Optionally, the available size is limited to a ratio of the size of an
 * ancestor view given by its id.</p>
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * whether to use the widthRatio ratio
	 */
	private final boolean useWidthRatio;
	/**
	 * whether to use the heightRatio ratio
	 */
	private final boolean useHeightRatio;
	/**
	 * the id of the view to take reference dimensions from
	 */
	private final int referenceViewId;
	/**
	 * the widthRatio ratio
	 */
	private final double widthRatio;
	/**
	 * the heightRatio ratio
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int scaleMode = arr.getInt(R.styleable.AspectRatioImageView_aspectScaleMode, 0);
		// The scale mode is a bit set: 1 scales by width, 2 by height, 3 fits both, and 0 keeps
		// plain ImageView measuring.
		useWidthRatio = (scaleMode & 0x01) == 0x01;
		useHeightRatio = (scaleMode & 0x02) == 0x02;
		referenceViewId = arr.getResourceId(R.styleable.AspectRatioImageView_referenceId, View.NO_ID);
		widthRatio = (double) arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = (double) arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int originalWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int originalHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Desired sizes exclude padding and can be negative when the padding exceeds the spec
		// size; the abs() below keeps the scale non-negative.
		double desiredWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal);
		double desiredHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingVertical);

		// applying any reference view
		if (referenceViewId != View.NO_ID && ((widthRatio != 1) || (heightRatio != 1))) {
			// Walks up to the first ancestor with the reference id; if none matches, the desired
			// sizes stay as they are.
			View reference = (View) getParent();
			while (reference != null) {
				if (reference.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = reference.getLayoutParams();
					if (null != params) {
						// width
						double referenceWidth = (double) (params.width > 0 ? params.width : reference.getMeasuredWidth());
						double referenceHeight;

						// E.g. reference width 1000, ratio 0.5 and padding 20 give a maximum
						// content width of 480.
						double maxWidth = (referenceWidth * widthRatio) - paddingHorizontal;

						// height
						if (params.height > 0) {
							referenceHeight = (double) params.height;
						} else {
							referenceHeight = (double) reference.getMeasuredHeight();
						}
						double maxHeight = (referenceHeight * heightRatio) - paddingVertical;
						// The reference may only shrink the desired size, and a non-positive limit
						// is ignored.
						if ((maxWidth > 0) && (desiredWidth > maxWidth)) {
							desiredWidth = maxWidth;
						}
						if ((maxHeight > 0) && (desiredHeight > maxHeight)) {
							desiredHeight = maxHeight;
						}
					}
					break;
				}
				reference = (View) reference.getParent();
			}
		}

		Drawable d = getDrawable();

		if (null != d) {
			if (useWidthRatio && useHeightRatio) {
				// intrinsic width & height
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();

				// checking that the denominators ain't zero
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// Fitting both takes the smaller scale so the image stays inside both limits;
					// e.g. content 400x300 and drawable 200x100 give scales 2 and 3, so 2, and
					// 400x200 plus padding.
					double scale = Math.min(Math.abs(desiredWidth / intrinsicWidth), Math.abs(desiredHeight / intrinsicHeight));
					// Adding 0.5 before truncating rounds a non-negative size to the nearest
					// pixel.
					int width = (int) (0.5 + (scale * intrinsicWidth)) + paddingHorizontal;
					int height = (int) (0.5 + (scale * intrinsicHeight)) + paddingVertical;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
					);
				} else {
					// falling back to regular behaviour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (useWidthRatio) {
					double intrinsicWidth = (double) d.getIntrinsicWidth();

					if (intrinsicWidth > 0) {
						double intrinsicHeight = (double) d.getIntrinsicHeight();
						// The width spec passes through and only the height is forced; e.g.
						// drawable 200x100 at content width 300 gives height 150 plus padding.
						double scaledHeight = (intrinsicHeight * desiredWidth) / intrinsicWidth;
						super.onMeasure(
								widthMeasureSpec,
								MeasureSpec.makeMeasureSpec((int) (0.5 + scaledHeight) + paddingVertical, MeasureSpec.EXACTLY)
						);
					} else {
						// falling back to regular behaviour
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (useHeightRatio) {
					double intrinsicHeight = (double) d.getIntrinsicHeight();

					if (intrinsicHeight > 0) {
						double intrinsicWidth = (double) d.getIntrinsicWidth();
						// Mirror of width mode: the height spec passes through and the width is
						// derived and forced.
						double scaledWidth = (intrinsicWidth * desiredHeight) / intrinsicHeight;
						super.onMeasure(
								MeasureSpec.makeMeasureSpec((int) (0.5 + scaledWidth) + paddingHorizontal, MeasureSpec.EXACTLY),
								heightMeasureSpec
						);
					} else {
						// falling back to regular behaviour
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					// falling back to regular behaviour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			// no drawable: regular behaviour
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
