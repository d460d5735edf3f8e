/*
 * Shows an integer preference as a row of single-select tag checkboxes, one for each entry. A
 * tag's position maps to a stored value through values, or is itself the value when values is
 * empty. onTagChecked converts the position and calls setValue, which persists it, updates
 * dependents and refreshes the row. Dependents are disabled while the value equals disableValue.
 * onBindView rebuilds the tags only when a different Tags view is bound and otherwise re-syncs
 * their checked state. The summary comes from SummaryHelper, which resolves it using the selected
 * entry's text.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.AppResources.AppStrings;
import app.activity.PrefHelper;
import app.activity.SummaryHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastLayout;

/**
 * List of "tags" bound to an integer {@link #getValue() value}, selected one bound to enablement of all dependents (as switch).
 */
public class TagListPreference extends Preference implements Tags.OnTagCheckedListener, SummaryHelper.Host{
	private CharSequence[] entries;
	/**
	 * Values associated with "tag" items, so we can have index!=value. If length of values is 0 (empty) it means that values correspond to indices.
	 */
	private int[] values;
	/**
	 * Value to disable dependents when the value of preference is this.
	 */
	private int disableValue;

	private SummaryHelper<TagListPreference> summaryHelper;
	private int value;
	private Tags tagsView;

	public TagListPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, AppStrings.styleable.TagListPreference, 0, 0);
		entries = a.getTextArray(AppStrings.styleable.TagListPreference_entries);
		int valuesInt = a.getResourceId(AppStrings.styleable.TagListPreference_values, 0);
		// Without a values resource an empty array is used, which switches to index-as-value mode.
		values = valuesInt != 0 ? Utils.nonNull(a.getResources().getIntArray(valuesInt)) : Utils.EMPTY_INT_ARRAY;
		// The default is 0, so without the attribute a value of 0 disables dependents.
		disableValue = a.getInt(AppStrings.styleable.TagListPreference_disableValue,0);
		a.recycle();
		// super.getSummary() is read here to capture the raw XML summary, before this class's
		// getSummary override takes effect.
		summaryHelper = new SummaryHelper<TagListPreference>(context, attrs, this, super.getSummary(), true);
		setLayoutResource(AppStrings.layout.tag_list_preference);
		PrefHelper.setSwitchFlag(this, true);
	}	
	
	public CharSequence[] getEntries(){
		return entries;
	}
	@Override public CharSequence getSummary(){
		SummaryHelper<TagListPreference> h = summaryHelper;
		final CharSequence[] entries = this.entries;
		CharSequence value = null;
		if(entries != null){
			// indexOfValue returns 0 for an unknown value, so with values {10, 20} a value of 30
			// shows entries[0]; in index mode an out-of-range value gives no entry text.
			int index = indexOfValue(this.value);
			if(index >= 0 && index < entries.length){
				value = entries[index];
			}
		}
		return h.resolve(value);
	} 
	/**
	 * Value itself, not index.
	 */
	public int getValue(){
		return value;
	}
	
	public int[] getValues(){
		return values;
	}
	
	
	
	@Override protected void notifyChanged(){
		// Dropping the cached summary makes the helper resolve it again on the next read;
		// notifyChanged2 refreshes without dropping it.
		summaryHelper.cached = null;
		super.notifyChanged();
	}
	
	@Override public void notifyChanged2(){
		super.notifyChanged();
	}	
	
	@Override protected void onBindView(View view){
		summaryHelper.bind(view, null);
		super.onBindView(view);
		
		final FastLayout layout = (FastLayout)view;
		// The layout must contain a Tags child with this id, or nonNull fails.
		final Tags tagz = (Tags)Utils.nonNull(layout.findChildView(AppStrings.id.tags));
		// Compared by identity: a newly bound Tags view gets its tags rebuilt, while a view bound
		// before is only re-synced.
		if(tagsView != tagz){
			tagsView = tagz;
			int cnt = tagz.getChildCount();
			// Removal runs backwards so removing a child does not shift the indices still to be
			// visited.
			for(int i = cnt - 1; i >= 0; i--){
				View child = tagz.getChildAt(i);
				if("TAG".equals(child.getTag())){
					tagz.removeViewAt(i);
				}
			}
			tagz.tagCount = 0;
			CharSequence[] entries = this.entries;
			if(entries != null){
				for(int i = 0; i < entries.length; i++){
					String title = Utils.trimmed(entries[i]).toString();
					final int[] values = this.values;
					// In values mode a tag is checked only if its value matches, so an unknown
					// value checks no tag here; in index mode the index is compared with value.
					final boolean isChecked = values.length > 0 ? (i >= 0 && values.length > i && values[i] == value) :
						i == value;
					final Context context = tagz.getContext();
					final FastCheckBox tag = new FastCheckBox(context, null, 0, AppStrings.style.Tag_General);
					tag.setLabel(title);
					tag.group = tagz;
					// The "TAG" marker is how removal, re-sync and Tags tell generated tags apart
					// from other children of the layout.
					tag.setTag("TAG");
					if(isChecked) tag.setChecked(true);
					tagz.addView(tag, new FastLayout.FastLayoutParams(context, null, 0, AppStrings.style.Tag_General));					
					tagz.tagCount++;
				}
			}
			// Set after the tags are built, so checks made while building are not reported here.
			tagz.tagListener = this;
		}else{
			// k counts only "TAG" children, so it equals the entry index even when other children
			// are mixed in; tagCount is refreshed to that count.
			int index = indexOfValue(value);
			int cnt = tagz.getChildCount(); int k = 0;
			for(int i = 0; i < cnt; i++){
				View child = tagz.getChildAt(i);
				if("TAG".equals(child.getTag())){
					((FastCheckBox)child).setChecked(k == index);
					k++;
				}
			}
			tagz.tagCount = k;
		}
	}
	@Override public void onClick(View view){
		onClick();
	}
	
	
	
	@Override protected View onCreateView(ViewGroup parent){
		return super.onCreateView(parent);
	}
	@Override protected Object onGetDefaultValue(TypedArray a, int index){
		return a.getInt(index, 0);
	}
	
	@Override protected void onSetInitialValue(boolean restore, Object defaultValue){
		try{
			if(restore){
				// The current value is the fallback for a missing key, and setValue persists only
				// when the value changes.
				setValue(getPersistedInt(value));
			}else if(defaultValue instanceof Integer){
				setValue((Integer)defaultValue);
			}else if(defaultValue instanceof String){
				try{
					// A non-numeric string default is printed and ignored, and the value stays as
					// it was.
					setValue(Integer.parseInt((String)defaultValue));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}catch(ClassCastException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * A tag position outside values is ignored; with values {10, 20}, position 1 gives 20, while
	 * in index mode the position is used as is.
	 */
	@Override public void onTagChecked(String label, int tagIndex){
		int value = tagIndex;
		if(values.length > 0){
			if(value >= 0 && value < values.length){
				value = values[value];
			}else{
				return;
			}
		}
		// The change listener can veto, in which case nothing is stored.
		if(callChangeListener(value)){
			setValue(value);
		}
	}
	
	
	public void setEntries(int entriesResId){
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}
	
	public void setEntries(CharSequence[] entries){
		this.entries = entries;
	}
	
	@Override public void setSummary(CharSequence summary){
		// The helper keeps the raw text before the base class stores it.
		summaryHelper.setRawSummary(summary);
		super.setSummary(summary);
	}
	
	public void setSummary2(int summaryResId){
		summaryHelper.setSummaryRes(summaryResId);
	}
	
	public void setSummary2(String summary){
		summaryHelper.setSummaryText(summary);
	}
	public void setValue(int newValue){
		// Setting the same value does nothing: no write, no dependency update and no refresh.
		if(value != newValue){
			value = newValue;
			persistInt(value);
			// The value is persisted first, then dependents are told, then the row is refreshed.
			notifyDependencyChange(shouldDisableDependents());
			notifyChanged();
		}
	}
	
	public void setValueRaw(int rawNewValue){
		// Unlike setValue, this does not persist, notify dependents or refresh the view.
		value = rawNewValue;
	}
	
	/**
	 * Changing values or entries does not rebuild the existing tags; they are rebuilt only when a
	 * different Tags view is bound.
	 */
	public void setValues(int[] values){
		this.values = values;
	}
	
	@Override public boolean shouldDisableDependents(){
		// Dependents are disabled on the disable value or whenever the base class would disable
		// them.
		return disableValue == value || super.shouldDisableDependents();
	}
	
	/**
	 * Index of the given value in values, 0 if not found, or the value itself if values is empty.
	 */
	private int indexOfValue(int value){
		final int[] values = this.values;
		// A miss returns 0, so an unknown value cannot be told apart from the first value.
		if(values.length != 0){
			for(int i = 0; i < values.length; i++){
				if(values[i] == value){
					return i;
				}
			}
			return 0;
		}else{
			return value;
		}
	}
}
