/*
 * Preference that shows a seek bar and edits one stored setting in one of three modes: an integer
 * range from min to max in fixed steps, that range stored as a float divided by a scale factor, or
 * an index into a resource array whose int, float or string items are what gets stored. The
 * progress field is a bar position; toValue and setProgressForValue convert it to and from a range
 * value, and toIndex maps a stored array item back to its position. Values load in
 * onSetInitialValue and are re-read on each onBindView. onProgressChanged updates the summary
 * live. A drag is persisted in onStopTrackingTouch only after callChangeListener accepts it, and
 * the touch start position is restored otherwise. The summary is rebuilt from the current value
 * through formatMessage and rendered as HTML once any part holds markup or a superscript is set.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.HtmlUtils;
import app.activity.ViewRegistry;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.TickSeekBar;
import com.lanvobex.utils.Utils;

/**
 * Listens both to summary clicks, for linked superscripts, and to the seek bar's drag callbacks.
 */
public class SeekbarPreference extends Preference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	/**
	 * Range and step of the stored value; the bar offers (max - min) / step positions, so 0..100
	 * step 5 gives 20. Entries mode forces them to 0, the last index and 1.
	 */
	protected int max;
	protected int min;
	protected int step;
	/**
	 * Divisor used only for display; negative, the default, shows the integer unchanged.
	 */
	protected float floatStep;

	/**
	 * Value a user drag snaps to when within one step of it; Integer.MIN_VALUE means no snapping.
	 */
	protected int snapValue;
	protected String labelLeft, labelRight, labelCenter;
	protected Drawable tickMark;
	/**
	 * Zero stores plain ints; otherwise the stored float is the range value divided by this, so
	 * value 25 with factor 10 stores 2.5.
	 */
	protected float floatFactor;

	/**
	 * The current seek bar progress (the value index, before step and min are applied).
	 */
	private int progress;

	/**
	 * Whether we're currently in the process of changing the seek bar because of a touch.
	 */
	private boolean trackingTouch;

	/** The progress when the touch began, restored when the change is rejected. */
	private int startProgress;

	/** Whether the seekbar is being changed programmatically. */
	private boolean settingProgrammatically;

	/**
	 * Listener reacting to the {@link SeekBar} progress changes.
	 */
	private OnProgressChangedListener progressListener;

	private String superscript, superscriptLink, extraSummary;

	/**
	 * Set once any summary part contains '<' or a superscript exists, and never cleared; it
	 * selects HTML rendering and <br> separators.
	 */
	private boolean htmlSummary;

	/**
	 * At most one of these arrays is filled, and only when hasEntries is true; they hold the
	 * values actually persisted, indexed by position, while entries holds optional display labels
	 * at the same indices.
	 */
	private int[] intValues;
	private float[] floatValues;
	private String[] stringValues;
	private boolean hasEntries;
	private CharSequence[] entries;

	public SeekbarPreference(final Context context){
		this(context, null, 0, 0);
	}

	public SeekbarPreference(final Context context, final AttributeSet attrs){
		this(context, attrs, 0, 0);
	}

	public SeekbarPreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
			final int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SeekbarPreference, defStyleAttr,
				defStyleRes);

		final int layout = styled.getResourceId(0, R.layout.preference_seekbar_ics);
		max = styled.getInteger(5, 100);
		min = styled.getInteger(6, 0);
		step = styled.getInteger(7, 1);
		// A zero step would divide by zero in setProgressForValue and in the bar maximum, so it
		// falls back to 1.
		if(step == 0){
			step = 1;
		}

		floatStep = styled.getFloat(2, -1);
		float fsnapValue = styled.getFloat(1, Float.NaN);
		// A NaN default marks an absent attribute and becomes the MIN_VALUE sentinel.
		snapValue = Float.isNaN(fsnapValue) ? Integer.MIN_VALUE : (int)fsnapValue;

		labelLeft = styled.getString(9);
		labelRight = styled.getString(14);
		labelCenter = styled.getString(10);
		tickMark = styled.getDrawable(11);
		floatFactor = styled.getFloat(12, 0.f);
		extraSummary = styled.getString(13);
		if((extraSummary != null) && containsHtml(extraSummary)){
			htmlSummary = true;
		}

		// This calls the overridden getSummary, so the text is already formatted with a value; it
		// is checked for markup after the styled array is recycled.
		CharSequence summary = getSummary();

		superscript = styled.getString(15);
		superscriptLink = styled.getString(16);

		final int valuesId = styled.getResourceId(4, 0);
		if(valuesId != 0){
			final TypedArray ta = context.getResources().obtainTypedArray(valuesId);
			// Arrays with fewer than two items are ignored and the range attributes stay in force.
			// The first item's type alone picks the storage array, and any other type throws
			// AssertionError.
			if(ta.length() >= 2){
				final int type = ta.getType(0);
				if((type >= TypedValue.TYPE_FIRST_INT) && (type <= TypedValue.TYPE_LAST_INT)){
					intValues = new int[ta.length()];
					for(int i = 0; i < intValues.length; i++){
						intValues[i] = ta.getInt(i, 0);
					}
				}else if(type == TypedValue.TYPE_FLOAT){
					floatValues = new float[ta.length()];
					for(int i = 0; i < floatValues.length; i++){
						floatValues[i] = ta.getFloat(i, 0);
					}
				}else if(type == TypedValue.TYPE_STRING){
					stringValues = new String[ta.length()];
					for(int i = 0; i < stringValues.length; i++){
						stringValues[i] = ta.getString(i);
					}
				}else{
					throw new AssertionError(type);
				}
				// Entries mode makes the progress a plain index: min 0, step 1, max the last
				// index, with snapping and float scaling turned off.
				hasEntries = true;
				min = 0;
				max = ta.length() - 1;
				step = 1;
				floatStep = -1;
				snapValue = Integer.MIN_VALUE;
				floatFactor = 0;
				entries = styled.getTextArray(3);
			}
			ta.recycle();
		}

		styled.recycle();

		if(!htmlSummary && ((superscript != null) || containsHtml(summary))){
			htmlSummary = true;
		}
		setLayoutResource(layout);

		ViewRegistry.register(this, true);
	}

	@Override
	protected boolean persistFloat(final float value){
		return super.persistFloat(value);
	}

	@Override
	protected boolean persistInt(final int value){
		return super.persistInt(value);
	}

	@Override
	protected boolean persistString(final String value){
		return super.persistString(value);
	}

	/**
	 * Finds the index of the persisted array item, using the item at the clamped input as the
	 * default when nothing is stored. Example: intValues {10, 20, 30} with 20 stored returns 1,
	 * while a stored 25 matches nothing and the clamped input comes back. Floats are compared with
	 * exact equality. Works only in entries mode and throws AssertionError otherwise.
	 */
	private int toIndex(int value){
		if(intValues != null){
			value = Utils.clamp(value, 0, intValues.length - 1);
			final int val = getPersistedInt(intValues[value]);
			for(int i = 0; i < intValues.length; i++){
				if(val == intValues[i]){
					return i;
				}
			}
			return value;
		}else if(floatValues != null){
			value = Utils.clamp(value, 0, floatValues.length - 1);
			final float fval = getPersistedFloat(floatValues[value]);
			for(int i = 0; i < floatValues.length; i++){
				if(fval == floatValues[i]){
					return i;
				}
			}
			return value;
		}else if(stringValues != null){
			value = Utils.clamp(value, 0, stringValues.length - 1);
			final String s = getPersistedString(stringValues[value]);
			for(int i = 0; i < stringValues.length; i++){
				if(Utils.sameText(s, stringValues[i])){
					return i;
				}
			}
			return value;
		}
		throw new AssertionError();
	}

	private int currentValue(){
		return toValue(progress);
	}

	/**
	 * Superscript markup, wrapped in a link when superscriptLink is set; null without a
	 * superscript.
	 */
	private CharSequence buildSuperscript(){
		return superscript != null ? (superscriptLink != null ? new StringBuilder("<a href='")
				.append(superscriptLink).append("'><sup><small>").append(superscript)
				.append("</small></sup></a>").toString() : new StringBuilder("<sup><small>")
				.append(superscript).append("</small></sup>").toString()) : null;
	}

	/**
	 * Builds the shown text from the raw base summary, not the overridden getSummary, so a null
	 * base yields null even when extra text or a superscript is set. The extra text follows after
	 * a blank line, and the superscript goes above on its own line. With htmlSummary the result
	 * goes through HtmlUtils.format.
	 */
	private CharSequence buildSummary(final int val){
		CharSequence sum;
		final CharSequence summary = super.getSummary();
		if(summary != null){
			if(extraSummary != null){
				sum = new StringBuilder().append(formatMessage(summary.toString(), val))
						.append(htmlSummary ? "<br><br>" : "\n\n")
						.append(formatMessage(extraSummary.toString(), val)).toString();
			}else{
				sum = formatMessage(summary.toString(), val);
			}
			final CharSequence sup = buildSuperscript();
			if(sup != null){
				if(sum != null){
					sum = new StringBuilder().append(sup).append("<br>").append(sum).toString();
				}else{
					sum = sup;
				}
			}

			if(htmlSummary){
				sum = HtmlUtils.format(sum.toString(), 63);
			}
		}else{
			sum = null;
		}

		return sum;
	}

	/**
	 * Example: min 10, step 5, index 3 gives 25.
	 */
	private int toValue(final int index){
		return (step * index) + min;
	}

	private void setProgressForValue(final int value){
		// Integer division truncates toward zero, so off-grid values drop to the lower step: min
		// 10, step 5 and value 27 give 3. Nothing is clamped here.
		progress = (value - min) / step;
	}

	private static boolean containsHtml(final CharSequence cs){
		return (cs != null) && (cs.toString().indexOf('<') != -1);
	}

	@Override
	public CharSequence getSummary(){
		// Entries mode passes the stored item's index, which formatMessage turns into its label.
		// Float mode scales the stored float back and rounds, so factor 10 with 2.5 stored gives
		// 25. The current value is the default when nothing is stored.
		return hasEntries ? buildSummary(toIndex(progress))
				: floatFactor != 0 ? buildSummary(Math.round(getPersistedFloat(currentValue() / floatFactor)
						* floatFactor)) : buildSummary(getPersistedInt(currentValue()));
	}

	@Override
	protected void notifyChanged(){
		super.notifyChanged();
	}

	@Override
	protected void onBindView(final View view){
		super.onBindView(view);
		if((superscript != null) && (superscriptLink != null)){
			final TextView summary = (TextView)view.findViewById(android.R.id.summary);
			if(summary != null){
				summary.setMovementMethod(LinkMovementMethod.getInstance());
				summary.setOnClickListener(this);
			}
		}

		final TickSeekBar seekBar = (TickSeekBar)view.findViewById(R.id.seekbar2);
		seekBar.setOnSeekBarChangeListener(this);

		if(hasEntries){
			// During a drag the in-progress position is kept instead of the stored value; in range
			// modes toValue and setProgressForValue round-trip it unchanged.
			setProgressForValue(trackingTouch ? progress : toIndex(progress));
		}else if(floatFactor != 0){
			setProgressForValue(trackingTouch ? toValue(progress) : Math
					.round(getPersistedFloat(currentValue() / floatFactor) * floatFactor));
		}else{
			setProgressForValue(trackingTouch ? toValue(progress) : getPersistedInt(currentValue()));
		}

		// setMax may clamp progress and call onProgressChanged; the flag makes that call ignored
		// so it cannot overwrite the progress computed above. setProgress is left unguarded so its
		// callback refreshes the summary.
		settingProgrammatically = true;
		seekBar.setMax((max - min) / step);
		settingProgrammatically = false;
		seekBar.setProgress(progress);
		seekBar.setEnabled(isEnabled());
		seekBar.setTickMark(tickMark);
		// Each label view is hidden when its text is null.
		final TextView left = (TextView)view.findViewById(R.id.left);
		if(left != null){
			if(labelLeft != null){
				left.setVisibility(View.VISIBLE);
				left.setText(labelLeft);
			}else{
				left.setVisibility(View.GONE);
			}
		}
		final TextView right = (TextView)view.findViewById(R.id.right);
		if(right != null){
			if(labelRight != null){
				right.setVisibility(View.VISIBLE);
				right.setText(labelRight);
			}else{
				right.setVisibility(View.GONE);
			}
		}
		final TextView center = (TextView)view.findViewById(R.id.center);
		if(center != null){
			if(labelCenter != null){
				center.setVisibility(View.VISIBLE);
				center.setText(labelCenter);
			}else{
				center.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(final View v){
		// Summary clicks run the preference's normal click handling.
		onClick();
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index){
		// Defaults are read as integers, with 0 when none is given.
		return a.getInt(index, 0);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser){
		// ignore progress changes made programmatically
		if(!settingProgrammatically){
			/*
			 * Save current value, as progress has an offset applied to it
			 */
			final int value = toValue(progress);
			// Snapping applies only to user drags: a value within one step of snapValue moves the
			// stored progress to the snap point, so snap 50, step 1 and a drag to 49 store 50. The
			// widget is not moved here; the next bind shows the snapped position.
			if(fromUser && (snapValue != Integer.MIN_VALUE)
					&& ((value >= (snapValue - step)) && (value <= (snapValue + step)))){
				setProgressForValue(snapValue);
			}else{
				this.progress = progress;
			}
			/*
			 * Update the labels that change with the current progress.
			 */
			final TextView sp = (TextView)((ViewGroup)seekBar.getParent())
					.findViewById(android.R.id.summary);
			sp.setText(buildSummary(currentValue()));
		}
	}

	@Override
	protected void onSetInitialValue(final boolean persisted, final Object defaultValue){
		try{
			if(hasEntries){
				final int[] intVals = intValues;
				final float[] floatVals = floatValues;
				final String[] stringVals = stringValues;
				if(persisted){
					// The current progress only picks the fallback item toIndex reads when the
					// stored value matches none.
					setProgressForValue(toIndex(progress));
				}else{
					// With nothing stored, the default is parsed for the array's type and
					// persisted; a parse or cast failure is logged and stores nothing. progress is
					// left unchanged here.
					if(intVals != null){
						try{
							persistInt(defaultValue instanceof Integer ? ((Integer)defaultValue)
									.intValue() : Integer.parseInt((String)defaultValue));
						}catch(final Throwable ex){
							Log.e("SeekbarPreference", String.valueOf(defaultValue), ex);
						}
					}else if(floatVals != null){
						try{
							persistFloat(defaultValue instanceof Number ? ((Number)defaultValue)
									.floatValue() : Float.parseFloat((String)defaultValue));
						}catch(final Throwable ex){
							Log.e("SeekbarPreference", String.valueOf(defaultValue), ex);
						}
					}else if(stringVals != null){
						try{
							persistString(String.valueOf(defaultValue));
						}catch(final Exception e){
							Log.e("SeekbarPreference", String.valueOf(defaultValue), e);
						}
					}else{
						throw new AssertionError();
					}
				}
			}else if(persisted){
				if(floatFactor != 0){
					setProgressForValue(Math.round(getPersistedFloat(currentValue() / floatFactor)
							* floatFactor));
				}else{
					setProgressForValue(getPersistedInt(currentValue()));
				}
			}else{
				// Integer defaults are range values, Float defaults count only in float mode and
				// are scaled by floatFactor, and strings are parsed the same way. Any other
				// default type is ignored.
				if(defaultValue instanceof Integer){
					setValue(((Integer)defaultValue).intValue());
				}else if((defaultValue instanceof Float) && (floatFactor != 0)){
					setValue(Math.round(((Float)defaultValue).floatValue() * floatFactor));
				}else if(defaultValue instanceof String){
					try{
						if(floatFactor != 0){
							setValue(Math.round(Float.parseFloat((String)defaultValue) * floatFactor));
						}else{
							setValue(Integer.parseInt((String)defaultValue));
						}
					}catch(final Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(final ClassCastException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar){
		trackingTouch = true;
		// Kept so the bar can return here if the change listener rejects the new value.
		startProgress = progress;
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar){
		trackingTouch = false;

		// In entries mode this is the index, since min is 0 and step 1.
		final int value = currentValue();
		boolean changed;
		if(hasEntries){
			final int[] intVals = intValues;
			final float[] floatVals = floatValues;
			final String[] stringVals = stringValues;
			// Entries mode offers the array item at this index to the listener; an index outside
			// the array throws AssertionError.
			if(value >= 0){
				if(intVals != null){
					if(value < intVals.length){
						final int val = intVals[value];
						if(changed = callChangeListener(val)){
							persistInt(val);
						}
					}else{
						throw new AssertionError(value);
					}
				}else if(floatVals != null){
					if(value < floatVals.length){
						final float fval = floatVals[value];
						if(changed = callChangeListener(fval)){
							persistFloat(fval);
						}
					}else{
						throw new AssertionError(value);
					}
				}else if(stringVals != null){
					if(value < stringVals.length){
						final String str = stringVals[value];
						if(changed = callChangeListener(str)){
							persistString(str);
						}
					}else{
						throw new AssertionError(value);
					}
				}else{
					throw new AssertionError();
				}
			}else{
				throw new AssertionError(value);
			}
		}else if(floatFactor != 0){
			// Example: value 25 with factor 10 offers and stores 2.5f.
			final float fvalue = value / floatFactor;
			if(changed = callChangeListener(fvalue)){
				persistFloat(fvalue);
			}
		}else{
			if(changed = callChangeListener(value)){
				persistInt(value);
			}
		}
		// Acceptance rebinds the view through notifyChanged. On rejection the bar moves back, and
		// that setProgress call resets progress and the summary through onProgressChanged.
		if(changed){
			notifyChanged();
		}else{
			seekBar.setProgress(startProgress);
		}
	}

	/**
	 * Sets the max value of the seek bar.
	 * 
	 * @param max the max value of the {@link SeekBar}.
	 */
	public void setMax(final int max){
		// The bar's range is recomputed from max, min and step at the next bind.
		if(max != this.max){
			this.max = max;
			notifyChanged();
		}
	}

	/**
	 * Sets the listener reacting to the {@link SeekBar} progress changes.
	 * 
	 * @param listener the listener.
	 */
	public void setOnProgressChangedListener(final OnProgressChangedListener listener){
		progressListener = listener;
	}

	@Override
	public void setSummary(final CharSequence summary){
		// Markup anywhere switches the whole summary to HTML.
		if(!htmlSummary && containsHtml(summary)){
			htmlSummary = true;
		}
		super.setSummary(summary);
	}

	public void setSummary2(final int summaryResid){
		// Unlike setSummary this does not notify, so the new text appears at the next summary
		// build.
		extraSummary = getContext().getString(summaryResid);
		if(!htmlSummary && (extraSummary != null) && containsHtml(extraSummary)){
			htmlSummary = true;
		}
	}

	public void setSummary2(final String summary){
		extraSummary = summary;
		if(!htmlSummary && (extraSummary != null) && containsHtml(extraSummary)){
			htmlSummary = true;
		}
	}

	public void setSup(final String sup){
		superscript = sup;
		// Any superscript forces HTML, since buildSuperscript emits markup.
		if(!htmlSummary && (sup != null)){
			htmlSummary = true;
		}
	}

	/**
	 * Sets the position from a range value, or from an index in entries mode, and persists it
	 * without calling the change listener or notifying. In entries mode an index past the end
	 * stores nothing and a negative one is only logged. Float mode divides by floatFactor before
	 * storing.
	 */
	public void setValue(final int val){
		setProgressForValue(val);
		if(hasEntries){
			final int[] intVals = intValues;
			final float[] floatVals = floatValues;
			final String[] stringVals = stringValues;
			if(val >= 0){
				if(intVals != null){
					if(val < intVals.length){
						persistInt(intVals[val]);
					}
				}else if(floatVals != null){
					if(val < floatVals.length){
						persistFloat(floatVals[val]);
					}
				}else if(stringVals != null){
					if(val < stringVals.length){
						persistString(stringVals[val]);
					}
				}else{
					throw new AssertionError();
				}
			}else{
				Log.e("SeekbarPreference", String.valueOf(val), new Exception());
			}
		}else if(floatFactor != 0){
			persistFloat(val / floatFactor);
		}else{
			persistInt(val);
		}
	}

	/**
	 * Inserts val into msg through Utils.formatValue. In entries mode val is an index: the display
	 * label is preferred, then the stored item, then the index itself, and a negative index
	 * returns bare digits without msg. Otherwise val shows as an integer, or divided by floatStep
	 * when that is not negative, so 25 with floatStep 10 shows 2.5. Any failure yields a BAD
	 * diagnostic string instead of throwing.
	 */
	protected String formatMessage(final String msg, final int val){
		String s;
		try{
			if(hasEntries){
				if(val < 0){
					s = String.valueOf(val);
				}else{
					final CharSequence[] e = entries;
					final int[] intVals = intValues;
					final float[] fVals = floatValues;
					final String[] stringVals = stringValues;
					if((e != null) && (val < e.length)){
						s = Utils.formatValue(msg, Utils.toText(e[val]).toString());
					}else if((intVals != null) && (val < intVals.length)){
						s = Utils.formatValue(msg, intVals[val]);
					}else if((fVals != null) && (val < fVals.length)){
						s = Utils.formatValue(msg, fVals[val]);
					}else if((stringVals != null) && (val < stringVals.length)){
						s = Utils.formatValue(msg, stringVals[val]);
					}else{
						s = Utils.formatValue(msg, Integer.valueOf(val));
					}
				}
			}else if(floatStep < 0){
				s = Utils.formatValue(msg, Integer.valueOf(val));
			}else{
				s = Utils.formatValue(msg, Float.valueOf(val / floatStep));
			}
		}catch(final Throwable t){
			s = new StringBuilder().append("BAD msg=").append(msg).append(" val=").append(val)
					.toString();
		}
		return s;
	}

	public interface OnProgressChangedListener{
	}
}
