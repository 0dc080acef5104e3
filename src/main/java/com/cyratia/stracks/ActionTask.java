package com.cyratia.stracks;

import task.BackgroundTask;

/**
 * Service actions: 6 send the activity's track settings, 7 take the current position as home and
 * calibrate the barometer there, 10 follow the loaded current_course.trk.
 */
final class ActionTask extends BackgroundTask {

	final int mode;
	final sTracksDialog activity;

	@Override
	public final void run () {
		switch (mode) {
			case 6:
				activity.sendEvent ("update_config", activity.formatUs ("ascent_eps=%.1f;point_mindist=%.1f;break_limit=%d",
						((sTracksLayout) activity).refDistance, activity.minDistance, ((sTracksLayout) activity).minBreakMs), null);
				break;
			case 7:
				activity.homeLocation = activity.lastLocation;
				activity.sendEvent ("baro_calibrate", activity.formatUs ("%.1f", activity.getAltitude ()), null);
				break;
			default:
				activity.sendEvent ("load_current_course", "", null);
				break;
		}
	}

	ActionTask (int mode, Object owner) {
		this.mode = mode;
		this.activity = owner instanceof DialogActionListener ? ((DialogActionListener) owner).dialog : (sTracksDialog) owner;
	}
}
