/*
 * Overlay that highlights views of the hosting activity and labels them. When any hint exists, it
 * washes the canvas with translucent white. For each hint it finds the target views by id,
 * outlines them in red as ovals or rounded rectangles (one by one or as a single box), and writes
 * the text near their average centre. Sizes scale with pixels per millimetre, and the text is
 * moved by the hint's gravity and kept inside the canvas. The context must be an Activity, since
 * views are looked up through it.
 */
package com.pritenix.tabalign.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class HelpView extends View
{
    /**
     * Text, a placement code, target ids (a 0 id is skipped), a shape code and whether the targets
     * share one outline; onDraw interprets the codes.
     */
    private class Hint
    {
	String text;
	int    gravity;
	int[]  viewIds;
	int    shape;
	boolean combined;
    }
 
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint textPaint;
    private int   strokeWidth = 8;
    private float density = 1f;

    private final Activity activity;
    private View boundary = null;
    private List<Hint> hints = new ArrayList<Hint>();
    
    public HelpView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	activity = (Activity) context;
	
	initPaints();
    }

    private void initPaints()
    {
	// Pixels per millimetre on this display; outlines and margins are multiples of it. At 160 dpi
	// it is about 6.3, which gives a stroke width of 3 after truncation.
	density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
	float textSize   = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
	
	strokeWidth = (int)(density / 2);
	strokePaint = new Paint();
	strokePaint.setAntiAlias(true);
	strokePaint.setColor(Color.RED);
	strokePaint.setStrokeWidth(strokeWidth);
	strokePaint.setStyle(Paint.Style.STROKE);
 
	textPaint = new Paint();
	textPaint.setAntiAlias(true);
	textPaint.setColor(Color.RED);
	textPaint.setTextSize(textSize);
	textPaint.setTextAlign(Paint.Align.CENTER);
	
	fillPaint = new Paint();
	fillPaint.setAntiAlias(true);
	fillPaint.setColor(Color.argb(64, 255, 0, 0));
	fillPaint.setStrokeWidth(strokeWidth);
	fillPaint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
	final int  canvasWidth  = this.getWidth();
	final int  canvasHeight = this.getHeight();
	
	if (hints.size() != 0)
	    canvas.drawColor(Color.argb(192, 255, 255, 255));

	View parentView = (View) this.getParent();
	for (Hint h : hints) {
	    // Starts inverted so the first found view sets every edge; if no view is found it stays
	    // inverted.
	    RectF bound = new RectF(100000f, 100000f, 0f, 0f);
	    int[] ids = h.viewIds;
	    int hintx = 0;
	    int hinty = 0;
	    for (int id : ids) {
		if (id != 0) {
		    View v = (View)activity.findViewById(id);
		    if (v != null) {
			// trace back to the parent view
			float x = v.getX();
			float y = v.getY();
			View pv = v;
			// Positions relative to each parent are summed up the tree until this view's parent or
			// the boundary view, giving coordinates in that frame.
			while ((pv = (View)pv.getParent()) != null) {
			    // stop at the parent or the boundary view
			    if (pv == parentView || pv == boundary) break;

			    x += pv.getX();
			    y += pv.getY();
			}
			
			// Centres are accumulated in ints, and the compound assignment truncates each sum.
			hintx += x + v.getWidth() / 2.0f;
			hinty += y + v.getHeight() / 2.0f;
			
			bound.left   = Math.min(bound.left, x);
			bound.top    = Math.min(bound.top, y);
			bound.right  = Math.max(bound.right, x + v.getWidth());
			bound.bottom = Math.max(bound.bottom, y + v.getHeight());
			float border = 0;
			// Non-square views get a one-millimetre margin around the outline; square ones are
			// outlined tightly.
			if (v.getWidth() != v.getHeight())
			    border = 1 * density;
			
			if (!h.combined) {
			    RectF rect = new RectF(
					    x - border, 
					    y - border, 
					    x + v.getWidth() + border, 
					    y + v.getHeight() + border);
			    switch (h.shape) {
			    case 2: // oval
				canvas.drawOval(rect, fillPaint);
				canvas.drawOval(rect, strokePaint);
				break;
			    case 3: // round rect
				// Corner radius is a quarter of the shorter side, for example 12 for a 48 by 80
				// view.
				float xRadius = Math.min(v.getWidth(), v.getHeight()) / 4;
				float yRadius = xRadius;
				canvas.drawRoundRect(rect, xRadius, yRadius, fillPaint);
				canvas.drawRoundRect(rect, xRadius, yRadius, strokePaint);
				break;
			    default:
				break;
			    }
			}
		    }
		}
	    }

	    if (h.combined) {
		float border = 0;
		if (bound.width() != bound.height())
		    border = 1 * density;

		RectF rect = new RectF(
				bound.left - border, 
				bound.top - border, 
				bound.right + border, 
				bound.bottom + border);
		switch (h.shape) {
		case 2: // oval
		    canvas.drawOval(rect, fillPaint);
		    canvas.drawOval(rect, strokePaint);
		    break;
		case 3: // round rect
		    float xRadius = Math.min(bound.width(), bound.height()) / 4;
		    float yRadius = xRadius;
		    canvas.drawRoundRect(rect, xRadius, yRadius, fillPaint);
		    canvas.drawRoundRect(rect, xRadius, yRadius, strokePaint);
		    break;
		default:
		    break;
		}
	    }

	    if (h.viewIds.length != 0) {
		// Averaged over every id in the hint, for example centres at x 100 and 300 give 200.
		hintx /= h.viewIds.length;
		hinty /= h.viewIds.length;
		
		Rect hintTextBound = new Rect();
		textPaint.getTextBounds(h.text, 0, h.text.length(), hintTextBound);
		float hintTextX = hintx;
		// Half the text height is added to the baseline, so the text sits roughly centred on the
		// point.
		float hintTextY = hinty + hintTextBound.height() / 2;
		switch (h.gravity) {
		case 4: // right
		    // The paint draws centred on x, so sideways gravity places the text centre a full text
		    // width past the outline.
		    hintTextX = bound.right + hintTextBound.width();
		    break;
		case 16: // left
		    hintTextX = bound.left - hintTextBound.width();
		    break;
		case 2: // top
		    hintTextY = bound.top - hintTextBound.height();
		    break;
		case 8: // bottom
		    hintTextY = bound.bottom + hintTextBound.height();
		    break;
		default:
		    break;
		}
		
		// Clamped so the centred text stays on the canvas with a one-millimetre margin; for
		// example, text 120 wide at x 30 moves to 60 plus one millimetre.
		if (hintTextX < hintTextBound.width() / 2)
		    hintTextX = hintTextBound.width() / 2 + 1 * density;  
		else if (hintTextX + hintTextBound.width() / 2 > canvasWidth)
		    hintTextX = canvasWidth - hintTextBound.width() / 2 - 1 * density;
		
		if (hintTextY < hintTextBound.height() / 2)
		    hintTextY = hintTextBound.height() / 2 + 1 * density;
		else if (hintTextY > canvasHeight)
		    hintTextY = canvasHeight - 1 * density;
		
		canvas.drawText(h.text, hintTextX, hintTextY, textPaint);		
	    }
	}
 
	super.onDraw(canvas);
    }
}
