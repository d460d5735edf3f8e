/*
 * Builds its layout in code: a swatch three paddings tall sits above three bars running 0..255,
 * and an AlertDialog wraps them. setColor loads a colour into the bars and the swatch. Dragging a
 * bar rebuilds color from all three bars, and the OK button passes whatever color holds at that
 * moment.
 */
package app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with red, green and blue bars over a swatch of the colour. OK hands it to the callback; the
 * colour's alpha is kept as set. Closing the dialog in any way clears the callback's target.
 */
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {
	public interface Callback {
		void onColorPicked(int color);

		void clearColorTarget();
	}

	public final Dialog dialog;
	private final SeekBar[] bars = new SeekBar[3];
	private final View swatch;
	private int color;

	public ColorPickerDialog(Context context, Callback callback) {
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// 16dp in pixels, for example 32 at density 2; it is also the unit of the swatch height,
		// which is 48dp.
		final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		swatch = new View(context);
		content.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, pad * 3);
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(this);
			content.addView(bars[i], LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		dialog = new AlertDialog.Builder(context)
				.setView(content)
				.setPositiveButton(android.R.string.ok, (d, which) -> callback.onColorPicked(color))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Dismiss fires after OK as well as after Cancel or back, so on OK clearColorTarget runs
		// after onColorPicked.
		dialog.setOnDismissListener(d -> callback.clearColorTarget());
	}

	public void setColor(int color) {
		this.color = color;
		bars[0].setProgress(Color.red(color));
		bars[1].setProgress(Color.green(color));
		bars[2].setProgress(Color.blue(color));
		// The alpha is forced to 0xFF so a translucent colour previews as its solid RGB; the
		// stored color keeps its own alpha.
		swatch.setBackgroundColor(color | 0xFF000000);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setColor's setProgress calls also reach this listener; they are skipped because setColor
		// already stores the exact colour and paints the swatch.
		if (!fromUser) return;
		color = Color.argb(Color.alpha(color), bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
		swatch.setBackgroundColor(color | 0xFF000000);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
