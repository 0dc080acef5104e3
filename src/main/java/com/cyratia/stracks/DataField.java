/*
 * Declares an empty package-private class that holds no state or behaviour.
 */
package com.cyratia.stracks;

final class DataField {
}
