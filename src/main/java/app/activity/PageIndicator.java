/*
 * Draws one dot per page of the attached pager's adapter, centred in a row, with the current page
 * white and the others translucent grey. setViewPager registers the indicator as the pager's page
 * listener, and each page event is passed on to the optional listener. The page count is read at
 * draw time, so there are no dots until a pager with an adapter is set.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one a page, the current one brighter. It listens to the pager and hands the
 * page events on to its own listener.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private int current;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dot radius is 3dp, so 6px at density 2.
		radius = 3 * getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager pager) {
		setViewPager(pager, pager.getCurrentItem());
	}

	public void setViewPager(ViewPager pager, int initial) {
		// Detaching from the old pager stops its page changes from moving these dots.
		if (this.pager != null) this.pager.removeOnPageChangeListener(this);
		this.pager = pager;
		pager.addOnPageChangeListener(this);
		current = initial;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Only a settled selection moves the bright dot; scrolling alone doesn't.
		current = position;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is four radii, twice a dot's diameter, plus vertical padding.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (radius * 4) + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int count = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
		final float step = radius * 4;
		// Centres the row. Dot centres are four radii apart: with width 100, radius 3 and three
		// pages, step is 12 and x is (100 - 24) / 2 = 38, so dots sit at 38, 50 and 62.
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++, x += step) {
			paint.setColor(i == current ? 0xFFFFFFFF : 0x80808080);
			canvas.drawCircle(x, getHeight() / 2f, radius, paint);
		}
	}
}
