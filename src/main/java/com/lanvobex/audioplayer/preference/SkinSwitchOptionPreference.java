/*
 * Stores a skin option's on/off state under the prefixed key passed to setSkinOptions and asks the
 * theme manager to re-apply the skin set's theme after each stored change. setSkinOptions has to
 * run before the preference is attached. Attachment then builds a dependency key from the set
 * prefix and the option's keySuffix, and the initial value takes its default from the option's
 * defaultOn. onCreateView saves the row's own start padding in a view tag. onBindView restores
 * that padding when the row is not indented, so a recycled row that was indented earlier does not
 * keep the indent.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.AppResources;
import app.activity.PrefViews;
import app.activity.SkinAware;
import app.activity.SkinOption;
import app.activity.SkinSet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.common.SkinnableThemeManager;
import com.lanvobex.utils.Utils;

public final class SkinSwitchOptionPreference extends SwitchPreference implements SkinAware{
	private SkinOption skinOption;
	private String prefixedKey;
	private boolean showOwnDivider;
	private boolean indent;
	private SkinSet skinSet;

	public SkinSwitchOptionPreference(Context context){
		super(context);
		// setSingleLineTitle exists only from API 26; calling it with false lets long titles wrap
		// instead of being cut to one line.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			setSingleLineTitle(false);
		}
	}
	
	@Override protected final boolean getPersistedBoolean(boolean defaultReturnValue){
		// When persistence is off, the caller's default is returned, so the switch shows whatever
		// default it was given.
		if(!shouldPersist()){
			return defaultReturnValue;
		}
		return getSharedPreferences().getBoolean(prefixedKey, defaultReturnValue);
	}
	
	@Override protected final void onAttachedToActivity(){
		SkinOption skinOption = this.skinOption; SkinSet skinSet = this.skinSet;
		// A null or empty keySuffix means no dependency is set; the key must be set before
		// super.onAttachedToActivity, which is where the base class registers the dependency.
		if(skinSet != null && skinOption != null && !Utils.isEmpty(skinOption.keySuffix)){
			setDependency(skinSet.prefix + skinOption.keySuffix);
		}
		super.onAttachedToActivity();
	}
	
	@Override protected final void onBindView(View view){
		super.onBindView(view);
		// The non-indented path unboxes the Integer stored by onCreateView, so the view must have
		// come from this class's onCreateView.
		int paddingStart = indent? Utils.getDimenPx(getContext(), AppResources.AppStrings.attr.preferenceChildPaddingStart) : (Integer)view.getTag(AppResources.AppStrings.id.preference_child_padding_start_id);
		view.setPaddingRelative(paddingStart, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
		PrefViews.setDividerShown(view, showOwnDivider);
	}
	
	
	@Override protected final View onCreateView(ViewGroup parent){
		View view = PrefViews.wrap(parent, super.onCreateView(parent));
		// The padding is read before any bind changes it, so it is the layout's unmodified start
		// padding.
		view.setTag(AppResources.AppStrings.id.preference_child_padding_start_id, view.getPaddingStart());
		return view;
	}
	@Override protected final void onSetInitialValue(boolean restore, Object defaultValue){
		final SkinOption skinOption = this.skinOption;
		// With no skin option set, super is never called and the XML default is ignored; otherwise
		// defaultOn replaces it.
		if(skinOption != null){
			super.onSetInitialValue(restore, skinOption.defaultOn ? Boolean.TRUE : Boolean.FALSE);
		}
	}
	
	@Override protected final boolean persistBoolean(boolean value){
		if(!shouldPersist()){
			return false;
		}
		// Passing !value as the fallback makes a missing key differ from value; e.g. value true
		// with no stored key reads false, so it is written. An equal stored value returns true
		// with no write and no theme re-apply.
		if(value == getPersistedBoolean(!value)){
			return true;
		}
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(prefixedKey, value);
		editor.apply();
		
		final SkinSet skinSet = this.skinSet;
		if(skinSet != null){
			// The cast assumes the application context hands back a SkinnableThemeManager for this
			// service name.
			final SkinnableThemeManager tm = (SkinnableThemeManager)getContext().getApplicationContext().getSystemService("__ThemeManager");
			
			// Runs after apply(), so the theme is re-applied only on a real change and only when a
			// skin set is present.
			tm.applySkinOption(skinSet.themeType, skinSet.themeId );
		}
		
		return true;
	}
	
	@Override public final boolean scrollToThisForKey(CharSequence key){
		final SkinOption skinOption = this.skinOption;
		// Matches search text only when a skin option is set; with none, this is never the scroll
		// target.
		return skinOption != null && Utils.equal(skinOption.searchText, key);
	}
	
	
	@Override public final String toString(){
		return super.toString() + " key=" + getKey() + " mPrefixedKey=" + prefixedKey + " persistent=" + isPersistent();
	}
	
	
	public final void setIndent(boolean indent){
		this.indent = indent;
	}
	
	public final void setShowOwnDivider(boolean showOwnDivider){
		this.showOwnDivider = showOwnDivider;
	}
	
	/**
	 * option is dereferenced here for title and summary, so it must not be null; the key becomes
	 * prefixedKey, so getKey() and prefixedKey match afterwards.
	 */
	public final void setSkinOptions(SkinSet set, SkinOption option, String prefixedKey, String optionKey){
		this.skinOption = option;
		this.skinSet = set;
		this.prefixedKey = prefixedKey;
		
		final Context context = getContext();
		setTitle(option.getTitle(context));
		setKey(prefixedKey);
		setSummary(option.getSummary(context));
	}
}
