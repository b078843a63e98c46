/*
 * A point in the monitor's reference units, with an optional arrow offset drawn by MonitorView.
 * Both constructors make the marker visible and not highlighted; only the four-argument one sets
 * hasArrow.
 */
package com.pritenix.ui.widget;

public class MonitorMarker {
    public float x = 0;
    public float y = 0;
    public boolean visible = false;
    public boolean highlighted = false;
    public boolean hasArrow = false;
    public float arrowDx = 0;
    public float arrowDy = 0;

    public MonitorMarker(float x, float y) {
        this.x = x;
        this.y = y;
        this.visible = true;
        this.highlighted = false;
        this.hasArrow = false;
    }

    public MonitorMarker(float x, float y, float arrowDx, float arrowDy) {
        this.x = x;
        this.y = y;
        this.visible = true;
        this.highlighted = false;
        this.hasArrow = true;
        this.arrowDx = arrowDx;
        this.arrowDy = arrowDy;
    }
}
