/*
 * Image view that tilts and shifts its drawable to picture an alignment result. showResult turns
 * tolerance states or raw errors into a rotation and a vertical shift, stored in a matrix that
 * onDraw applies before drawing. Until showResult runs, the matrix is the identity.
 */
package com.pritenix.tabalign.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pritenix.tabalign.storage.AlignmentData;

public class ResultImageView extends ImageView
{
    private Matrix     matrix = new Matrix();

    public ResultImageView(Context context)
    {
	super(context);
	init(context);
    }
 
    public ResultImageView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init(context);
    }
 
    public ResultImageView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	init(context);
    }
 
    private void init(Context context)
    {
    }
    
    public void showResult(AlignmentData result, AlignmentData.Axis alignmentAxis)
    {
	float angle  = 0f;
	float skewX = 0f;
	
	// Tolerance states set the size (10, 5 or 0 degrees; 30, 15 or 0 pixels), and the signs of
	// deviation and lateral error set the direction. For example, an acceptable angle with
	// deviation -0.2 gives -5.
	if (result.hasPitch()) {
	    // angle and offset follow the tolerance states
	    AlignmentData.ToleranceState angleState = result.getAngleTolerance(alignmentAxis);
	    if (angleState == AlignmentData.ToleranceState.eTOLSTATE_BAD)
		angle = 10f;
	    else if (angleState == AlignmentData.ToleranceState.eTOLSTATE_ACCEPTABLE)
		angle =  5f;
	    else
		angle =  0f;
	    AlignmentData.ToleranceState offsetState = result.getOffsetTolerance(alignmentAxis);
	    if (offsetState == AlignmentData.ToleranceState.eTOLSTATE_BAD)
		skewX = -30f;
	    else if (offsetState == AlignmentData.ToleranceState.eTOLSTATE_ACCEPTABLE)
		skewX = -15f;
	    else
		skewX =   0f;
	    if (result.getDeviation(alignmentAxis) < 0)
		angle *= -1f;
	    if (result.getLateralError(alignmentAxis) < 0)
		skewX *= -1f;
	} else {
	    // Fixed thresholds apply: deviation beyond 0.5 either way gives 10 degrees of matching
	    // sign, and lateral error above 0.05 shifts by -30 while below -0.05 shifts by +30.
	    if (result.getDeviation(alignmentAxis) > 0.5f)
		angle = 10f;
	    else if (result.getDeviation(alignmentAxis) < -0.5f)
		angle = -10f;
	    else
		angle = 0f;
	    if (result.getLateralError(alignmentAxis) > 0.05f)
		skewX = -30f;
	    else if (result.getLateralError(alignmentAxis) < -0.05f)
		skewX = 30f;
	    else
		skewX = 0f;
	}

	int resultHeight = getDrawable() != null ? getDrawable().getIntrinsicHeight() : 0;
	matrix = new Matrix();
	// Rotation pivots on the left edge at half the intrinsic height (0 with no drawable); skewX is
	// then applied as a vertical translation.
	matrix.setRotate(angle, 0f, resultHeight / 2);
	matrix.postTranslate(0f, skewX);
	this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
	canvas.concat(matrix);
	super.onDraw(canvas);
    }
}
