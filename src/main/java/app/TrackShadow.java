/*
 * Draws a soft shadow band along a slider track. The band is a LinearGradient that is transparent
 * at start, full shadow colour at mid and transparent again at end. It is painted as a rect
 * 2*radius thick, centred on the drawable's bounds across the axis. setPositions supplies the
 * three pixel positions and rebuilds the shader. Until end exceeds start the shader stays null and
 * draw paints nothing.
 */
package app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;

/**
 * Soft shadow under a slider track: a band across the track's axis that is strongest at mid and fades
 * out towards start and end.
 */
public final class TrackShadow extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int orientation;
	private final int color;
	private final int radius;
	private int start, mid, end;

	public TrackShadow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int orientation) {
		this.orientation = orientation;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearKnob, defStyleAttr, defStyleRes);
		color = a.getColor(R.styleable.LinearKnob_shadowColor, 0x40000000);
		// At least 1 px, so the band never collapses to nothing whatever the attribute holds.
		radius = Math.max(1, a.getDimensionPixelSize(R.styleable.LinearKnob_shadowRadius, 4));
		a.recycle();
	}

	public void setPositions(int start, int mid, int end) {
		this.start = start;
		this.mid = mid;
		this.end = end;
		updateShader();
		invalidateSelf();
	}

	@Override protected void onBoundsChange(Rect bounds) {
		updateShader();
	}

	private void updateShader() {
		// An empty or reversed span clears the shader, so draw returns at once; this also covers
		// the initial all-zero positions before setPositions is called.
		if (end <= start) {
			paint.setShader(null);
			return;
		}
		// Where mid lies within the span: start 10, mid 40, end 110 gives 0.3. It is clamped to
		// 0..1 so a mid outside the span pins the peak at an end.
		final float f = (float)(mid - start) / (end - start);
		// Masking with 0xffffff keeps the RGB but zeroes the alpha, so both ends fade to full
		// transparency in the same hue.
		final int[] colors = {color & 0xffffff, color, color & 0xffffff};
		final float[] positions = {0, Math.max(0, Math.min(1, f)), 1};
		// The gradient runs over the same start..end that draw uses for the rect, so CLAMP never
		// shows past the band.
		paint.setShader(orientation == LinearLayout.VERTICAL
				? new LinearGradient(0, start, 0, end, colors, positions, Shader.TileMode.CLAMP)
				: new LinearGradient(start, 0, end, 0, colors, positions, Shader.TileMode.CLAMP));
	}

	@Override public void draw(Canvas canvas) {
		if (paint.getShader() == null) return;
		final Rect b = getBounds();
		if (orientation == LinearLayout.VERTICAL) {
			// Spans start..end along the axis and radius px on each side of the bounds' centre
			// across it.
			canvas.drawRect(b.exactCenterX() - radius, start, b.exactCenterX() + radius, end, paint);
		} else {
			canvas.drawRect(start, b.exactCenterY() - radius, end, b.exactCenterY() + radius, paint);
		}
	}

	@Override public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
