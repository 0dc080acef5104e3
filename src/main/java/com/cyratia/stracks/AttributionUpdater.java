/*
 * Posted task that shows or hides the compass attribution; when showing it and no replay is
 * loading, it first posts a WeatherRequest for that source to the owner's handler.
 */
package com.cyratia.stracks;

final class AttributionUpdater implements Runnable {
	
	final LayoutOwner layout;
	final boolean attributed;

	@Override
	public final void run () {
		if (this.attributed && !layout.owner.loading)
			layout.owner.handler.post (new WeatherRequest (1, layout.owner, "rainviewer.com"));
		layout.owner.compass.setAttributionVisible (this.attributed);
	}

	AttributionUpdater (LayoutOwner owner, boolean attributed) {
		this.layout = owner;
		this.attributed = attributed;
	}
	
}
