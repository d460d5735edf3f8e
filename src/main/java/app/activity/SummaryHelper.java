package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;

/**
 * The summary of a preference: its own summary (with the current value put in for "%s"), then the extra
 * summary (attr summary2, or set in code) after a blank line. Text with HTML tags is shown styled when html is
 * set. The result is cached until the summary or the value changes.
 */
public class SummaryHelper<T extends Preference & SummaryHelper.Host> {
	public interface Host {
		/** Refreshes the row without dropping the cached summary. */
		void notifyChanged2();
		void onClick(View v);
	}

	private final T host;
	private final boolean html;
	private CharSequence summary;
	private CharSequence summary2;
	public CharSequence cached;

	public SummaryHelper(Context context, AttributeSet attrs, T host, CharSequence summary, boolean html) {
		this.host = host;
		this.html = html;
		this.summary = summary;
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SummaryHelper);
		summary2 = a.getString(R.styleable.SummaryHelper_summary2);
		a.recycle();
	}

	/** The summary with value put in (the cached one while nothing changed). */
	public CharSequence resolve(CharSequence value) {
		CharSequence res = cached;
		if(res == null) {
			res = summary;
			if(res != null && !(res instanceof Spanned) && value != null && res.toString().contains("%s")) {
				res = res.toString().replace("%s", value);
			}
			if(Utils.isNotEmpty(summary2)) {
				res = Utils.isEmpty(res) ? summary2 : new StringBuilder(res).append(html && hasTags(res) ? "<br><br>" : "\n\n").append(summary2);
			}
			if(html && res != null && !(res instanceof Spanned) && hasTags(res)) {
				res = HtmlUtils.format(res.toString(), 63);
			}
			cached = res;
		}
		return res;
	}

	public CharSequence getSummary(CharSequence value) {
		return resolve(value);
	}

	/** Shows the summary in summaryView (android.R.id.summary of row when null), hidden when empty. */
	public void bind(View row, TextView summaryView) {
		if(summaryView == null) {
			summaryView = (TextView)row.findViewById(android.R.id.summary);
		}
		if(summaryView != null) {
			final CharSequence text = host.getSummary();
			summaryView.setText(text);
			summaryView.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

	public void bindView(View row, TextView summaryView) {
		bind(row, summaryView);
	}

	public void setRawSummary(CharSequence summary) {
		this.summary = summary;
		cached = null;
	}

	public void setSummary(CharSequence summary) {
		setRawSummary(summary);
	}

	public void setSummaryRes(int resId) {
		setSummaryText(host.getContext().getString(resId));
	}

	public void setSummaryText(String text) {
		summary2 = text;
		cached = null;
		host.notifyChanged2();
	}

	private static boolean hasTags(CharSequence s) {
		return s.toString().indexOf('<') != -1;
	}
}
