/*
 * A checkable row that acts as a radio button: when a click leaves it checked, it clears every
 * other RadioPreference in its group, including nested groups. A click on the row and a click on
 * its button both go through the same onClick path. A non-null target instead makes the row a
 * navigation entry with TargetFragment as its fragment, and then clicks do not toggle it.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.ListItemUtils;
import app.activity.PrefUtils;
import app.activity.TargetFragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.FastLayout;

/**
 * Radio preference with an optional description, which unchecks the other radio preferences
 * of its group when checked.
 */
public class RadioPreference extends FixedTwoStatePreference implements View.OnClickListener {
	private String description;
	private boolean showOwnDivider;

	protected String fragmentName;
	/**
	 * Group searched when clearing the other radios. When it is null, the parent is used instead,
	 * but only on Android O and later.
	 */
	private PreferenceGroup radioGroup;

	private View boundView;

	protected boolean radioMode = true;

	public RadioPreference(Context context) {
		super(context, null);
		init(context, null);
	}

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TargetPreference, 0, 0);

		setTarget(a.getString(1)); // target attribute
		a.recycle();
		setLayoutResource(2130968842);

		PrefUtils.markRadio(this, true);
	}

	/**
	 * Depth first, each nested group is passed as the group itself, so the parent fallback applies
	 * only at the top call.
	 */
	private void uncheckOthers(PreferenceGroup group) {
		if (group == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			group = getParent();
		}

		if (group != null) {
			final int N = group.getPreferenceCount();
			for (int i = 0; i < N; i++) {
				final Preference pref = group.getPreference(i);
				if (pref != this) {
					if (pref instanceof RadioPreference) {
						((RadioPreference )pref).setChecked(false);
					} else if (pref instanceof PreferenceGroup) {
						uncheckOthers((PreferenceGroup )pref);
					}
				}
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		FastLayout fastLayout = (FastLayout )view;

		// Shows the current checked state and routes button clicks to onClick(View).
		CompoundButton btn = (CompoundButton )fastLayout.findChildOrNull(R.id.checked_button);
		if(btn != null) {
			btn.setOnClickListener(null);
			btn.setChecked(checked);
			btn.setOnClickListener(this);
		}

		// Description, divider and syncView are applied only when a different view is bound, so
		// later changes show only after a rebind to a new view.
		if(boundView != view) {
			boundView = view;

			syncView(view);

			final TextView descText = (TextView )view.findViewById(R.id.tv_desc);
			if(descText != null) {
				if(Utils.isNotEmpty((CharSequence )description)) {
					descText.setText(description);
					descText.setVisibility(View.VISIBLE);
				} else {
					descText.setVisibility(View.GONE);
				}
			}

			ListItemUtils.setDividerVisible(view, showOwnDivider);
		}
	}

	@Override protected void onClick() {
		// In radio mode, clicking an already checked item does nothing, so the user cannot uncheck
		// it.
		if(isChecked() && radioMode) {
			return;
		}

		// With a fragment set, nothing here changes the checked state.
		if(getFragment() == null) {
			super.onClick();

			if(isChecked()) {
				uncheckOthers(radioGroup);
			}
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if(id == R.id.checked_button) {
			onClick();
		}
	}

	@Override protected View onCreateView(ViewGroup parent) {
		final ViewGroup view = (ViewGroup )super.onCreateView(parent);
		// Keeps focus on the row rather than on the button.
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return view;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGroupForUnsettingOtherRadios(PreferenceGroup group) {
		radioGroup = group;
	}

	public void setShowOwnDivider(boolean showOwnDivider) {
		this.showOwnDivider = showOwnDivider;
	}

	/**
	 * A non-empty target is also stored as the "target" extra, so "" sets the fragment without an
	 * extra, and null clears the fragment.
	 */
	public void setTarget(String target) {
		if(target != null) {
			fragmentName = TargetFragment.class.getCanonicalName();
			if(!TextUtils.isEmpty(target)) {
				final Bundle extras = getExtras();
				extras.putString("target", target);
			}
		} else {
			fragmentName = null;
		}
		setFragment(fragmentName);
	}
}
