/*
 * A non-persistent navigation row driven by one target attribute. A plain tag makes TargetFragment
 * its fragment, with the tag as an extra. A tag containing '/', '#' or '&' becomes a settings uri,
 * which a click turns into a bundle and dispatches on the command bus. A dependency key can be
 * stored early and is applied when the preference is attached.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.ExternalLinks;
import app.activity.TargetFragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

public class RedirectPreference extends Preference {

	/**
	 * Settings uri for onClick, always starting with "settings/". It is null for a fragment tag or
	 * a missing target.
	 */
	private String target;
	private String dependency;

	public RedirectPreference(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RedirectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RedirectPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TargetPreference, defStyle, 0);

		setTarget(a.getString(1)); // target attribute

		final int iconRes = a.getResourceId(0, 0); // icon attribute
		if(iconRes != 0) {
			setIcon(iconRes);
		}
		a.recycle();

		setPersistent(false);

		// Let long titles wrap
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setSingleLineTitle(false);
		}
	}

	/**
	 * The dependency is applied only once the preference is attached.
	 */
	@Override protected void onAttachedToActivity() {
		if(dependency != null) {
			// Set before the superclass attach handling runs, so the key is already in place when
			// it does.
			setDependency(dependency);
		}
		super.onAttachedToActivity();
	}

	@Override protected void onClick() {
		if(target != null) {
			final Uri uri = Uri.parse(target);
			// A uri that ExternalLinks turns into no bundle is ignored.
			final Bundle b = ExternalLinks.toBundle(uri);

			if(b != null) {
				// Marked with no_backstack and sent on the command bus taken from the context.
				b.putBoolean("no_backstack", true);

				MsgBus msgBus = MsgBus.Helper.fromContextOrThrow(getContext(), R.id.command_bus);
				msgBus.dispatch(this, 2131558462, 0, 0, b);
			}
		}
	}

	public void setDependencyRaw(String dependency) {
		this.dependency = dependency;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Sets either a fragment target tag, or a settings uri path when the target contains '/', '#' or '&'.
	 */
	public void setTarget(String target) {
		// Cleared first, so a fragment tag or null leaves onClick nothing to dispatch. For
		// example, "audio#eq" becomes "settings/audio#eq".
		this.target = null;

		if(target != null) {
			if(target.indexOf('/') == -1 && target.indexOf('#') == -1 && target.indexOf('&') == -1) {
				setFragment(TargetFragment.class.getCanonicalName());
				if(!TextUtils.isEmpty(target)) {
					final Bundle extras = getExtras();
					extras.putString("target", target);
				}
			} else { // settings uri
				setFragment(null);

				this.target = "settings" + (target.startsWith("/")? "" : "/") + target;
			}
		} else {
			setFragment(null);
		}
	}
}
