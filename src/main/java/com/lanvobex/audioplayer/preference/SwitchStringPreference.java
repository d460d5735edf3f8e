/*
 * Is a switch preference marked through PrefHelper in each of its four constructors. It can store
 * its state either as a boolean or, when booleanStringValue is set, as a string whose presence
 * means "on". setBooleanStringValue must be called before the initial value is set for string mode
 * to affect the restored state.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.PrefHelper;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

/**
 * SwitchPreference with an optional "booleanStringValue". When set, "On" persists that value and "Off" persists null.
 */
public class SwitchStringPreference extends SwitchPreference{
	private String booleanStringValue;
	
	public SwitchStringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		PrefHelper.setSwitchFlag(this, true);
	}
	public SwitchStringPreference(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		PrefHelper.setSwitchFlag(this, true);
	}
	public SwitchStringPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		PrefHelper.setSwitchFlag(this, true);
	}
	public SwitchStringPreference(Context context){
		super(context);
		PrefHelper.setSwitchFlag(this, true);
	}
	
	@Override protected void onSetInitialValue(boolean restore, Object defaultValue){
		if(booleanStringValue != null){
			// An error is logged each time string mode is active at initialisation, yet the value
			// is still restored.
			Log.e("SwitchStringPreference", "onSetInitialValue has mBooleanStringValue");
			// Checked whenever any string is stored; without restore, defaultValue must be a
			// Boolean.
			setChecked(restore ? getPersistedString(null) != null : (Boolean)defaultValue);
		}else{
			// When restoring in boolean mode, the current checked state is the fallback for a
			// missing key.
			setChecked(restore ? getPersistedBoolean(isChecked()) : (Boolean)defaultValue);			
		}
	}
	@Override protected boolean persistBoolean(boolean value){
		if(booleanStringValue != null){
			// Clearing happens only when the stored string equals booleanStringValue; any other
			// stored string is left, and false is returned.
			return value ? super.persistString(booleanStringValue) :
				TextUtils.equals(booleanStringValue, getPersistedString(null)) ?
					super.persistString(null) : false;
		}else{
			return super.persistBoolean(value);
		}
	}
	
	public void setBooleanStringValue(String booleanStringValue){
		this.booleanStringValue = booleanStringValue;
	}
}
