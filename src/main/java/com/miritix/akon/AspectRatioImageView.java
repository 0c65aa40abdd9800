package com.miritix.akon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom sub-class of ImageView that provides the ability to resize to/fit within the width, height, or bounds 
 * of the image, with an option to anchor the ratio calculations to other views.
 *
 */
public class AspectRatioImageView extends ImageView {
	
// ====================================================================================================
// PRIVATE MEMBERS
// ====================================================================================================	

	private final boolean adjustWidth;
	/**
	 * Bit 0x01 of the same integer attribute turns on width adjustment and bit 0x02 turns on
	 * height adjustment. A value of 3 sets both.
	 */
	private final boolean adjustHeight;
	
	/**
	 * -1 means no anchor. The anchor is searched only among this view's ancestors, and only when
	 * at least one ratio differs from 1.0.
	 */
	private final int ratioAnchorId;
	private final double widthRatio;
	private final double heightRatio;
		
// ======================================================================================================
// CONSTRUCTORS
// ======================================================================================================

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		
		// Pass the constructor call on to the three-argument constructor.
		// This constructor is used when inflating the view from a layout XML file.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		
		// Pass the constructor call on to the super-class.
		super(context, attrs, defStyle);
		
		// Get custom attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Determine if adjusting width and/or height
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// Get the anchor ID and ratios
		ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
		// Both ratios default to 1.0, which turns off the anchor lookup.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycle the styled attributes
		a.recycle();
	}

// ======================================================================================================
// OVERRIDE METHODS
// ======================================================================================================

	/**
	 * Called by the view system to determine how large this view should be. Uses the size of the image
	 * being displayed, if available, to constrain width and height.
	 * This subclassing of the ImageView class enables re-scaling of dynamically-sized images, e.g. when
	 * loading a new image into the view. Without the subclass, all source images would have to be the same
	 * size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Determine total width and height padding
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		
		// An UNSPECIFIED spec (a scrolling parent's, often with size 0) bounds nothing on that side.
		double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double) (widthSize - widthPadding);
		double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double) (heightSize - heightPadding);
		
		// Check for an anchor view, and adjust the max dimensions if so
		if (ratioAnchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// The topmost parent of the hierarchy is not a View, so stop there
			View anchor = (parent instanceof View) ? (View) parent : null;
			// -1 marks no result. It stays so when no ancestor has the anchor ID or the anchor has
			// no layout params.
			double ratioMaxWidth = -1, ratioMaxHeight = -1;
			while (anchor != null) {
				if (anchor.getId() == ratioAnchorId) {
					ViewGroup.LayoutParams params = anchor.getLayoutParams();
					if (params != null) {
						// Determine if we have specifics in the layout or need to use actuals
						double anchorWidth = (params.width > 0 ? params.width : anchor.getMeasuredWidth());
						double anchorHeight = (params.height > 0 ? params.height : anchor.getMeasuredHeight());
						// Calculate based on ratios
						ratioMaxWidth = (anchorWidth * widthRatio) - widthPadding;
						ratioMaxHeight = (anchorHeight * heightRatio) - heightPadding;
					}
					break;
				}
				else {
					parent = anchor.getParent();
					anchor = (parent instanceof View) ? (View) parent : null;
				}
			}
			// Only replace the dimensions if the anchor produced a good result
			if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth) {
				maxWidth = ratioMaxWidth;
			}
			if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight) {
				maxHeight = ratioMaxHeight;
			}
		}

        // Get the intrinsic dimensions of the image
        Drawable drawable = getDrawable();
        
        int width, height;
        if (drawable != null) {
            double drawableWidth, drawableHeight;
            
            // Make adjustments whether adjusting width or height
            if (adjustWidth && adjustHeight) {
	            // Cannot assume that the source image has the same proportions as the target. Scale by the 
	            // smaller of the available factors so that the image will fit in the available bounds.
	            drawableWidth = drawable.getIntrinsicWidth();
	            drawableHeight = drawable.getIntrinsicHeight();
	            // Drawables without an intrinsic size report -1, so they fall through to the
	            // default ImageView measurement.
	            if (drawableWidth > 0 && drawableHeight > 0) {
	                // Example: available 400x300, image 200x100, so the scales are 2.0 and 3.0.
	                // The smaller one, 2.0, gives 400x200 before padding is added back.
	                double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
	                // With neither side bounded the image keeps its own size.
	                if (Double.isInfinite(scale)) scale = 1.0;
	                // Adding 0.5 before the int cast rounds non-negative values to the nearest
	                // pixel.
	                width = (int) ((drawableWidth * scale) + 0.5);
	                height = (int) ((drawableHeight * scale) + 0.5);
	                width += widthPadding;
	                height += heightPadding;
	                // EXACTLY specs make ImageView take the computed size regardless of the
	                // parent's original specs.
	                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
	                		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	            }
	            else {
	            	// Cannot get intrinsic dimensions from drawable.
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            }
            else if (adjustWidth) {
	            // Resize height in proportion to width
	            drawableWidth = drawable.getIntrinsicWidth();
	            if (drawableWidth > 0) {
	            	drawableHeight = drawable.getIntrinsicHeight();
	            	// Adjust the bounds according to this view being provided with a specific width
	                height = (int) (((Double.isInfinite(maxWidth) ? drawableWidth : maxWidth) * drawableHeight / drawableWidth) + 0.5);
	                height += heightPadding;
	                super.onMeasure(widthMeasureSpec,
	                		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	            }
	            else {
	            	// Cannot get intrinsic dimensions from drawable.
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            }
            else if (adjustHeight) {
            	// Resize width in proportion to height
	            drawableHeight = drawable.getIntrinsicHeight();
	            if (drawableHeight > 0) {
	            	drawableWidth = drawable.getIntrinsicWidth();
	            	// Adjust the bounds according to this view being provided with a specific height
	                width = (int) (((Double.isInfinite(maxHeight) ? drawableHeight : maxHeight) * drawableWidth / drawableHeight) + 0.5);
	                width += widthPadding;
	                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
	                		heightMeasureSpec);
	            }
	            else {
	            	// Cannot get intrinsic dimensions from drawable.
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            }
            else {
            	// No adjustment requested.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
        	// No drawable.
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}
