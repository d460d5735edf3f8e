package app;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The background of an info text's icon column: for each line added by drawLine, the line's icon in a rounded box
 * (fillPaint, strokePaint) at the line's top. Tinted lines take the tint list.
 */
public class LinesBackground extends Drawable {
	/** An icon and the bounds of its text line, in the text's layout coordinates (top and bottom are used). */
	public static class LineBase {
		public final Drawable drawable;
		public final Rect bounds;

		public LineBase(Drawable drawable, Rect bounds) {
			this.drawable = drawable;
			this.bounds = bounds;
		}
	}

	public int cornerRadius;
	public int lineHeight;
	public int topInset;
	public int verticalPadding;
	public Paint fillPaint;
	public Paint strokePaint;

	private ColorStateList tint;
	private final ArrayList<LineBase> lines = new ArrayList<>();
	private final ArrayList<Boolean> tinted = new ArrayList<>();
	private final RectF box = new RectF();

	public void reset() {
		lines.clear();
		tinted.clear();
	}

	public void drawLine(LineBase line, boolean tint) {
		lines.add(line);
		tinted.add(tint);
	}

	@Override
	public void setTintList(ColorStateList tint) {
		this.tint = tint;
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect b = getBounds();
		final int size = Math.min(lineHeight, b.width());
		for(int i = 0; i < lines.size(); i++) {
			final LineBase line = lines.get(i);
			final int top = b.top + topInset + line.bounds.top;
			box.set(b.left, top - verticalPadding, b.left + size, top + size + verticalPadding);
			if(fillPaint != null) canvas.drawRoundRect(box, cornerRadius, cornerRadius, fillPaint);
			if(strokePaint != null) canvas.drawRoundRect(box, cornerRadius, cornerRadius, strokePaint);
			final Drawable d = line.drawable;
			d.setBounds(b.left, top, b.left + size, top + size);
			d.setTintList(tinted.get(i) ? tint : null);
			d.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
