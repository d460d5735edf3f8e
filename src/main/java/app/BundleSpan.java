package app;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in an info text: a click hands the span, with its bundle, to the view's InfoHost.
 */
public class BundleSpan extends ClickableSpan {
	public final Bundle bundle;

	public BundleSpan(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void onClick(View widget) {
		if(widget instanceof InfoHost) {
			((InfoHost)widget).onSpanClicked(this);
		}
	}

	/** The text appearance spans give the look; a link keeps it. */
	@Override
	public void updateDrawState(TextPaint ds) {
	}
}
