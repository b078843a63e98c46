/*
 * Plane geometry helpers used by the monitor drawing: the Euclidean distance between two points,
 * and the tangent segments between two circles.
 */
package com.pritenix.ui.widget;

import java.util.Arrays;

public class Geometry {
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Each row holds x and y on circle 1, then x and y on circle 2. The first pair comes from the
     * s1 = 1 pass and the second from the pass where r2 is negated. If one circle contains the
     * other, the result is empty. For a circle of radius 1 at (0,0) and the point (2,0) with r2 =
     * 0, c1 is 0.5 and the first rows run from (0.5, ±0.866) to (2,0).
     */
    public static float[][] tangentPoints(float x1, float y1, float r1, float x2, float y2, float r2) {
        float[][] tangents = new float[][]{};
        float cx12 = x1 - x2;
        float cy12 = y1 - y2;
        float d2 = (cx12 * cx12) + (cy12 * cy12);

        if (!(d2 <= (r1 - r2) * (r1 - r2))) {
            float d = (float) Math.sqrt(d2);
            float m1x = (x2 - x1) / d;
            float m1y = (y2 - y1) / d;

            tangents = new float[4][4];
            int count = 0;
            for (int s1 = 1; s1 >= -1; s1 -= 2) {
                r2 *= s1;
                float c1 = (r1 - r2) / d;
                if (c1 * c1 > 1) {
                    continue;
                }
                // h1 is set anew in each outer pass. The inner loop keeps its sign on the first
                // step and negates it on the second, which gives the two mirrored tangents.
                float h1 = (float) Math.sqrt(Math.max(0.0, 1.0 - (c1 * c1)));

                for (int s2 = 1; s2 >= -1; s2 -= 2) {
                    h1 *= s2;
                    float dx12 = c1 * m1x - h1 * m1y;
                    float dy12 = c1 * m1y + h1 * m1x;

                    float[] p = tangents[count++];
                    p[0] = x1 + r1 * dx12;
                    p[1] = y1 + r1 * dy12;
                    p[2] = x2 + r2 * dx12;
                    p[3] = y2 + r2 * dy12;
                }
            }

            // Passes skipped by the c1 check leave fewer than four rows, so the array is trimmed
            // to the filled rows.
            return count == 4 ? tangents : Arrays.copyOf(tangents, count);
        }

        return tangents;
    }
}
