/*
 * LinearLayout that shrinks to fit the space its parent offers but never enlarges. Children are
 * measured without limits, one uniform factor fits that natural size into the allowed size, and
 * drawing is scaled about the centre by the same factor.
 */
package com.pritenix.tabalign.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScalingLinearLayout extends LinearLayout
{
    private float scale = 1f;

    public ScalingLinearLayout(Context context)
    {
	super(context);
	init(context);
    }
    
    public ScalingLinearLayout(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init(context);
    }
    
    private void init(Context context)
    {
	// Needed so that onDraw, which applies the scale, runs for this layout.
	this.setWillNotDraw(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
	int mWidthSpec  = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	int mHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	super.onMeasure(mWidthSpec, mHeightSpec);
	
	// compute maximum scale relative to the allowed space
	float measuredWidth   = getMeasuredWidth();
	float measuredHeight  = getMeasuredHeight();
	float allowedWidth    = MeasureSpec.getSize(widthMeasureSpec);
	float allowedHeight   = MeasureSpec.getSize(heightMeasureSpec);
	
	// For example, a natural 800 by 600 in an allowed 400 by 600 gives min(0.5, 1) = 0.5 and a
	// measured size of 400 by 300.
	scale = Math.min(allowedWidth / measuredWidth, allowedHeight / measuredHeight);
	if (scale > 1f) scale = 1f;
	this.setMeasuredDimension((int)(measuredWidth * scale), (int)(measuredHeight * scale));
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
	if (scale < 1f)
	    canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);

	super.onDraw(canvas);
    }
}
