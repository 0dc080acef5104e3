/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyratia.share.chart;

public class BarChartView {
}
