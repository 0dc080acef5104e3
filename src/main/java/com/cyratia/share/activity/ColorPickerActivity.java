/*
 * Builds the colour picker in code: a label, a hue/brightness field filling the spare height, a
 * scrolling row of swatches from DialogBuilder.colors, three sample texts and four buttons. Every
 * colour change goes through ColorPickerView.setColor, whose onColorChanged comes from the
 * concrete ColorPreviewView. selectColor marks the matching swatch and scrolls to it. The
 * listeners and tasks created here read and write the package-private fields of the activity.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import dialog.DialogBuilder;

/**
 * Lets the user pick a colour from a hue/brightness field, a row of swatches or a typed hex value.
 * Started with the extras "color1" (initial colour), "param1" (handed back unchanged) and
 * "color_name" (shown in the label).
 */
public class ColorPickerActivity extends FragmentActivity {
	ColorPickerView colorPicker;
	int initialColor;
	/**
	 * Holds the same values as DialogBuilder.colors in swatch order, so the index stored in a
	 * swatch's tag and the index into this list name the same colour.
	 */
	List colors;
	String colorName, param1;
	TextView colorLabel, sampleView1, sampleView2, sampleView3;
	View selectedView;
	int swatchSize;
	HorizontalScrollView scrollView;

	/**
	 * Field of colours: hue from left to right, brightness from top to bottom, full saturation. A
	 * ring marks the current colour.
	 */
	public static abstract class ColorPickerView extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = 0xFF000000;

		public ColorPickerView(Context context) {
			super(context);
		}

		/** Called on every change of the colour, by touch or by setColor. */
		public abstract void onColorChanged(int color);

		/** Black or white, whichever reads better on the given colour. */
		public static int contrastColor(int color) {
			// Weighted luma with 0.299, 0.587 and 0.114 as integer thousandths gives 0..255; e.g.
			// pure red gives 299*255/1000 = 76, below 128, so white is returned.
			int y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
			return y >= 128 ? 0xFF000000 : 0xFFFFFFFF;
		}

		public void setColor(int c) {
			// Stores and redraws before notifying, so the callback already sees the new value
			// through getColor.
			color = c;
			invalidate();
			onColorChanged(c);
		}

		public int getColor() {
			return color;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			int[] hues = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
			paint.setStyle(Paint.Style.FILL);
			// The first pass paints the hue sweep across the width; the second lays a
			// transparent-to-black gradient over it from top to bottom, so brightness falls as y
			// grows.
			paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);
			paint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);
			paint.setShader(null);
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(h / 40f + 1);
			paint.setColor(contrastColor(color));
			// The ring sits where the colour's hue and value map back to x and y, the inverse of
			// onTouchEvent; saturation is not shown, so only hue and value place it.
			canvas.drawCircle(hsv[0] / 360f * w, (1 - hsv[2]) * h, h / 15f + 2, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// The touch is clamped into the view and hue is scaled by 359.9 so it stays below 360;
			// e.g. x = w/2 gives hue 179.95 and y = h/4 gives value 0.75.
			float x = Math.max(0, Math.min(e.getX(), getWidth())), y = Math.max(0, Math.min(e.getY(), getHeight()));
			// The size check avoids dividing by zero before layout; such touches are still
			// consumed, with no colour change.
			if (getWidth() > 0 && getHeight() > 0)
				setColor(Color.HSVToColor(new float[] { x * 359.9f / getWidth(), 1, 1 - y / getHeight() }));
			return true;
		}
	}

	/** Marks the swatch of the colour, if listed, and scrolls to the marked swatch. */
	static void selectColor(ColorPickerActivity a, int color) {
		ViewGroup row = (ViewGroup) a.scrollView.getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			View v = row.getChildAt(i);
			// The list value is unboxed and compared with color, so only an exact ARGB match,
			// alpha included, gets a ring a tenth of the swatch wide in the contrast colour; every
			// other swatch gets stroke width 0.
			boolean on = (Integer) a.colors.get(i) == color;
			((GradientDrawable) v.getBackground()).setStroke(on ? a.swatchSize / 10 : 0, ColorPickerView.contrastColor(color));
			// selectedView becomes the matching swatch. With no match it keeps its earlier value,
			// or the first swatch when it had none, so the posted ScrollTask always has a target.
			if (on || a.selectedView == null) a.selectedView = v;
		}
		a.scrollView.post(new ScrollTask(0, a));
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without color1 the picker starts at opaque black; param1 may be null and is only passed
		// along.
		initialColor = intent.getIntExtra("color1", 0xFF000000);
		param1 = intent.getStringExtra("param1");
		colorName = intent.hasExtra("color_name") ? intent.getStringExtra("color_name") : "Color";

		float density = getResources().getDisplayMetrics().density;
		// Converts 48 dp to pixels; e.g. at density 2.0 a swatch is 96 px and the label padding is
		// 24 px.
		swatchSize = (int) (48 * density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		colorLabel = new TextView(this);
		colorLabel.setTextSize(20);
		colorLabel.setPadding(swatchSize / 4, swatchSize / 4, swatchSize / 4, swatchSize / 4);
		root.addView(colorLabel);

		colorPicker = new ColorPreviewView(this, this);
		// Height 0 with weight 1 lets the colour field take all the height the other rows leave.
		root.addView(colorPicker, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		colors = new ArrayList();
		scrollView = new HorizontalScrollView(this);
		LinearLayout row = new LinearLayout(this);
		for (int i = 0; i < DialogBuilder.colors.length; i++) {
			colors.add(DialogBuilder.colors[i]);
			View swatch = new View(this);
			GradientDrawable d = new GradientDrawable();
			d.setColor(DialogBuilder.colors[i]);
			swatch.setBackground(d);
			swatch.setTag(Integer.valueOf(i));
			swatch.setOnClickListener(new SwatchClickListener(this));
			row.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));
		}
		scrollView.addView(row);
		root.addView(scrollView);

		LinearLayout samples = new LinearLayout(this);
		sampleView1 = new TextView(this);
		sampleView2 = new TextView(this);
		sampleView3 = new TextView(this);
		TextView[] s = { sampleView1, sampleView2, sampleView3 };
		for (int i = 0; i < 3; i++) {
			s[i].setText("Sample");
			s[i].setTextSize(14 + 4 * i);
			samples.addView(s[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(samples);

		LinearLayout buttons = new LinearLayout(this);
		String[] labels = { "OK", "Hex", "Reset", "Cancel" };
		for (int i = 0; i < 4; i++) {
			Button b = new Button(this);
			b.setText(labels[i]);
			buttons.addView(b, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			if (i == 1) {
				b.setOnClickListener(new DialogButtonListener(this, 2));
			} else if (i == 2) {
				// Reset posts a ColorRefreshTask, the same task that onCreate posts as its last
				// step.
				b.setOnClickListener(v -> v.post(new ColorRefreshTask(this)));
			} else {
				// The tag tells ResetButtonTask what to do: -2 returns the colour, -1 cancels.
				b.setTag(Integer.valueOf(i == 0 ? -2 : -1));
				// OK and Cancel get a touch listener instead of a click listener.
				b.setOnTouchListener(new TouchFeedbackListener(this));
			}
		}
		root.addView(buttons);
		setContentView(root);
		// Posted so the first refresh runs after setContentView, once the views are attached.
		root.post(new ColorRefreshTask(this));
	}
}
