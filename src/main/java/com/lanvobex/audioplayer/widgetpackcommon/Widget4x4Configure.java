/*
 * Configuration screen for the 4x4 widget on top of BaseWidgetConfigure. It adds a theme spinner
 * (R.id.X) and a checkbox tied to flag bit 4096. The theme is held in Widget4x4Config.theme and is
 * written and read as the JSON field "theme". bindIconsPage pushes the stored theme and flag back
 * into the controls while the busy flag is set, and the listeners return early while it is set.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import app.activity.BaseWidgetConfigure;
import app.Widget4x4Config;
import app.activity.WidgetConfig;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.io.IOException;

public class Widget4x4Configure extends BaseWidgetConfigure {

	{
		// Every instance pairs with a new Widget4x4Provider and offers six size options.
		provider = new Widget4x4Provider();
		contentLayoutId = R.layout.bb;
		defaultStylesResId = R.raw.L;
		sizeOptionCount = 6;
	}

	@Override
	public final void bindColorListeners(final ViewGroup header) {
		super.bindColorListeners(header);
		// The spinner is null-checked, but the checkbox is used directly, so the header layout
		// must contain R.id.ll1l.
		final Spinner st = (Spinner) header.findViewById(R.id.X);
		if (st != null) {
			final ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(this, R.array.L, R.layout.L);
			themeAdapter.setDropDownViewResource(R.layout.D);
			st.setAdapter(themeAdapter);
			// The tag set right after the adapter is checked by consumeTag at the top of
			// onItemSelected.
			st.setTag(new Object());
			st.setOnItemSelectedListener(this);
		}
		final CheckBox inSquare = header.findViewById(R.id.ll1l);
		inSquare.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// bindIconsPage sets busy around bindFlagCheckBox, so checkbox changes made while binding
		// return here without touching the flag.
		if (isBusy()) return;
		if (buttonView.getId() == R.id.ll1l) {
			setFlag(4096, isChecked);
		} else {
			super.onCheckedChanged(buttonView, isChecked);
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (consumeTag(parent)) return;
		if (parent.getId() == R.id.X) {
			final WidgetConfig config = currentStyle();
			// Only Widget4x4Config styles get the spinner position stored as the theme and a save
			// scheduled.
			if (config != null && config instanceof Widget4x4Config) {
				((Widget4x4Config) config).theme = position;
				scheduleSaveFor(config);
			}
		} else {
			super.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public final void initLayout() {
		computePreviewSize(R.dimen.llll, false, R.dimen._0x0);
	}

	@Override
	public final void writeExtras(final JsonWriter w, final WidgetConfig config) throws IOException {
		final Widget4x4Config style = (Widget4x4Config) config;
		w.name("theme").value(style.theme);
	}

	@Override
	public final void onStyleBound(final WidgetConfig config) {
	}

	@Override
	public final void bindIconsPage(final WidgetConfig config, final ViewGroup configView) {
		super.bindIconsPage(config, configView);
		setBusy(true);
		final Widget4x4Config style = (Widget4x4Config) config;
		final Spinner spinner = (Spinner) configView.findViewById(R.id.X);
		// Clamps the stored theme to the last spinner item; for example, theme 7 with 5 items
		// selects position 4.
		final int pos = Math.min(spinner.getCount() - 1, style.theme);
		selectSpinner(spinner, pos);
		bindFlagCheckBox(config, configView, R.id.ll1l, 4096);
		setBusy(false);
	}

	@Override
	public final boolean readExtraField(final String name, final JsonReader r, final WidgetConfig config) throws IOException {
		// Returning true tells the caller this field was handled; any other name returns false.
		if ("theme".equals(name)) {
			final Widget4x4Config style = (Widget4x4Config) config;
			final int theme = r.nextInt();
			style.theme = theme;
			return true;
		}
		return false;
	}

	@Override
	public final int[] loadPageLayoutIds() {
		return new int[]{
				R.layout.aX,
				R.layout.bg,
				R.layout.aY,
		};
	}
}
