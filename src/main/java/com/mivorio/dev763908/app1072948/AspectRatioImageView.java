/*
 * An ImageView that sizes itself in onMeasure so its drawable keeps its intrinsic aspect ratio,
 * fitting the width, the height or both to the space the parent offers. The fit flags, an ancestor
 * id and two ratios are read once in the constructor from styled attributes. During measurement
 * the available content size can first be narrowed to a fraction of that ancestor's size, and then
 * exact measure specs are built from the drawable's intrinsic size. If there is no drawable, no
 * fit flag is set, or a needed intrinsic dimension is not positive, it measures like a plain
 * ImageView.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from bits of the same integer attribute: bit 1 sets fitWidth and bit 2 sets
	 * fitHeight, so a value of 3 sets both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * A value of -1 means no ancestor limits the size; an ancestor is looked up only when a ratio
	 * differs from 1.0.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height that the content may use; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// The numeric indices passed to the getters below are positions within the
		// AspectRatioImageView styleable.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		fitWidth = (a.getInt(0, 0) & 1) == 1;
		fitHeight = (a.getInt(0, 0) & 2) == 2;
		parentViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		// Before we get started, record the specified modes and sizes.
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// find total dimensions (paddingless)
		int ph = getPaddingLeft() + getPaddingRight();
		int pv = getPaddingTop() + getPaddingBottom();
		double maxw = MeasureSpec.getSize(widthMeasureSpec) - ph;
		double maxh = MeasureSpec.getSize(heightMeasureSpec) - pv;
		
		// find parent view by id
		if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = null;
			View p = (View)getParent();
			while(p != null) {
				if(p.getId() == parentViewId) {
					v = p;
					break;
				}
				p = (View)p.getParent();
			}
			if(v != null) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null) {
					double r, r2;
					// A fixed positive layout size is preferred over the last measured size; for
					// example, a 400px-wide ancestor, widthRatio 0.5 and 20px of horizontal
					// padding give r = 180.
					r = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - ph;
					r2 = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - pv;
					// The limit can only tighten the space: a non-positive result, or one larger
					// than the spec size, is ignored.
					if(r > 0 && maxw > r) {
						maxw = r;
					}
					if(r2 > 0 && maxh > r2) {
						maxh = r2;
					}
				}
			}
		}
	
		// make sure we have a drawable
		final Drawable mDrawable = getDrawable();
		if(mDrawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if(fitWidth && fitHeight) {
			double mdw = mDrawable.getIntrinsicWidth();
			double mdh = mDrawable.getIntrinsicHeight();
	
			if(mdw <= 0 || mdh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// When the height is unconstrained only the width scale counts, and when the width is
			// unconstrained only the height scale counts; otherwise the smaller scale is used so
			// both fit. For example, maxw 300, maxh 200 and a 100x50 drawable give s = min(3, 4) =
			// 3, which is 300x150 plus padding.
			final double s = heightSpecMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxw / mdw)
					: widthSpecMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxh / mdh)
					: Math.min(Math.abs(maxw / mdw), Math.abs(maxh / mdh));
			// Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY makes the
			// superclass keep these sizes.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(mdw * s + 0.5) + ph, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(mdh * s + 0.5) + pv, MeasureSpec.EXACTLY));
		} else if(fitWidth) {
			double mdw = mDrawable.getIntrinsicWidth();
			
			if(mdw <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double mdh = mDrawable.getIntrinsicHeight();
	
			// The width spec passes through unchanged, and the height follows the drawable's
			// ratio: maxw 300 and a 200x100 drawable give a height of 150 plus vertical padding.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int)(maxw * mdh / mdw + 0.5) + pv, MeasureSpec.EXACTLY));
		} else if(fitHeight) {
			double mdh = mDrawable.getIntrinsicHeight();
	
			if(mdh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double mdw = mDrawable.getIntrinsicWidth();
			// The mirror of the fitWidth case: the height spec passes through, and the width is
			// maxh scaled by the drawable's width-to-height ratio.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(maxh * mdw / mdh + 0.5) + ph, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
