/*
 * Draws a tilted circular dial over the image, with highlighted arcs either at four fixed
 * positions or around one chosen angle. setAngle and setSingleAngle shift angles into the
 * arc-drawing frame. onDraw draws the track circle, findSegment picks the arc that contains the
 * current angle, and drawArcSegment paints that arc in the active colour and the others dimmed.
 * onMeasure shrinks the image's natural size to fit but never enlarges it.
 */
package com.pritenix.tabalign.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pritenix.tabalign.R;

public class SetupImageView extends ImageView{
	private final float arcSpan = 11.25f;//22.5/2
	private final float dotHalfSpan = 3.5f;//Arccurrent = Mitte point - dotHalfSpan 
	/**
	 * With arcSpan, each arc covers 22.5 degrees around these centres, so no two windows overlap
	 * and none crosses 0.
	 */
	private final float[] dotAngles = {45f,135f,225f,315f};
	
    private final int baseColor = -R.anim.abc_fade_in;
    private final int dimColor = -13722880;
    private final int activeColor = 0xFFFF9000;
    private final boolean enabled = true;

    private Paint trackPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private ColorFilter colorFilter = null;
    
    private float centerXRatio = 0.5f;
    private float centerYRatio = 0.5f;
    private float radiusRatio = 0.3f;
    private float trackWidthRatio = 0.1f;
    private float highlightWidthRatio = 0.2f;
	private float angle = 0;
	
	private float singleAngle = 0;
	private boolean singleMode = false;
	
	public SetupImageView(Context context) {
		super(context);
		init(context);
	}
	
	public SetupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
	}
	
	public SetupImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
		invalidate();
	}
	
	public void setAngle(float angle){
		this.angle = normalizeAngle(angle);
	}
	
	/**
	 * Once this is called the view stays in single-arc mode, since nothing in this class clears
	 * the flag.
	 */
	public void setSingleAngle(float currentAngle){
		this.singleAngle = normalizeAngle(currentAngle);
		this.singleMode = true;
	}
	
	/**
	 * Returns the index of the arc whose window holds the angle, 0 for the single arc, or -1 if
	 * none does; 140 lies in 123.75 to 146.25, giving index 1.
	 */
	private int findSegment(float angle){
		if(!singleMode){
			for(int i = 0; i < dotAngles.length; i++){
				float start = dotAngles[i] - arcSpan;
				float end = dotAngles[i] + arcSpan;
				if(angle >= start && angle <= end){
					return i;
				}
			}
		} else {
			float start = singleAngle - dotHalfSpan;
			float end = singleAngle + dotHalfSpan;
			if(angle >= start && angle <= end){
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * Multiplies each colour channel and keeps alpha; 0.6 turns activeColor's red 255 into 153 and
	 * its green 144 into 86.
	 */
	private int scaleColor(int c, float scale){
		return Color.argb(Color.alpha(c), (int)((float)Color.red(c) * scale), (int)((float)Color.green(c) * scale), (int)((float)Color.blue(c) * scale));
	}
	
	private void init(Context context) {
		
		trackPaint.setStyle(Paint.Style.STROKE);
    	// drawDial replaces these pixel widths on every draw with ratios of the view width.
    	trackPaint.setStrokeWidth(32);
    	trackPaint.setColor(baseColor);
    	trackPaint.setAntiAlias(true);
    	// This must follow setColor, which also sets the paint's alpha from the colour.
    	trackPaint.setAlpha(128);
    	
    	highlightPaint.setStyle(Paint.Style.STROKE);
    	highlightPaint.setStrokeWidth(40);
    	highlightPaint.setColor(dimColor);
    	highlightPaint.setAntiAlias(true);
    	highlightPaint.setAlpha(255);
    	
    	trackWidthRatio = 0.105f;
    	highlightWidthRatio = 0.14f;
    	
    	centerXRatio = 0.6525f;
    	centerYRatio = 0.5325f;
    	
    	radiusRatio = 0.25f;
    }
	
	/**
	 * Adds 270 degrees and wraps only once, so only inputs from -270 up to 450 end within 0 to
	 * 360; 90 becomes 0 and 45 becomes 315.
	 */
	private float normalizeAngle(float angle){
		angle += 270f;
		if(angle >= 360) return angle - 360;
		return angle;
	}
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawDial(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unspecified specs yield the image's natural size. A 400x300 image offered 200x200 scales
		// by 0.5 to 200x150; offered 800x800, the factor 2 is capped at MAX_SCALE and the image
		// stays 400x300.
		super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		float dw = getMeasuredWidth();
		float dh = getMeasuredHeight();
		float vw = MeasureSpec.getSize(widthMeasureSpec);
		float vh = MeasureSpec.getSize(heightMeasureSpec);
		float scale = Math.min(vw / dw, vh / dh);
		if (MAX_SCALE > 0) {
			if (scale > MAX_SCALE) {
				scale = MAX_SCALE;
			}
		}
		dw = dw * scale;
		dh = dh * scale;
		setMeasuredDimension((int) dw, (int) dh);
	}
	
	private void drawDial(Canvas canvas) {
        int iconWidth = this.getWidth();
        int iconHeight = this.getHeight();

        // The tilt is concatenated onto the canvas, so restore at the end keeps it out of any
        // later drawing.
        canvas.save();
        
        // slight perspective tilt of the dial
        final float[] matrix = { 0.90630776f, 0, 0, -0.036833607f, 0.9961947f, 0, 0.0007309203f, 0.00015131204f, 1 };
        trackPaint.setStrokeWidth(trackWidthRatio * iconWidth);
        highlightPaint.setStrokeWidth(highlightWidthRatio * iconWidth);
        
        Matrix m = new Matrix();
        m.setValues(matrix);
        // Moving to the origin and back tilts the dial about its own centre rather than the view's
        // corner.
        m.preTranslate(-centerXRatio * iconWidth, -centerYRatio * iconHeight);
        m.postTranslate(centerXRatio * iconWidth, centerYRatio * iconHeight);
        
        canvas.concat(m);
        
        final float centerX = centerXRatio * iconWidth;
        final float centerY = centerYRatio * iconHeight;
        final float radius = radiusRatio * iconHeight;
        
        RectF rect = null;
        canvas.drawCircle(centerX, centerY, radius, trackPaint);
        
        int segment = findSegment(angle);
        int highlightColor = dimColor;
        highlightPaint.setColorFilter(colorFilter);
        
        // Puts the highlight's inner edge 1 pixel inside the track's and grows it outward. In a
        // 200x200 view, radius 50 with strokes 21 and 28 gives 52.5, so the inner edges sit at
        // 38.5 and 39.5.
        final float highlightRadius = radius + ((highlightWidthRatio * iconWidth) - (trackWidthRatio * iconWidth)) / 2.0f - 1.0f;
        rect = new RectF(centerX - highlightRadius, centerY - highlightRadius, centerX + highlightRadius, centerY + highlightRadius);
        if(!singleMode) for(int i = 0; i < dotAngles.length; i++){
        	highlightColor = segment == i ? activeColor : dimColor;
        	drawArcSegment(canvas, rect, dotAngles[i] - arcSpan, arcSpan * 2, highlightPaint, highlightColor);
        } else {
        	highlightColor = segment == 0 ? activeColor : dimColor;
        	drawArcSegment(canvas, rect, singleAngle - dotHalfSpan, dotHalfSpan * 2, highlightPaint, highlightColor);
        }
        
        canvas.restore();

    }
	
	private void drawArcSegment(Canvas canvas, RectF rect, float start, float span, Paint paint, int color){
		// In four-arc mode only the arc centred on 135 degrees starts in this range, at 123.75,
		// and it moves back to 120.75.
		if(start >= 110 && start <= 160){
			start -= 3f;
		}
		
		// draw several slightly offset, darker arcs below the final one for a 3D look
		rect = new RectF(rect);
		for(int i = 0; i < 4; i++){
			paint.setColor(scaleColor(color, 0.6f + 0.1f * i));
			canvas.drawArc(rect, start, span, false, paint);
			// Each pass darkens less (0.6 to 0.9) and shifts the rect 2 right and 0.5 down, so the
			// full-colour arc ends 8 right and 2 down.
			rect.offset(2.0f, 0.5f);
		}
		paint.setColor(color);
		canvas.drawArc(rect, start, span, false, paint);
	}
	
	/**
	 * Caps onMeasure's scale at 1; a value of 0 or less would lift the cap.
	 */
	private final float MAX_SCALE = 1f;
}
