/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.cyratia.widgets;

public class MyViewPager {
}
