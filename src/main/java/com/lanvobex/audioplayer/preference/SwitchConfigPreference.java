/*
 * Builds a switch row with an extra button inflated into it. A click on the row or on the button
 * opens ConfigFragment through the activity's start-fragment callback, and a non-empty target is
 * passed in extras. Persistence has two modes. By default a plain boolean is stored. When
 * booleanStringValue is set, "on" stores that string, "off" removes it, and the checked state
 * comes from whether any string is stored.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.AppResources.AppStrings;
import app.activity.ConfigFragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

/**
 * Switch preference with an extra button; a click opens {@link ConfigFragment} for the set target.
 */
public class SwitchConfigPreference extends MultilineSwitchPreference{
	
	private String booleanStringValue;
	private String targetFragment; 
	public SwitchConfigPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TargetPreference);
		setTarget(a.getString(1)); // target attribute
		a.recycle();
	}
	
	@Override protected void onBindView(View view){
		super.onBindView(view);
		if(view != null){
			// The switch is made clickable on its own because the row click is redirected to
			// openTarget, so the switch is the only control that toggles the value.
			View v = Utils.findChildOfClass((ViewGroup)view, Switch.class);
			if(v != null){
				((Switch)v).setClickable(true);
				((Switch)v).setFocusable(true);
			}
			// The extra view is inflated in onCreateView, so this lookup expects that inflation to
			// have happened.
			view.findViewById(AppStrings.id.extra).setOnClickListener(this);
		}
	}
	/**
	 * Replaces the base toggle-on-click, so clicking the row opens the target instead of flipping
	 * the switch.
	 */
	@Override protected void onClick(){
		openTarget();
	}	

	@Override protected View onCreateView(ViewGroup parent){
		ViewGroup view = (ViewGroup)super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The two-argument inflate attaches the extra layout to the row view itself.
		inflater.inflate(AppStrings.layout.preference_sw_extra, view);
		return view;
	}	
	@Override protected void onSetInitialValue(boolean restore, Object defaultValue){
		if(booleanStringValue != null){
			// In string mode, any stored string counts as checked, whatever its content; the
			// non-restore default must be a Boolean.
			setChecked(restore ? getPersistedString(null) != null : (Boolean)defaultValue);
		}else{
			setChecked(restore ? getPersistedBoolean(isChecked()) : (Boolean)defaultValue);			
		}
	}
	@Override protected boolean persistBoolean(boolean value){
		if(booleanStringValue != null){
			// "Off" clears the store only when it holds exactly booleanStringValue; e.g. value "x"
			// with "y" stored returns false and "y" stays.
			return value ? super.persistString(booleanStringValue) :
				Utils.equal(booleanStringValue, getPersistedString(null)) ?
					super.persistString(null) : false;
		}else{
			return super.persistBoolean(value);
		}
	}
	
	@Override public void onClick(View view){
		int id = view.getId();
		// Only the extra button is handled here; the switch itself has been made clickable in
		// onBindView.
		if(id == AppStrings.id.extra){
			openTarget();
		}
		
	}
	private void openTarget(){
		Context context = getContext();
		// Nothing happens when no target was set or when the context does not implement the
		// start-fragment callback.
		if(targetFragment != null && context instanceof PreferenceFragment.OnPreferenceStartFragmentCallback){
			// The fragment name is set only for the callback, which reads it from this preference,
			// and cleared right after.
			setFragment(targetFragment);
			((PreferenceFragment.OnPreferenceStartFragmentCallback)context).onPreferenceStartFragment(null, this);
			setFragment(null);
		}
	}

	
	public void setBooleanStringValue(String booleanStringValue){
		this.booleanStringValue = booleanStringValue;
	}
	public void setTarget(String target){
		// Any non-null target, even an empty one, enables opening ConfigFragment; only a non-empty
		// one is put in extras under "target", and null disables opening.
		if(target != null){
			targetFragment = ConfigFragment.class.getCanonicalName();
			if(!Utils.isEmpty(target)){
				getExtras().putString("target", target);
			}
		}else{
			targetFragment = null;
		}
	}
}
