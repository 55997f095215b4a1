/*
 * ImageView that sizes itself from its drawable's aspect ratio while measuring. The constructor
 * reads the aspectAdjust bits, an optional ancestor id and two fractions from XML into final
 * fields. onMeasure first narrows the available width and height by those fractions of the
 * matching ancestor. It then derives one or both dimensions from the drawable's intrinsic size and
 * hands them to ImageView as exact specs. Without a drawable, a positive intrinsic size or any
 * aspectAdjust bit, ordinary ImageView measuring applies.
 */
package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit set: bit 1 scales from the width, bit 2 scales from the height.
		this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
		this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
		// -1 means there is no reference view, and onMeasure then skips the ancestor walk.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
		// Both fractions default to 1.0. The ancestor cap runs only when at least one of them
		// differs from 1.0, and it then caps both axes; the axis left at 1.0 is capped by the
		// ancestor's full size.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		// The content area starts as the spec sizes minus padding, whatever the spec mode, and
		// below it is only ever lowered.
		double maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingX);
		double maxHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingY);
		// Cap the available size by a fraction of the referenced ancestor's size.
		if (this.referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used instead.
						// Example: ancestor width 1000, widthRatio 0.5 and paddingX 20 give 480.
						double width = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * this.widthRatio
								- paddingX;
						double height = ((params.height > 0) ? params.height : parent.getMeasuredHeight())
								* this.heightRatio - paddingY;
						// The cap only shrinks. A non-positive result is ignored, so an ancestor
						// not yet measured leaves the spec size in place.
						if (width > 0 && maxWidth > width) {
							maxWidth = width;
						}
						if (height > 0 && maxHeight > height) {
							maxHeight = height;
						}
					}
					// The walk stops at the first ancestor with the id, even if that ancestor has
					// no layout params. If no ancestor matches, nothing is capped.
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				double actualWidth = d.getIntrinsicWidth();
				double actualHeight = d.getIntrinsicHeight();
				if (actualWidth > 0 && actualHeight > 0) {
					// With both bits set, the drawable is scaled to fit inside the box. Example: a
					// 300x400 box and a 100x50 drawable give ratios 3 and 8; the smaller, 3, wins,
					// so the view is 300x150 plus padding. Adding 0.5 before the cast rounds to
					// the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / actualWidth), Math.abs(maxHeight / actualHeight));
					int width = (int) (actualWidth * ratio + 0.5) + paddingX;
					int height = (int) (actualHeight * ratio + 0.5) + paddingY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useWidthRatio) {
				double actualWidth = d.getIntrinsicWidth();
				if (actualWidth > 0) {
					double actualHeight = d.getIntrinsicHeight();
					// With only the width bit, the width spec is kept as given and the height is
					// forced. Example: maxWidth 300 and a 200x100 drawable give 150 plus vertical
					// padding.
					int height = (int) (0.5 + (maxWidth * actualHeight / actualWidth)) + paddingY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useHeightRatio) {
				double actualHeight = d.getIntrinsicHeight();
				if (actualHeight > 0) {
					double actualWidth = d.getIntrinsicWidth();
					// This mirrors the width case: the height spec is kept and the width is
					// derived from maxHeight.
					int width = (int) (0.5 + (maxHeight * actualWidth / actualHeight)) + paddingX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
