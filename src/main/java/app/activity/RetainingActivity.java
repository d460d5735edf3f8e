package app.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * An activity that keeps its styles across a configuration change: the new instance gets them back as a
 * RetainedState from getLastCustomNonConfigurationInstance.
 */
public abstract class RetainingActivity extends FragmentActivity {
	public static class RetainedState {
		public final Object styles;

		RetainedState(Object styles) {
			this.styles = styles;
		}
	}

	/**
	 * What the activity keeps across a configuration change.
	 */
	public Object getStyles() {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return new RetainedState(getStyles());
	}
}
