package app.activity;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanvobex.utils.Utils;

/**
 * A link in the info text that carries what it links to ("name", and the library list "uri"): a click hands it to the
 * Listener the view's context is (its activity).
 */
public class ExtraSpan extends ClickableSpan {
	public interface Listener {
		void onExtraClick(ExtraSpan span);
	}

	public final Bundle bundle;

	public ExtraSpan(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void onClick(View widget) {
		final Listener listener = Utils.findInContext(widget.getContext(), Listener.class);
		if(listener != null) {
			listener.onExtraClick(this);
		}
	}
}
