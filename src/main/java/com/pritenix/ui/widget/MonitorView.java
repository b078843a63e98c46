/*
 * An ImageView that draws an overlay on its image: a square frame with a centre cross, a reference
 * shape, a marker dot or cross with an optional arrow, and a label. Marker units become pixels
 * through the reference marker: its x sets the scale for positions and its arrowDx the scale for
 * arrows. setMarker and setReferenceSize redraw at once. setLabel, setScaleAndShape and
 * setFitToBounds take effect at the next redraw. One Path and the shared Paints are reused on
 * every draw, so each drawing step sets the paint state it needs.
 */
package com.pritenix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class MonitorView extends ImageView {
    /**
     * ARGB colours: fillColor is the highlight orange at 0x40 alpha, and overlayColor is white at
     * half alpha.
     */
    private final int highlightColor = 0xFFFF9000;
    private final int fillColor = 0x40FF9000;
    private final int overlayColor = 0x80FFFFFF;

    private Paint gridPaint = null;
    private Paint markerPaint = null;
    private Paint framePaint = null;
    private Paint textPaint = null;
    private Paint fillPaint = null;
    private Paint shadePaint = null;
    private Path path = null;

    private MonitorMarker marker = null;
    private MonitorMarker reference = null;
    private String label = null;

    private boolean clipToBounds = true;
    private boolean circular = false;
    /**
     * 0 draws no reference shape, 1 a square, 2 a circle, and 3 two dashed vertical lines. Any
     * other value is treated like 0.
     */
    private int shape = 2;
    private float scale = 1;
    private boolean showOrigin = false;
    private boolean showShadow = false;
    private float arrowScale = 1.0f;
    private boolean crossStyle = false;

    /**
     * Pixels per dp, so that sizes written in dp can be multiplied by it.
     */
    private float density = 1;
    private float zoom = 1;
    private boolean fitToBounds = false;


    public MonitorView(Context context) {
        super(context);
        initPaints(context);
    }

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // applyDimension with a value of 1 dp yields the pixels per dp. A stroke width of 0 makes
        // Android draw hairlines.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStrokeWidth(0 * density);
        gridPaint.setStyle(Paint.Style.STROKE);
        path = new Path();


        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(Color.RED);
        markerPaint.setStrokeWidth(0 * density);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeWidth(0 * density);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setColor(overlayColor);
        shadePaint.setStrokeWidth(0 * density);
        shadePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.RED);
        framePaint.setStrokeWidth(3 * density);
        framePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(0 * density);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Sample values so the layout editor preview shows a marker, an arrow and a circle.
        if (isInEditMode()) {
            this.marker = new MonitorMarker(0.4f, -0.8f, -2.0f, 1.0f);
            this.reference = new MonitorMarker(8.0f, 8.0f, 10.0f, 10.0f);
            this.scale = 0.5f;
            this.shape = 2;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMarker(MonitorMarker marker) {
        this.marker = marker;
        invalidate();
    }

    public void setReferenceSize(float referenceSize) {
        this.reference = new MonitorMarker(referenceSize, referenceSize);
        invalidate();
    }

    public void setScaleAndShape(float scale, int type) {
        this.scale = scale;
        this.shape = type;
    }

    public void setFitToBounds(boolean fitToBounds) {
        this.fitToBounds = fitToBounds;
    }

    /**
     * The first measure with UNSPECIFIED specs gives the image's natural size. f is the largest
     * factor that fits both available dimensions while keeping the aspect ratio. For example, a
     * 200x100 natural size with 400x300 available gives f = 2 and 400x200; with fitToBounds set, f
     * is capped at 1 and the result is 200x100.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        float w = getMeasuredWidth();
        float h = getMeasuredHeight();

        float f = Math.min(MeasureSpec.getSize(widthMeasureSpec) / w, MeasureSpec.getSize(heightMeasureSpec) / h);
        if (fitToBounds && f > 1)
            f = 1;

        setMeasuredDimension((int) (w * f), (int) (h * f));
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        Rect frame = new Rect(0, 0, w, h);
        // Centres a square in the view. For a 300x200 view, diff is 50, so the frame spans x 50 to
        // 250 and becomes 200x200. Padding is then subtracted from that square.
        int diff = (frame.width() - frame.height()) / 2;
        if (diff < 0) {
            frame.top -= diff;
            frame.bottom += diff;
        } else if (diff > 0) {
            frame.left += diff;
            frame.right -= diff;
        }

        frame.top += getPaddingTop();
        frame.bottom -= getPaddingBottom();
        frame.left += getPaddingLeft();
        frame.right -= getPaddingRight();

        int width = frame.width();
        int height = frame.height();

        // A zoom other than 1 resizes the frame about its own centre.
        if (this.zoom != 1) {
            width = (int) (width * this.zoom);
            height = (int) (height * this.zoom);
            diff = (frame.width() - width) / 2;
            frame.left += diff;
            frame.right -= diff;
            diff = (frame.height() - height) / 2;
            frame.top += diff;
            frame.bottom -= diff;
        }

        int strokeWidth;
        int fontSize;
        int smallGap;

        // The sizes are in dp and are multiplied by density when drawn.
        if (width / this.density < 160) {// frame narrower than 160dp
            strokeWidth = 3;
            fontSize = 12;
            smallGap = 3;
        } else {// frame at least 160dp wide
            strokeWidth = 5;
            fontSize = 25;
            smallGap = 5;
        }

        // sx is pixels per marker unit: twice the reference x spans the frame width. With a width
        // of 400 and a reference size of 10, sx is 20, so marker x = 3 lands 60 px right of
        // centre. With no reference, one unit spans the whole width.
        float d = this.reference == null ? 1 : this.reference.x * 2;
        float sx = width * 1f / d;

        d = this.reference == null ? 1 : this.reference.arrowDx * 2;
        // The same as sx, but taken from the reference arrowDx, and used to scale arrow vectors.
        float sa = width * 1f / d;

        // This is the centre of the whole view, not of the padded frame. The two match only when
        // the padding is symmetric.
        int o1 = w / 2;
        int o2 = h / 2;

        drawGrid(canvas, frame);
        // Saved so the clip can be restored with REPLACE after the drawing is confined to the
        // frame.
        Rect clipBackup = canvas.getClipBounds();

        if (clipToBounds) {
            canvas.clipRect(frame, Region.Op.REPLACE);
        }

        // A square with half-side scale * sx around the centre. For example, scale 0.5 and sx 20
        // give a 10 px half-side.
        Rect r = new Rect((int) (o1 - this.scale * sx), (int) (o2 - this.scale * sx), (int) (o1 + this.scale * sx), (int) (o2 + this.scale * sx));

        switch (shape) {
            default:
            case 0:
                break;
            case 1:
                canvas.drawRect(r, gridPaint);
                break;

            case 2:
                canvas.drawOval(new RectF(r), gridPaint);
                break;
            case 3:
                // The dash effect is removed after the two lines, so later drawing with gridPaint
                // is solid.
                gridPaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
                path.reset();
                path.moveTo(o1 - this.scale * sx, frame.top);
                path.lineTo(o1 - this.scale * sx, frame.bottom);
                canvas.drawPath(path, gridPaint);
                path.reset();
                path.moveTo(o1 + this.scale * sx, frame.top);
                path.lineTo(o1 + this.scale * sx, frame.bottom);
                canvas.drawPath(path, gridPaint);
                gridPaint.setPathEffect(null);
                break;

        }

        if (this.marker != null) {
            if (this.marker.highlighted) {
                canvas.drawRect(frame, this.framePaint);
            }

            float x2 = o1 + this.marker.x * sx;
            // Screen y grows downward, so marker y is negated and positive values appear above the
            // centre.
            float y2 = o2 + this.marker.y * sx * -1;
            float radius = strokeWidth * this.density;

            if (this.marker.hasArrow) {
                // The arrow tip sits at the marker plus (-arrowDx, arrowDy) * sa. A positive
                // arrowDx points left on screen and a positive arrowDy points down.
                drawArrow(canvas, new PointF(x2, y2), new PointF(-this.marker.arrowDx * sa, this.marker.arrowDy * sa), radius, sa * this.arrowScale);
            }

            if (this.marker.visible) {
                if (crossStyle) {
                    // In cross style each arm reaches twice the dot radius from the marker.
                    radius *= 2;
                    canvas.drawLine(x2 - radius, y2, x2 + radius, y2, this.markerPaint);
                    canvas.drawLine(x2, y2 - radius, x2, y2 + radius, this.markerPaint);
                } else {
                    canvas.drawCircle(x2, y2, radius, this.markerPaint);
                }
            }
        }

        if (this.label != null) {
            this.textPaint.setTextSize(fontSize * this.density);
            // The label is centred on the view's x centre, with its baseline one font size plus a
            // small gap below the frame top.
            canvas.drawText(this.label, o1, frame.top + (fontSize + smallGap) * this.density, this.textPaint);
        }

        canvas.clipRect(clipBackup, Region.Op.REPLACE);
    }

    /**
     * Changes point in place, turning the relative offset into an absolute tip. Segments from the
     * tip tangent to the marker circle form a wedge, and if the tip lies inside the circle, a
     * plain line is drawn instead. fillPaint is reconfigured before each use because it is shared
     * by these steps.
     */
    private void drawArrow(Canvas canvas, PointF origin, PointF point, float radius, float selection) {
        if (!this.marker.hasArrow) {
            return;
        }

        if (Float.isNaN(point.x) || Float.isNaN(point.y)) {
            return;
        }

        // NaN components were rejected above, so the offset below is always made with real
        // numbers.
        point.offset(origin.x, origin.y);
        float targetDistance = Geometry.distance(origin.x, origin.y, point.x, point.y);

        // The shadow is a translucent disc whose radius equals the arrow length.
        if (this.showShadow) {
            this.fillPaint.setColor(fillColor);
            this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.fillPaint.setStrokeWidth(0);
            canvas.drawCircle(origin.x, origin.y, targetDistance, this.fillPaint);
        }

        float[][] targetPoints = Geometry.tangentPoints(origin.x, origin.y, radius, point.x, point.y, 0);
        // With r2 = 0, tangentPoints returns nothing when the tip is inside or on the marker
        // circle, which leads to the plain line below.
        if (targetPoints.length >= 2) {
            this.path.reset();
            // The path runs from the first tangent point on the circle to the tip and back to the
            // second tangent point, closing a filled wedge.
            this.path.moveTo(targetPoints[0][0], targetPoints[0][1]);
            this.path.lineTo(targetPoints[0][2], targetPoints[0][3]);
            this.path.lineTo(targetPoints[1][2], targetPoints[1][3]);
            this.path.lineTo(targetPoints[1][0], targetPoints[1][1]);
            this.path.lineTo(targetPoints[0][0], targetPoints[0][1]);
            this.fillPaint.setColor(highlightColor);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setStrokeWidth(0);
            canvas.drawPath(this.path, this.fillPaint);
        } else {
            this.fillPaint.setColor(highlightColor);
            this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.fillPaint.setStrokeWidth(3 * this.density);
            canvas.drawLine(origin.x, origin.y, point.x, point.y, this.fillPaint);
        }

        // The origin ring's radius is sa * arrowScale, passed in as selection.
        if (this.showOrigin) {
            this.fillPaint.setColor(highlightColor);
            this.fillPaint.setStyle(Paint.Style.STROKE);
            this.fillPaint.setStrokeWidth(0);
            canvas.drawCircle(origin.x, origin.y, selection, this.fillPaint);
        }
    }

    /**
     * Draws a cross through the centre of bounds and, when clipping is on, an outline that is an
     * oval if circular is set and a rectangle otherwise. The path effect is reset first so a dash
     * left on gridPaint cannot carry over.
     */
    private void drawGrid(Canvas canvas, Rect bounds) {
        gridPaint.setPathEffect(null);

        path.reset();
        path.moveTo((float) bounds.left, (float) bounds.centerY());
        path.lineTo((float) bounds.right, (float) bounds.centerY());
        canvas.drawPath(path, this.gridPaint);

        path.reset();
        path.moveTo((float) bounds.centerX(), (float) bounds.top);
        path.lineTo((float) bounds.centerX(), (float) bounds.bottom);
        canvas.drawPath(path, this.gridPaint);

        gridPaint.setPathEffect(null);

        if (clipToBounds) {
            if (this.circular) {
                canvas.drawOval(new RectF(bounds), this.gridPaint);
            } else {
                canvas.drawRect(bounds, this.gridPaint);
            }
        }
    }
}
