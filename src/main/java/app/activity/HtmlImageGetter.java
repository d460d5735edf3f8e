/*
 * Takes each img source as the name of a drawable resource in the app's own package and returns
 * that drawable with its bounds set, or null when no resource has that name.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pixplicity.htmlcompat.HtmlCompat;

/** Gives the app's drawables named by HTML img tags, at the given size (0: their own). */
public class HtmlImageGetter implements HtmlCompat.ImageGetter {
	private final Context context;
	private final int width;
	private final int height;

	public HtmlImageGetter(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		Drawable d = context.getDrawable(id);
		if (d != null) {
			// Width and height fall back separately: new HtmlImageGetter(ctx, 48, 0) gives bounds
			// 48 wide and as tall as the drawable's intrinsic height.
			d.setBounds(0, 0, width > 0 ? width : d.getIntrinsicWidth(), height > 0 ? height : d.getIntrinsicHeight());
		}
		return d;
	}
}
