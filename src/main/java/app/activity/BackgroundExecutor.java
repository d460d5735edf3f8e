package app.activity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs the app's background loads, one at a time. */
public final class BackgroundExecutor {
	public static final Executor executor = Executors.newSingleThreadExecutor();

	private BackgroundExecutor() {
	}
}
