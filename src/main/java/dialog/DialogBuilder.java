package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * AlertDialog.Builder that keeps the dialog it shows, so the caller can dismiss it later. Styles 2
 * and 4 are light dialogs (dark text), the others dark.
 */
public class DialogBuilder extends AlertDialog.Builder {
	/** Palette offered by the colour picker. */
	public static int[] colors = {
		0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF, 0xFFFF0000, 0xFFFF8800,
		0xFFFFFF00, 0xFF00CC00, 0xFF00CCCC, 0xFF0000FF, 0xFF8800FF, 0xFFFF00FF
	};
	/** Style of the dialogs built without one. */
	public static int defaultStyle = 0;
	/** Theme index the app's settings screen last chose. */
	public static int themeIndex = 0;

	AlertDialog dialog;

	public DialogBuilder(Context context, int style) {
		super(context, style == 2 || style == 4 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	}

	public DialogBuilder(Context context) {
		this(context, defaultStyle);
	}

	public DialogBuilder(Context context, String title) {
		this(context, defaultStyle);
		setTitle(title);
	}

	// The views take the dialog's theme; they have no parent yet.
	public EditText createEditText() {
		return new EditText(getContext());
	}

	public TextView createTextView() {
		return new TextView(getContext());
	}

	public CheckBox createCheckBox() {
		return new CheckBox(getContext());
	}

	/** Inflates the layout and makes it the dialog's content. */
	public View inflate(int layoutId) {
		View view = LayoutInflater.from(getContext()).inflate(layoutId, null);
		setView(view);
		return view;
	}

	public DialogBuilder setContentView(View view) {
		setView(view);
		return this;
	}

	public DialogBuilder setPositiveListener(String label) {
		setPositiveButton(label, null);
		return this;
	}

	/** Creates and shows the dialog; outsideCancels lets a touch outside it cancel it. */
	public void show(boolean outsideCancels) {
		dialog = create();
		dialog.setCanceledOnTouchOutside(outsideCancels);
		dialog.show();
	}

	/** Dismisses the shown dialog, if any; safe to call more than once. */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
