/*
 * Keeps up to four lists of (x, y) pairs and draws them as coloured polylines, all scaled together
 * to fit the view. It also draws a baseline and labels for the y range and the largest x. Writers
 * and onDraw synchronize on the view, and every mutator calls postInvalidate so a redraw follows
 * each change. saveBands and loadBands copy all lists to a snapshot and back.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart of up to four series of (x, y) points, drawn scaled to the view: the altitude chart
 * has one series per altitude source (0-2) and the loaded course (3), the speed chart the speed (0)
 * and its average (1). Safe to feed from any thread.
 */
public class LineChartView extends View {

    /**
     * The series index picks the colour: 0 red, 1 blue, 2 green, 3 gray; an index outside 0..3
     * throws.
     */
    static final int[] COLORS = {Color.RED, Color.BLUE, Color.rgb(0, 160, 0), Color.GRAY};
    final ArrayList<double[]>[] series = newSeries();
    /**
     * Replaced on each save, so loadBands restores the latest snapshot; before any save it holds
     * four empty lists.
     */
    ArrayList<double[]>[] saved = newSeries();
    double xScale = 1.0, yScale = 1.0;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context) {
        super(context);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<double[]>[] newSeries() {
        ArrayList<double[]>[] s = new ArrayList[4];
        for (int i = 0; i < s.length; i++) s[i] = new ArrayList<>();
        return s;
    }

    public synchronized void record(double x, double y, int s) {
        series[s].add(new double[]{x, y});
        postInvalidate();
    }

    /** Records the mean of y and the series' last value. */
    public synchronized void recordAvg(double x, double y, int s) {
        int n = series[s].size();
        // e.g. a last y of 100 and a new y of 120 record 110; the first point is stored as given.
        // The nested record call re-enters the same lock.
        record(x, n == 0 ? y : (series[s].get(n - 1)[1] + y) / 2.0, s);
    }

    public synchronized int count(int s) {
        return series[s].size();
    }

    public synchronized void clear(int s) {
        series[s].clear();
        postInvalidate();
    }

    public synchronized void clearAll() {
        for (int i = 0; i < series.length; i++) clear(i);
    }

    public synchronized void saveBands() {
        saved = newSeries();
        // The snapshot shares the point arrays with series; the shown code never changes an array
        // after record adds it.
        for (int i = 0; i < series.length; i++) saved[i].addAll(series[i]);
    }

    public synchronized void loadBands() {
        for (int i = 0; i < series.length; i++) {
            // Each list is cleared and refilled in place, so series keeps its same lists.
            series[i].clear();
            series[i].addAll(saved[i]);
        }
        postInvalidate();
    }

    public double getXScale() {
        return xScale;
    }

    public double getYScale() {
        return yScale;
    }

    /** Display factor of x (e.g. km to miles). */
    public void setXScale(double scale) {
        xScale = scale;
        postInvalidate();
    }

    /** Display factor of y (e.g. m to feet). */
    public void setYScale(double scale) {
        yScale = scale;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Bounds span every point of all series, so every series shares one x and y scale.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (ArrayList<double[]> s : series)
            for (double[] p : s) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        // With no points the minimum stays above the maximum, so only the baseline is drawn.
        if (minX > maxX) return;
        // The floors keep the divisors positive: a single x maps over 1e-6, and a flat series over
        // 1 unit, e.g. all y = 50 draw at the bottom since (50 - 50) / 1 = 0.
        double w = Math.max(maxX - minX, 1e-6), h = Math.max(maxY - minY, 1.0);
        for (int i = 0; i < series.length; i++) {
            paint.setColor(COLORS[i]);
            float lx = 0, ly = 0;
            for (int j = 0; j < series[i].size(); j++) {
                double[] p = series[i].get(j);
                float x = (float) ((p[0] - minX) / w * (getWidth() - 1));
                // y is flipped so larger values go up; e.g. with height 101, a point at maxY and a
                // y range of at least 1, the pixel is 100 - 100 = 0.
                float y = (float) (getHeight() - 1 - (p[1] - minY) / h * (getHeight() - 1));
                if (j > 0) canvas.drawLine(lx, ly, x, y, paint);
                lx = x;
                ly = y;
            }
        }
        paint.setColor(Color.DKGRAY);
        // The scales only change the labels: points are stored and plotted in their own units, and
        // only the range and the largest x are multiplied for display.
        canvas.drawText(String.format("%.0f - %.0f", minY * yScale, maxY * yScale), 4, 24, paint);
        canvas.drawText(String.format("%.1f", maxX * xScale), getWidth() - 80, getHeight() - 6, paint);
    }
}
