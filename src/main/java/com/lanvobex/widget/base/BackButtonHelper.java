package com.lanvobex.widget.base;

import android.app.Activity;
import android.content.Context;

import com.lanvobex.utils.Utils;

import java.util.ArrayList;

/**
 * Hands the back key of an activity to the handlers registered for it, the last registered first, until
 * one takes it.
 */
public final class BackButtonHelper {
	private final ArrayList<Object> handlers = new ArrayList<>();

	/** The helper of the activity of context, or null if it has none */
	public static BackButtonHelper obtain(Context context) {
		final Activity a = Utils.getActivity(context);
		return a instanceof Host ? ((Host)a).getBackButtonHelper() : null;
	}

	public void register(BackHandler handler) {
		add(handler);
	}

	public void register(BackPressHandler handler) {
		add(handler);
	}

	public void unregister(Object handler) {
		handlers.remove(handler);
	}

	private void add(Object handler) {
		handlers.remove(handler);
		handlers.add(handler);
	}

	/** @return true if a handler took the back key */
	public boolean handleBack() {
		for (int i = handlers.size() - 1; i >= 0; i--) {
			final Object h = handlers.get(i);
			if (h instanceof BackHandler ? ((BackHandler)h).handleBack() : ((BackPressHandler)h).onBackPressed()) return true;
		}
		return false;
	}

	public interface BackHandler {
		boolean handleBack();
	}

	public interface BackPressHandler {
		boolean onBackPressed();
	}

	/** An activity that hands its back key to a helper */
	public interface Host {
		BackButtonHelper getBackButtonHelper();
	}
}
