package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog (spinner or bar) shown while a task works; dismiss() may be called from the
 * task's thread.
 */
public class AlertBuilder extends ProgressDialog {
	public AlertBuilder(Context context) {
		super(context);
	}
}
