/*
 * A non-persistent row that shows a long, possibly multi-part summary whose links can be tapped.
 * At construction it joins the XML summary and up to eight more attribute strings, alternating
 * plain and HTML, into one TextBuilder, which a SummaryHelper then owns and binds. The target
 * attribute makes a click either use TargetFragment or dispatch a settings uri on the command bus.
 * Whether a click target exists decides, at bind time, whether the summary's links or the row
 * itself get focus and taps.
 */
package com.lanvobex.audioplayer.preference;

import app.activity.ExternalLinks;
import app.activity.SummaryHelper;
import app.activity.TargetFragment;
import app.activity.TextBuilder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;

/*
 * Preference for viewing large blocks of text
 */
public class RawTextPreference extends Preference implements SummaryHelper.Host {
    private SummaryHelper<RawTextPreference> summaryHelper;
    private Drawable background;
    private boolean iconAlignedTop;
    private int summaryGravity;
    private String settingsUri;
    /**
     * Set by setTarget and by setOnPreferenceClickListener. The most recent call wins.
     */
    private boolean hasClickListener;

    public RawTextPreference(Context context) { super(context); init(context, null, 0, 0); }
    public RawTextPreference(Context context, AttributeSet attrs) { super(context, attrs); init(context, attrs, 0, 0); }
    public RawTextPreference(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context, attrs, defStyleAttr, 0); }
    public RawTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); init(context, attrs, defStyleAttr, defStyleRes); }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setPersistent(false);
        // Reads the superclass summary directly, because the overridden getSummary uses
        // summaryHelper, which stays null until the end of init.
        CharSequence origSummary = super.getSummary();

        final TextBuilder sb = new TextBuilder();
        // A separator goes before each piece except the first.
        int addCount = 0;

        if(!Utils.isEmpty(origSummary)) {
            sb.append(origSummary);
            addCount++;
        }

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RawTextPreference, defStyleAttr, defStyleRes);
        summaryGravity = a.getInt(1, Gravity.LEFT | Gravity.TOP);
        iconAlignedTop = a.getBoolean(14, false);
        boolean noExtraLinebreak = a.getBoolean(12, false);
        // The separator is two newlines, or one when no extra line break is asked for.
        String extraBreaks = noExtraLinebreak? "\n" : "\n"
                + "\n";
        setTarget(a.getString(3));

        // HTML line breaks when the summaries are HTML
        if(a.getBoolean(13, false)) {
            extraBreaks = noExtraLinebreak? "<br>" : "<br><br>";
        }

        // Pieces are appended in a fixed order. For example, with an XML summary, summary1 and
        // summary2_html set, the result is summary, separator, summary1, separator, then
        // summary2_html appended as HTML.
        String summary1 = a.getString(4);
        if(Utils.isNotEmpty((CharSequence )summary1)) {
            if(addCount > 0) {
                sb.append(extraBreaks);
            }
            sb.append(summary1);
            addCount++;
        }

        String summary2_html = a.getString(8);
        if(Utils.isNotEmpty((CharSequence )summary2_html)) {
            if(addCount > 0) {
                sb.appendHtml(extraBreaks, context);
            }
            sb.appendHtml(summary2_html, context);
            addCount++;
        }

        String summary3 = a.getString(5);
        if(Utils.isNotEmpty((CharSequence )summary3)) {
            if(addCount > 0) {
                sb.append(extraBreaks);
            }
            sb.append(summary3);
            addCount++;
        }

        String summary4_html = a.getString(9);
        if(Utils.isNotEmpty((CharSequence )summary4_html)) {
            if(addCount > 0) {
                sb.appendHtml(extraBreaks, context);
            }
            sb.appendHtml(summary4_html, context);
            addCount++;
        }

        String summary5 = a.getString(6);
        if(Utils.isNotEmpty((CharSequence )summary5)) {
            if(addCount > 0) {
                sb.append(extraBreaks);
            }
            sb.append(summary5);
            addCount++;
        }

        String summary6_html = a.getString(10);
        if(Utils.isNotEmpty((CharSequence )summary6_html)) {
            if(addCount > 0) {
                sb.appendHtml(extraBreaks, context);
            }
            sb.appendHtml(summary6_html, context);
            addCount++;
        }

        String summary7 = a.getString(7);
        if(Utils.isNotEmpty((CharSequence )summary7)) {
            if(addCount > 0) {
                sb.append(extraBreaks);
            }
            sb.append(summary7);
            addCount++;
        }

        // The last piece leaves addCount alone, since nothing follows it.
        String summary8_html = a.getString(11);
        if(Utils.isNotEmpty((CharSequence )summary8_html)) {
            if(addCount > 0) {
                sb.appendHtml(extraBreaks, context);
            }
            sb.appendHtml(summary8_html, context);
        }

        background = a.getDrawable(2);

        a.recycle();

        // From here on the helper supplies the summary text, with this object as its host.
        summaryHelper = new SummaryHelper<>(context, attrs, this, sb, true);
    }

    @Override public CharSequence getSummary() {
        return summaryHelper.getSummary(null);
    }

    @Override
    public void notifyChanged2() {
        super.notifyChanged();
    }

    @Override protected void onBindView(View view) {
        super.onBindView(view);

        TextView summaryView = (TextView )view.findViewById(android.R.id.summary);

        summaryHelper.bindView(view, summaryView);

        // Applied on every bind, even when the drawable is null.
        view.setBackground(background);

        if(view instanceof LinearLayout) {
            ((LinearLayout )view).setGravity(iconAlignedTop ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        }

        // The following lines prevent text from being unclickable
        if(!hasClickListener) {
            ((ViewGroup )view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        } else {
            ((ViewGroup )view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // Without a click target, the summary gets LinkMovementMethod so its links respond to
        // taps. With a target, the method is cleared so taps reach the row. Max lines is
        // unlimited, so long text is not cut off.
        if(summaryView != null) {
            summaryView.setGravity(summaryGravity);
            summaryView.setMaxLines(Integer.MAX_VALUE);

            if(!hasClickListener) {
                summaryView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                summaryView.setMovementMethod(null);
            }
        }

        LinearLayout iconFrame = (LinearLayout )view.findViewById(android.R.id.icon_frame);
        if(iconFrame != null) {
            iconFrame.setGravity(iconAlignedTop ? (Gravity.START | Gravity.TOP) : (Gravity.START | Gravity.CENTER_VERTICAL));

            // A top-aligned icon is pushed down by 20dp converted to pixels and rounded. For
            // example, at density 2.0 that is 20 * 2.0 + 0.5 = 40.5, cast to 40.
            iconFrame.setPadding(0, iconAlignedTop ? (int )(view.getResources().getDisplayMetrics().density * 20 + 0.5f) : 0, 0, 0);
        }
    }

    @Override protected void onClick() {
        // A plain target leaves settingsUri null, so nothing happens here. A uri that
        // ExternalLinks turns into no bundle is also ignored.
        if(settingsUri != null) {
            Uri uri = Uri.parse(settingsUri);
            Bundle b = ExternalLinks.toBundle(uri);
            if(b != null) {
                b.putBoolean("no_backstack", true);

                // The bundle carries no_backstack set to true and is dispatched on the command bus
                // taken from the context.
                MsgBus msgBus = MsgBus.Helper.fromContextOrThrow(getContext(), R.id.command_bus);
                msgBus.dispatch(this, 2131558462, 0, 0, b);
            }
        }
    }

    @Override public void onClick(View v) {
        onClick();
    }

    @Override protected View onCreateView(ViewGroup parent) {
        ViewGroup view = (ViewGroup) super.onCreateView(parent);

        // Before Android O, lets the title wrap onto several lines.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TextView textView = (TextView )view.findViewById(android.R.id.title);
            if(textView != null) {
                textView.setSingleLine(false);
            }
        }
        return view;
    }

    public void setIconAlignedTop(boolean iconAlignedTop) {
        this.iconAlignedTop = iconAlignedTop;
    }

    @Override public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        // Passing null clears the flag even when a target was set earlier.
        hasClickListener = onPreferenceClickListener != null;
        super.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    @Override
    public void setSummary(CharSequence summary) {
        summaryHelper.setSummary(summary);
        super.setSummary(summary);
    }

    /**
     * Target text with no '/', '#' or '&', such as "eq", sets TargetFragment with the extra
     * target="eq". Otherwise "audio/eq" becomes settingsUri "settings/audio/eq", and "/audio"
     * becomes "settings/audio". Any non-null target, even "", marks the row clickable.
     */
    public void setTarget(String target) {
        settingsUri = null;

        if(target != null) {
            hasClickListener = true;

            if(target.indexOf('/') == -1 && target.indexOf('#') == -1 && target.indexOf('&') == -1) {
                setFragment(TargetFragment.class.getCanonicalName());
                if(!TextUtils.isEmpty(target)) {
                    final Bundle extras = getExtras();
                    extras.putString("target", target);
                }
            } else { // settings uri
                setFragment(null);

                settingsUri = "settings" + (target.startsWith("/")? "" : "/") + target;
            }
        } else {
            setFragment(null);
            hasClickListener = false;
        }
    }
}
