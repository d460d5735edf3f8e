/*
 * Sets up the 4x2 widget's configure screen: the instance initializer gives the base screen its
 * provider, content layout, styles and style count, and the overrides size the preview and list
 * the pages.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import app.activity.BaseWidgetConfigure;

/**
 * The 4x2 widget's configure screen.
 */
public class Widget4x2Configure extends BaseWidgetConfigure {

	{
		provider = new Widget4x2Provider();
		contentLayoutId = R.layout.bb;
		defaultStylesResId = R.raw.widget_4x2_styles;
		// Styles STYLE_1..STYLE_7 besides "no background".
		sizeOptionCount = 7;
	}

	@Override
	protected void initLayout() {
		computePreviewSize(R.dimen.wc_4x2_width, false, R.dimen.wc_4x2_height);
	}

	@Override
	protected int[] loadPageLayoutIds() {
		return new int[]{
				R.layout.aX,
				R.layout.bg,
				R.layout.wc_page_icons,
		};
	}
}
