package app.activity;

import android.content.Context;

import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.player.ColorCircleSelector;

/**
 * The bar under a band row's controls: the band's color selector, followed by what the row adds.
 */
public final class BandControlBar extends FastLayout {
	public BandControlBar(Context context) {
		super(context);
		addView(new ColorCircleSelector(context, null), new FastLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
