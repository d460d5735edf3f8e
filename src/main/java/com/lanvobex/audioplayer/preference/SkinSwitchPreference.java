/*
 * Shows a skin radio preference as a switch. The switch widget is bound to the inherited checked
 * field, and this preference never unsets other radios. A widget toggle reaches onCheckedChanged
 * and a click on the widget reaches onClick. Both pass the new state through callChangeListener
 * before anything changes, and that method shows a restart-required message each time the new
 * value is false.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.AppResources.AppStrings;
import app.activity.PrefHelper;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvobex.audioplayer.common.SkinnableThemeManager;

public class SkinSwitchPreference extends SkinRadioPreference implements CompoundButton.OnCheckedChangeListener{
	
	public SkinSwitchPreference(Context context){
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			setSingleLineTitle(false);
		}
		setLayoutResource(AppStrings.layout.preference_sw_Switch);
		// Turning this off, together with the empty setGroupForUnsettingOtherRadios, keeps a
		// switch from clearing other radios when it is checked.
		unsetOthers = false;
		PrefHelper.setSwitchFlag(this, true);
		setShowOptions(true);
		setShowOwnDividers(false);		
	}

	
	@Override public void setGroupForUnsettingOtherRadios(PreferenceGroup g){
		// Switches don't unset other radios
	}
	@Override protected boolean callChangeListener(Object newValue){
		// newValue must be a Boolean; the message shows before the listener decides, so it appears
		// even if the change is then rejected.
		if(!(Boolean)newValue){
			((SkinnableThemeManager)getContext().getApplicationContext().getSystemService("__ThemeManager")).
              showMessage(null, AppStrings.style.message_RestartRequired);
		}
		return super.callChangeListener(newValue);
	}
	
	@Override protected void onBindView(View view){
		Switch sw = (Switch)view.findViewById(AppStrings.id.switchWidget);
		if(sw != null){
		  // Listeners are detached while the widget is synced to checked, so the sync does not
		  // fire onCheckedChanged and re-enter callChangeListener; they are attached again
		  // afterwards.
		  sw.setOnClickListener(null);
		  sw.setOnCheckedChangeListener(null);
		  sw.setChecked(checked);
		  sw.setOnClickListener(this);
		  sw.setOnCheckedChangeListener(this);
		}
		super.onBindView(view);
	}
	
	@Override public void onCheckedChanged(CompoundButton checkable, boolean checked){
		if(!callChangeListener(checked)){
			// A rejected change flips the widget back, and that flip runs this listener again with
			// the previous state.
			checkable.setChecked(!checked);
		}else{
			setChecked(checked);
		}
	}	
	@Override public void onClick(View view){
		int id = view.getId();
		if(id == AppStrings.id.switchWidget){
			CompoundButton checkable = (CompoundButton)view;
			boolean checked = checkable.isChecked();
			// The listener is consulted only when the widget state differs from the stored checked
			// value.
			if(checked != this.checked && callChangeListener(checked)){
				checkable.setChecked(checked);
			}
		}else{
			// Clicks on anything other than the switch keep the inherited handling.
			super.onClick(view);
		}
	}
	
	@Override protected View onCreateView(ViewGroup parent){
		View res = super.onCreateView(parent);
		// Before API 26 setSingleLineTitle is unavailable, so the title TextView is made
		// multi-line directly.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			TextView view = (TextView)res.findViewById(android.R.id.title);
			if(view != null){
				view.setSingleLine(false);
			}
		}
		return res;		
	}
}
