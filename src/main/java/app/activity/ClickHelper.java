package app.activity;

import android.view.View;

import com.lanvobex.audioplayer.R;

/** Gets the clicks of the views inside a Target it is set on */
public interface ClickHelper {
	/** @return true when the click was handled */
	boolean onClick(View v);

	/** Whether the helper takes the view's clicks before others */
	boolean canHandle(View v);

	/** @return true when the long click was handled */
	default boolean onLongClick(View v) {
		return false;
	}

	/** A view whose own clicks, and those of the views inside it, go to its ClickHelper */
	interface Target {
		default void setClickListener(ClickHelper helper) {
			((View)this).setTag(R.id.clickHelper, helper);
		}

		default ClickHelper getClickListener() {
			return (ClickHelper)((View)this).getTag(R.id.clickHelper);
		}
	}

	final class Handlers {
		private Handlers() {}

		/** Hands the click to the nearest Target's helper that handles it; returns that helper or null */
		public static ClickHelper handleClick(View v) {
			return handle(v, false);
		}

		public static ClickHelper handleLongClick(View v) {
			return handle(v, true);
		}

		private static ClickHelper handle(View v, boolean longClick) {
			for(Object p = v; p instanceof View; p = ((View)p).getParent()) {
				if(p instanceof Target) {
					final ClickHelper h = ((Target)p).getClickListener();
					if(h != null && (longClick ? h.onLongClick(v) : h.onClick(v))) return h;
				}
			}
			return null;
		}
	}
}
