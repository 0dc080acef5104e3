/*
 * Drives the colour picker through its swatches, hex dialog, reset, OK and cancel, checking the
 * label, the selected swatch and the returned intent. start() passes a green colour, a parameter
 * to be echoed back and a label name, then idles the looper so posted layout work has run.
 * button() picks from the bottom row beside colorLabel: 0 is OK, 1 opens the hex dialog, 2 resets
 * and 3 cancels. The hex listener is also called directly on its own EditText.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {
	static ColorPickerActivity start() {
		Intent intent = new Intent().putExtra("color1", 0xFF00CC00).putExtra("param1", "track")
			.putExtra("color_name", "Line");
		ColorPickerActivity p = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	static View button(ColorPickerActivity p, int i) {
		ViewGroup root = (ViewGroup) p.colorLabel.getParent();
		// The last child of the label's parent holds the buttons.
		return ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(i);
	}

	static void press(View b) {
		// OK and cancel are triggered by a bare ACTION_DOWN followed by half a second of looper
		// time, not by performClick.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void swatchResetAndOkReturnTheColour() {
		ColorPickerActivity p = start();
		// The label drops the alpha byte and prints six lowercase hex digits after three spaces.
		assertEquals("Line   0x00cc00", p.colorLabel.getText().toString());
		ViewGroup swatches = (ViewGroup) p.scrollView.getChildAt(0);
		// The start colour matches swatch 7, which is selected as soon as the picker opens.
		assertSame(swatches.getChildAt(7), p.selectedView);

		swatches.getChildAt(4).performClick();
		assertEquals(0xFFFF0000, p.colorPicker.getColor());
		assertSame(swatches.getChildAt(4), p.selectedView);
		assertEquals("Line   0xff0000", p.colorLabel.getText().toString());
		assertEquals(0xFFFF0000, ((ColorDrawable) p.sampleView2.getBackground()).getColor());

		button(p, 1).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText hex = (EditText) shadowOf(d).getView();
		assertEquals("ff0000", hex.getText().toString());
		hex.setText("0000ff");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF0000FF, p.colorPicker.getColor());
		// A typed colour that equals a swatch selects that swatch; 0000ff is swatch 9.
		assertSame(swatches.getChildAt(9), p.selectedView);

		button(p, 2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset goes back to the colour the activity was started with.
		assertEquals(0xFF00CC00, p.colorPicker.getColor());

		press(button(p, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		assertEquals(0xFF00CC00, r.getIntExtra("color1", 0));
		// Both colour extras carry the chosen colour.
		assertEquals(0xFF00CC00, r.getIntExtra("color2", 0));
		assertEquals("track", r.getStringExtra("param1"));
		assertTrue(p.isFinishing());
	}

	@Test
	public void cancelClosesWithoutResult() {
		ColorPickerActivity p = start();
		press(button(p, 3));
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent());
	}

	@Test
	public void hexTakesOneToSixDigitsAndIgnoresOtherInput() {
		ColorPickerActivity p = start();
		EditText e = new EditText(p);
		// The cases run in order on one picker: "fff" gives 0xff000fff, with full alpha added;
		// "1234567" has seven digits and is ignored, so the colour from the case before remains.
		String[][] cases = { { "fff", "ff000fff" }, { "1234567", "ff000fff" } };
		for (String[] c : cases) {
			e.setText(c[0]);
			new ColorOkListener(p, e).onClick(null, 0);
			// Parsed as a long because ff000fff is beyond the int range; the cast keeps the bit
			// pattern.
			assertEquals(c[0], (int) Long.parseLong(c[1], 16), p.colorPicker.getColor());
		}
	}
}
