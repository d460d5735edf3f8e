package app;

import android.view.ViewConfiguration;

/** The fling limits of the device and the helper that scrolls for behaviour B */
public class ScrollConfig<B> {
	public final int minFlingVelocity;
	public final int maxFlingVelocity;
	public final ScrollHelper helper;

	public ScrollConfig(ViewConfiguration config, ScrollHelper helper) {
		this.minFlingVelocity = config.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		this.helper = helper;
	}
}
