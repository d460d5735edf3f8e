package android.view;

/** Reaches View's protected onFinishInflate for the app's own layout inflater (same package as View) */
public final class ViewWrapper {
	private ViewWrapper() {}

	public static void callOnFinishInflate(View view) {
		view.onFinishInflate();
	}
}
