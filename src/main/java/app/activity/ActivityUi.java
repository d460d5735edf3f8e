package app.activity;

/** What an activity's own UI exposes to helpers that work on it */
public final class ActivityUi {
	private ActivityUi() {}

	/** Keeps the activity from being recreated between lock and unlock (calls nest) */
	public interface Controller {
		void lock();
		void unlock();
	}

	public interface Host<C extends Controller> {
		C getController();
	}
}
