/*
 * Keeps exactly one tag checked among children marked "TAG". When a user checks a tag, every other
 * tag is unchecked, and the listener receives the tag's label and its position among the tag
 * children only. tagCount and tagListener are package fields filled by TagListPreference. Clicks
 * on the layout itself do nothing.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastLayout;

public class Tags extends FastLayout implements View.OnClickListener, FastCheckBox.OnChildCheckedListener{
	int tagCount;
	
	public Tags(Context context){
		this(context, null, 0, 0);
	}
	public Tags(Context context, AttributeSet attrs){
		this(context, attrs, 0, 0);
	}
	public Tags(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override public void onClick(View v){
	}
	
	public interface OnTagCheckedListener{
		public void onTagChecked(String tagTitle, int tagIndex);
	}
	OnTagCheckedListener tagListener;
	
	@Override public final void onChildChecked(View child, boolean isBecausePrev, boolean isChecked){
		if("TAG".equals(child.getTag())){
			FastCheckBox checkbox = (FastCheckBox)child;
			// Unchecking a tag is never reported: a click on the checked tag sets it back, so one
			// stays checked. A check made in code is not reported either.
			if(!isChecked){
				if(isBecausePrev) checkbox.setChecked(true); // set back
				return;
			}
			if(!isBecausePrev) return;
			int cnt = getChildCount();
			// k counts only tag children, so the reported index matches the entry index even if
			// other children are present.
			for(int i = 0, k = 0; i < cnt; i++){
				child = getChildAt(i);
				if("TAG".equals(child.getTag())){
					FastCheckBox cb = (FastCheckBox)child;
					if(checkbox == cb){
						OnTagCheckedListener listener = tagListener; 
						if(listener != null){
							listener.onTagChecked(Utils.unwrapTag(cb.getLabel()), k);
						}						
					}else{
						// Each other tag is unchecked in code, so it is a programmatic change
						// rather than a user click.
						cb.setChecked(false);
					}
					k++;
				}
			}
		}
	}
}
