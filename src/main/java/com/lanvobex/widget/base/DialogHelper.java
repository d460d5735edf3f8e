package com.lanvobex.widget.base;

/** The dialog side of an activity shown as a dialog (see DialogBehavior) */
public final class DialogHelper {
	private DialogHelper() {}

	public interface Callback {
		/** The dialog closed; cancel: it was closed as canceled */
		void onDismissed(boolean cancel);

		/** Whether the dialog may close now (cancel: as canceled) */
		boolean canDismiss(boolean cancel);

		/** The user asked to cancel (back) */
		void onCancelRequested();
	}
}
