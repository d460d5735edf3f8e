/*
 * Declares a dialog type built on DialogInterface that can show, dismiss, cancel and toggle its
 * positive button. An open dialog can also be turned into a toast or a progress display, and each
 * of these calls returns the dialog so calls can be chained. Dialogs come from BuilderAPI, a
 * builder in the style of an alert dialog: its setters return the builder, and show or create
 * yields the dialog. A BuilderFactory makes a builder for an Activity and carries a SERVICE_NAME
 * constant.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

public interface PseudoAlertDialogAPI extends DialogInterface {
	void show();

	void dismiss();
	void cancel();
	boolean isShowing();
	/**
	 * Returns the dialog rather than void, so it can be chained with the toToast and toProgress
	 * calls.
	 */
	PseudoAlertDialogAPI setPositiveButtonEnabled(boolean state);

	/**
	 * Overloads take an int or a String, with an optional duration, image position or tint; each
	 * returns the dialog for chaining.
	 */
	PseudoAlertDialogAPI toToast(int resIdOrCodeLiteral);
	PseudoAlertDialogAPI toToast(int resIdOrCodeLiteral, int duration);
	PseudoAlertDialogAPI toToast(int resIdOrCodeLiteral, int duration, int imagePosition);
	PseudoAlertDialogAPI toToast(int resIdLiteral, int resIdText, int imageResIdTint, int duration);
	PseudoAlertDialogAPI toToast(String resIdOrCodeLiteral);
	PseudoAlertDialogAPI toToast(int resIdImage, String title, String text, int duration);

	/**
	 * Same overloads as toToast but for a progress state; the cancelable flag is only passed where
	 * a variant lists it.
	 */
	PseudoAlertDialogAPI toProgress(int textResIdOrCodeLiteral);
	PseudoAlertDialogAPI toProgress(int textResIdOrCodeLiteral, boolean cancelable);
	PseudoAlertDialogAPI toProgress(String textResIdOrCodeLiteral);
	PseudoAlertDialogAPI toProgress(String textResIdOrCodeLiteral, boolean cancelable);

	/**
	 * DialogInterface uses -1, -2 and -3 for the positive, negative and neutral buttons, so -4
	 * does not clash with those three.
	 */
	int BUTTON_TOAST = -4;

	interface BuilderFactory {
		String SERVICE_NAME = "PseudoAlertDialogAPI.BuilderFactory";

		BuilderAPI newBuilder(Activity activity);
	}

	/**
	 * Nested in a type that extends DialogInterface, so OnClickListener, OnCancelListener and the
	 * other listener types here are DialogInterface's own.
	 */
	interface BuilderAPI {
		/**
		 * Unlike the void show() on the dialog, this returns the dialog it shows.
		 */
		PseudoAlertDialogAPI show();

		BuilderAPI setMessage(CharSequence message);

		BuilderAPI setMessage(int textResId);

		BuilderAPI setTitle(CharSequence title);

		BuilderAPI setTitle(int titleResId);

		BuilderAPI setIcon(int iconResId);

		BuilderAPI setIcon(Drawable icon);

		BuilderAPI setIconAttribute(int attrId);

		BuilderAPI setPreferVerticalButtons(boolean verticalButtons);

		BuilderAPI setDontShowAgain(int resIdText, OnMultiChoiceClickListener listener);

		BuilderAPI setDontShowAgain(CharSequence text, OnMultiChoiceClickListener listener);

		BuilderAPI setCancelable(boolean cancelable);

		BuilderAPI setOnCancelListener(OnCancelListener listener);

		BuilderAPI setOnDismissListener(OnDismissListener listener);

		BuilderAPI setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);

		BuilderAPI setDismissOnPositive(boolean dismissOnPositive);

		BuilderAPI setDismissOnNeutral(boolean dismissOnNeutral);

		BuilderAPI setDismissOnNegative(boolean dismissOnNegative);

		BuilderAPI setPositiveButton(int textResId, OnClickListener listener);

		BuilderAPI setNegativeButton(int textResId, OnClickListener listener);

		BuilderAPI setNeutralButton(int textResId, OnClickListener listener);

		BuilderAPI setPositiveButton(CharSequence text, OnClickListener listener);

		BuilderAPI setNegativeButton(CharSequence text, OnClickListener listener);

		BuilderAPI setNeutralButton(CharSequence text, OnClickListener listener);

		Context getContext();

		BuilderAPI setItems(int itemsId, OnClickListener listener);

		BuilderAPI setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener);

		BuilderAPI setItems(CharSequence[] items, OnClickListener listener);

		BuilderAPI setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener);

		BuilderAPI setView(View view);

		BuilderAPI setView(int layoutResId);

		PseudoAlertDialogAPI create();

		BuilderAPI setToastButton(int buttonId, int imageRes, OnClickListener listener);
	}
}
