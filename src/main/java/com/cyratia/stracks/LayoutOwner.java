package com.cyratia.stracks;

/**
 * Holds the activity for AttributionUpdater.
 */
final class LayoutOwner {

	sTracksLayout owner;
}
