package com.cyratia.stracks;

/**
 * Holds the activity for AttributionUpdater.
 */
final class LayoutOwner {

	final sTracksLayout owner;

	LayoutOwner (sTracksLayout owner) {
		this.owner = owner;
	}
}
