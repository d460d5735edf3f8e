package app;

import android.content.Context;

/**
 * Something that refreshes while started.
 */
public abstract class Refresher {
	protected boolean started;

	/** Starts refreshing, at once when now is set. */
	public void start(boolean now) {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/** A refresher whose refresh is onRefresh. */
	public abstract static class Task extends Refresher {
		protected final Context context;

		public Task(Context context) {
			this.context = context;
		}

		@Override
		public void start(boolean now) {
			super.start(now);
			if(now) onRefresh();
		}

		public abstract void onRefresh();
	}
}
