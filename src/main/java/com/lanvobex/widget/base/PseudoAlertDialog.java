/*
 * Builds alert dialogs that run as a separate AlertDialogActivity instead of a dialog window. The
 * Builder writes title, message, items and button texts into Intent extras and tags them with a
 * serial number. It keeps the listeners on itself and puts drawables, views and spanned messages
 * into static weak maps keyed by that serial. show() goes through the activity's DialogHost:
 * ActivityDialogHost locks the activity's controller, records the builder by serial and starts the
 * dialog activity for a result. Requests travel over the GUI MsgBus as msg_wish_alertDialog
 * (numeric code in arg1, serial in arg2), events return as msg_event_alertDialog_on and are routed
 * to the builder's listeners. Cancel, dismiss or activity shutdown ends in finishBuilder, which
 * drops the serial's entries and unlocks the controller.
 */
package com.lanvobex.widget.base;

import app.activity.ActivityUi;
import app.activity.IntentUtils;
import app.activity.SparseStateArray;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;

import java.lang.ref.WeakReference;

public class PseudoAlertDialog implements PseudoAlertDialogAPI {
	/**
	 * Request code ActivityDialogHost.requestShow passes to startActivityForResult when it
	 * launches the dialog activity.
	 */
	public static final int REQUEST_CODE = 4000;
	
	/**
	 * Objects that are not put into Intent extras are handed to the dialog side here, keyed by
	 * builder serial. Weak references do not keep them alive, so a lookup can yield null once the
	 * referent is collected; finishBuilder removes the serial's entry.
	 */
	protected static SparseStateArray<WeakReference<Drawable>> drawables = new SparseStateArray<WeakReference<Drawable>>();
	protected static SparseStateArray<WeakReference<View>> views = new SparseStateArray<WeakReference<View>>();
	protected static SparseStateArray<WeakReference<Spanned>> messages = new SparseStateArray<WeakReference<Spanned>>();
	/**
	 * Serial source: each Builder constructor takes the current value and increments it, so the
	 * first builder gets 1, the next 2, and so on.
	 */
	protected static int nextSerial = 1;

	/**
	 * Marker subtype with no members of its own.
	 */
	public interface NullMultiChoiceListener extends DialogInterface.OnMultiChoiceClickListener {
	}

	/**
	 * Receives show, cancel and dismiss requests from a PseudoAlertDialog and supplies the bus
	 * those requests travel on.
	 */
	@SuppressWarnings("rawtypes")
	public interface DialogHost {
		public void requestShow(PseudoAlertDialog dialog);
		public void requestCancel(PseudoAlertDialog dialog);
		public void requestDismiss(PseudoAlertDialog dialog);
		
		/** Bus used to send dialog messages */
		public MsgBus getBus();
	}

	/**
	 * Activities that host pseudo dialogs implement this; the PseudoAlertDialog constructor looks
	 * up the host through getDialogHost().
	 */
	@SuppressWarnings("rawtypes")
	public interface AlertDialogSupport extends ActivityUi.Host {
		public DialogHost getDialogHost();
	}

	/** Returns the context as host if it is an activity implementing {@link AlertDialogSupport} */
	public static <T extends Activity & AlertDialogSupport> T getHostIfCompatible(Context context) {
		// Unchecked cast, guarded by isCompatibleHost; any other context, including null, yields
		// null.
		return isCompatibleHost(context) ? (T) context : null;
	}

	public static boolean isCompatibleHost(Context context) {
		return context instanceof Activity && context instanceof AlertDialogSupport;
	}

	public static boolean isPseudoAlertDialog(Activity a) {
		return a instanceof AlertDialogActivity;
	}

	/** Returns an API posting to the pseudo dialog if activity is an {@link AlertDialogActivity}, otherwise null */
	public static PseudoAlertDialogAPI getPseudoAlertDialog(final Activity a) {
		// Called from inside the dialog activity itself; every returned method posts a wish
		// message carrying that activity's serial, and show() does nothing because the activity is
		// already on screen.
		if(a instanceof AlertDialogActivity) {
			final int serial = ((AlertDialogActivity)a).serial;
			final MsgBus b = MsgBus.Helper.fromContextOrThrow(a, R.id.bus_gui);
			// Held weakly so the returned API object does not keep the finished dialog activity
			// alive; isShowing reads it.
			final WeakReference<Activity> ref = new WeakReference<Activity>(a);
			// String resources are resolved through the application context so the lookups never
			// need the dialog activity.
			final Context appContext = a.getApplicationContext();
			return new PseudoAlertDialogAPI() {
				@Override
				public void show() {
				}

				@Override
				public void dismiss() {
					// Code 2 is dismiss and code 1 (below) is cancel, the same codes
					// requestDismiss and requestCancel dispatch.
					b.post(R.id.msg_wish_alertDialog, 2, serial, null);
				}

				@Override
				public void cancel() {
					b.post(R.id.msg_wish_alertDialog, 1, serial, null);
				}

				@Override
				public boolean isShowing() {
					final Activity alertDialog = ref.get();
					// Counts as showing only while the activity is still referenced and not
					// finishing.
					return alertDialog != null && !alertDialog.isFinishing();
				}

				@Override
				public PseudoAlertDialogAPI toToast(int message, int button) {
					// A button id of 0 means no button text; duration -1 is passed through
					// unchanged because only 0 is replaced by a default.
					return toToast(0, appContext.getString(message), button != 0 ? appContext.getString(button) : null, -1);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int icon, int text, int button, int duration) {
					return toToast(icon, appContext.getString(text), button != 0 ? appContext.getString(button) : null, duration);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int message, int button, int duration) {
					return toToast(0, appContext.getString(message), button != 0 ? appContext.getString(button) : null, duration);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int message) {
					return toToast(appContext.getString(message));
				}

				@Override
				public PseudoAlertDialogAPI toToast(String message) {
					// Code 8 with a plain String; the four-argument overload sends code 8 with a
					// ToastInfo, so the receiver tells them apart by the object type.
					b.post(R.id.msg_wish_alertDialog, 8, serial, message);
					return this;
				}

				@Override
				public PseudoAlertDialogAPI toToast(int icon, String text, String button, int duration) {
					final ToastInfo toastInfo = new ToastInfo();
					toastInfo.icon = icon;
					toastInfo.text = text;
					toastInfo.buttonText = button;
					// A duration of 0 becomes 1000; any other value, including -1, is kept as
					// given.
					toastInfo.duration = duration == 0 ? 1000 : duration;

					b.post(R.id.msg_wish_alertDialog, 8, serial, toastInfo);

					return this;
				}

				@Override
				public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled) {
					b.post(R.id.msg_wish_alertDialog, 10, serial, enabled);
					return this;
				}

				@Override
				public PseudoAlertDialogAPI toProgress(int progress) {
					return toProgress(progress, false);
				}

				@Override
				public PseudoAlertDialogAPI toProgress(int progress, boolean noProgressBar) {
					return toProgress(appContext.getString(progress), noProgressBar);
				}

				@Override
				public PseudoAlertDialogAPI toProgress(String progress) {
					return toProgress(progress, false);
				}

				@Override
				public PseudoAlertDialogAPI toProgress(String progress, boolean noProgressBar) {
					// Code 7 shows the progress text without a bar, code 6 with one.
					b.post(R.id.msg_wish_alertDialog, noProgressBar ? 7 : 6, serial, progress);
					return this;
				}
			};
		}
		return null;
	}

	/**
	 * Payload of a code 13 event; only grantResults reaches the listener.
	 */
	static final class PermissionResult {
		private String[] permissions;
		final int[] grantResults;

		public PermissionResult(String[] permissions, int[] grantResults) {
			this.permissions = permissions;
			this.grantResults = grantResults;
		}
	}
	
	public interface OnRequestPermissionsResultListener {
		public void onRequestPermissionsResult(PseudoAlertDialog dialog, int[] grantResults);
	}
	
	/**
	 * Payload of a code 11 event, passed field by field to OnActivityResultListener.
	 */
	static final class ActivityResult {
		final int requestCode;
		final int resultCode;
		final Intent data;

		public ActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	public interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	/** Toast parameters posted over the bus */
	static final class ToastInfo {
		/**
		 * Icon resource id; 0 is used by the overloads that take no icon.
		 */
		int icon;
		CharSequence text;
		CharSequence buttonText;
		/**
		 * Display duration, already mapped from 0 to 1000 by toToast.
		 */
		int duration;
	}

	/**
	 * Bridges one host activity and its pseudo dialogs: forwards show, cancel and dismiss as bus
	 * traffic and, from onBusMsg, turns dialog events into builder listener calls.
	 */
	public static final class ActivityDialogHost<T extends Activity & AlertDialogSupport> implements MsgBus.MsgBusSubscriber, DialogHost {
		private final T activity;
		private MsgBus msgBus;
		/**
		 * Builders of shown dialogs keyed by serial; filled only in requestShow and emptied by
		 * finishBuilder or activity shutdown.
		 */
		private SparseStateArray<Builder> builders = new SparseStateArray<Builder>();

		public ActivityDialogHost(T activity) {
			this.activity = activity;
			msgBus = MsgBus.Helper.fromContextOrThrow(this.activity, R.id.bus_gui);
			// Subscribing at construction makes the host receive event messages for every dialog
			// it later shows.
			msgBus.subscribe(this);
		}

		@Override
		public final MsgBus getBus() {
			return msgBus;
		}

		@Override
		public final void requestShow(PseudoAlertDialog dialog) {
			((ActivityUi.Host)activity).getController().lock();
			Builder b = dialog.builder;
			Intent intent = b.intent;
			// Registering under the serial lets onBusMsg find this builder, because incoming
			// events carry the serial in arg2.
			builders.put(b.mSerial, b);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}

		@Override
		public final void requestCancel(PseudoAlertDialog dialog) {
			// Only the wish is sent here; the cancel listener and finishBuilder run later in
			// onBusMsg, when an event with code 1 arrives for this serial.
			msgBus.dispatch(this, R.id.msg_wish_alertDialog, 1, dialog.builder.mSerial, null);
		}

		@Override
		public final void requestDismiss(PseudoAlertDialog dialog) {
			msgBus.dispatch(this, R.id.msg_wish_alertDialog, 2, dialog.builder.mSerial, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
			// Only a shutdown of this host's own activity is handled; shutdowns of other
			// activities are ignored.
			if(msg == R.id.msg_event_shutdownActivity) {
				if(obj == activity) {
					// Unsubscribing first stops any further events from reaching this host while
					// its builders are finished.
					msgBus.unsubscribe(this);
					
					// Let's just finish any existing dialog builder.
					// The array keeps two reusable value views, the one not in use is taken.
					SparseStateArray<Builder> array = builders;
					// The two value views are created lazily on first use.
					if(array.values1 == null) {
						array.values1 = new SparseStateArray.Values<>(array);
						array.values2 = new SparseStateArray.Values<>(array);
					}
					SparseStateArray.Values<Builder> values;
					// The view not marked valid is reset and taken, and the other is marked
					// invalid, so the two alternate between shutdowns.
					if(!array.values1.valid) {
						array.values1.reset();
						array.values1.valid = true;
						array.values2.valid = false;
						values = array.values1;
					} else {
						array.values2.reset();
						array.values2.valid = true;
						array.values1.valid = false;
						values = array.values2;
					}
					for(Builder b : values) {
						if(b != null) {
							if(b.dialog != null) {
								// Builders still attached to a dialog get a code 3 wish before
								// they are finished.
								msgBus.dispatch(this, R.id.msg_wish_alertDialog, 3, b.dialog.builder.mSerial, null);
							}
							// finishBuilder unlocks the controller once per builder, matching the
							// one lock each requestShow took for a builder it put into this array.
							finishBuilder(b);
						}
					}
					// Clears whatever remains after the loop's per-builder removals.
					builders.clear();
				}
			} else if(msg == R.id.msg_event_alertDialog_on) {
				// arg2 carries the serial; events for serials this host never registered, or has
				// already finished, are dropped.
				final Builder b = builders.get(arg2);
				if(b != null) {
					switch(arg1) {
						// Toast button clicks return before the main switch, so they never reach
						// finishBuilder and the dialog stays registered.
						case -4: // toast button, must be not dismissed
							if(b.toastListener != null) {
								b.toastListener.onClick(b.dialog, arg1);
							}
							return;
					}
					
					switch(arg1) {
						// Button clicks call their listener and return without finishing the
						// builder; finishing waits for a later code 1 or 2 event.
						case DialogInterface.BUTTON_POSITIVE: {
							if(b.positiveListener != null) {
								b.positiveListener.onClick(b.dialog, arg1);
							}
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							if(b.negativeListener != null) {
								b.negativeListener.onClick(b.dialog, arg1);
							}
							return;
						}
						case DialogInterface.BUTTON_NEUTRAL: {
							if(b.neutralListener != null) {
								b.neutralListener.onClick(b.dialog, arg1);
							}
							return;
						}
						case 9: { // "don't show again" toggled
							if(b.dontShowAgainListener != null) {
								// Identity comparison with Boolean.TRUE, which matches autoboxed
								// true values because autoboxing yields that canonical instance.
								b.dontShowAgainListener.onClick(b.dialog, 0, obj == Boolean.TRUE);
							}
							return;
						}
						case 11: { // activity result
							if(b.activityResultListener != null && obj instanceof ActivityResult) {
								ActivityResult xActivityResult = (ActivityResult)obj;
								OnActivityResultListener listener = b.activityResultListener;
								Utils.notNull(b.dialog);
								listener.onActivityResult(xActivityResult.requestCode, xActivityResult.resultCode, xActivityResult.data);
							}
							return;
						}
						case 13: { // permissions result
							if(b.permissionListener != null && obj instanceof PermissionResult) {
								PermissionResult result = (PermissionResult)obj;
								b.permissionListener.onRequestPermissionsResult(Utils.notNull(b.dialog), result.grantResults);
							}
							return;
						}
						case 15: { // dialog shown
							if(b.showListener != null) {
								b.showListener.onShow(Utils.notNull(b.dialog));
							}
							return;
						}
						case 14: {
							// select all: every item takes the new state
							if(b.multiChoiceListener != null && obj instanceof Boolean) {
								// Item labels are read back from the Builder's intent. With three
								// items and obj true, the listener gets (0, true), (1, true) and
								// (2, true).
								final CharSequence[] items = b.intent.getCharSequenceArrayExtra("EXTRA_ITEMS");
								for(int i = 0; items != null && i < items.length; i++) b.multiChoiceListener.onClick(Utils.notNull(b.dialog), i, (Boolean)obj);
							}
							return;
						}
						
						case 4: { // item clicked
							// A plain or single-choice items listener takes precedence; the
							// multi-choice listener is consulted only when no items listener is
							// set.
							if(b.itemsListener != null) {
								if(obj instanceof Integer) {
									b.itemsListener.onClick(b.dialog, (Integer)obj);
								}
								return;
							} else if(b.multiChoiceListener != null) {
								if(obj instanceof Integer) {
									// sign carries the checked state, MIN_VALUE stands for unchecked item 0
									int _int = (Integer) obj;
									// Example: 3 means item 3 checked, -3 item 3 unchecked, 0 item
									// 0 checked. Item 0 unchecked cannot be sent as -0, so
									// MIN_VALUE stands for it. The explicit check also avoids
									// Math.abs(MIN_VALUE), which stays negative.
									b.multiChoiceListener.onClick(b.dialog, _int == Integer.MIN_VALUE ? 0 : Math.abs(_int), _int >= 0);
								}
							}
							return;
						}
						
						// Break instead of return, so after the cancel listener the builder is
						// finished and the dismiss listener runs as well.
						case 1: { // alert dialog cancelled in activity...
							if(b.cancelListener != null) {
								b.cancelListener.onCancel(b.dialog);
							}
							break;
						}

						// Dismiss has no listener of its own here; finishBuilder below calls the
						// dismiss listener.
						case 2: { // alert dialog dismissed in activity...
							break;
						}

						// Unrecognised event codes are ignored and leave the builder registered.
						default:
							return;
					}

					// Reached only for codes 1 and 2.
					finishBuilder(b);
				}
			}
		}
	
		/**
		 * The dismiss listener runs first so it still receives the dialog. Clearing dialog then
		 * makes isShowing() false. The removals drop the serial's entries from the builder and
		 * weak maps, and the unlock balances the lock from requestShow.
		 */
		private void finishBuilder(Builder b) {
			if(b.dismissListener != null) {
				b.dismissListener.onDismiss(b.dialog);
			}
			if(b.dialog != null) {
				b.dialog = null;
			}
			builders.remove(b.mSerial);
			drawables.remove(b.mSerial);
			views.remove(b.mSerial);
			messages.remove(b.mSerial);
			((ActivityUi.Host)activity).getController().unlock();
		}
	}
	
	private DialogHost host;
	private Context context;
	/**
	 * Shared with the Builder, which holds the listeners, the serial and the intent this dialog is
	 * launched with.
	 */
	final Builder builder;

	/**
	 * Resolves the activity behind the context and fails with a RuntimeException unless it
	 * implements AlertDialogSupport and returns a non-null host.
	 */
	PseudoAlertDialog(Context context, Builder builder) {
		this.context = context;
		this.builder = builder;
		Activity a = Utils.getActivity(this.context);
		DialogHost h = a instanceof AlertDialogSupport ? ((AlertDialogSupport) a).getDialogHost() : null;
		if(h == null) {
			throw new RuntimeException("no AlertDialogSupport in activity=" + a);
		}
		host = h;
	}

	/**
	 * These window-dialog setters leave the pseudo dialog untouched; its content comes only from
	 * the Builder's intent extras and weak maps.
	 */
	public void setTitle(CharSequence title) {
	}

	public void setCustomTitle(View customTitleView) {
	}

	public void setMessage(CharSequence message) {
	}

	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
	}

	public void setView(View view) {
	}

	public void setInverseBackgroundForced(boolean forceInverseBackground) {
	}

	public void setIcon(int resId) {
	}

	public void setIcon(Drawable icon) {
	}

	public void setIconAttribute(int attrId) {
		
	}

	public void setButton(int whichButton, CharSequence text, Message msg) {
	}

	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
	}

	@Deprecated
	public void setButton2(CharSequence text, Message msg) {
		// The numbered setButton variants map onto the button constants, BUTTON_NEGATIVE here, and
		// setButton3 maps onto BUTTON_NEUTRAL.
		setButton(DialogInterface.BUTTON_NEGATIVE, text, msg);
	}

	@Deprecated
	public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
	}

	@Deprecated
	public void setButton3(CharSequence text, Message msg) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text, msg);
	}

	@Deprecated
	public void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
	}

	@Deprecated
	public void setButton(CharSequence text, Message msg) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, msg);
	}

	@Deprecated
	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
	}

	public View getView() {
		// Null when no view was set, when the referent was collected, or after finishBuilder
		// removed the serial.
		final WeakReference<View> weakReference = views.get(builder.mSerial);
		return weakReference != null ? weakReference.get() : null;
	}

	public ListView getListView() {
		// The list lives in the dialog activity, so no ListView is reachable here.
		return null;
	}

	public Button getButton(int whichButton) {
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean isShowing() {
		// True from Builder.create() until finishBuilder clears the field, so a created dialog
		// reports showing even before show() is called.
		return builder.dialog != null;
	}

	@Override
	public void show() {
		// Delegates to the host, which locks the controller and launches the dialog activity.
		host.requestShow(this);
	}

	@Override
	public void cancel() {
		host.requestCancel(this);
	}

	@Override
	public void dismiss() {
		host.requestDismiss(this);
	}

	public PseudoAlertDialogAPI setNeutralButtonEnabled(boolean enabled) {
		final MsgBus msgBus = host.getBus();
		// Code 16 toggles the neutral button and code 10 (in setPositiveButtonEnabled) the
		// positive one; enabled travels boxed as the bus object.
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, 16, builder.mSerial, enabled);
		return this;
	}

	public void requestPermissions(String[] permissions) {
		MsgBus msgBus = host.getBus();
		// Code 12 carries the permissions; the result returns as a code 13 event with a
		// PermissionResult.
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, 12, builder.mSerial, permissions);
	}
	
	@Override
	public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled) {
		final MsgBus msgBus = host.getBus();
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, 10, builder.mSerial, enabled);
		return this;
	}

	@Override
	public PseudoAlertDialogAPI toProgress(int progress, boolean noProgressBar) {
		return toProgress(context.getString(progress), noProgressBar);
	}

	@Override
	public PseudoAlertDialogAPI toProgress(int progress) {
		return toProgress(progress, false);
	}

	@Override
	public PseudoAlertDialogAPI toProgress(String progress) {
		return toProgress(progress, false);
	}

	@Override
	public PseudoAlertDialogAPI toProgress(String progress, boolean noProgressBar) {
		final MsgBus msgBus = host.getBus();
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, noProgressBar ? 7 : 6, builder.mSerial, progress);
		return this;
	}

	@Override
	public PseudoAlertDialogAPI toToast(int message) {
		return toToast(context.getString(message));
	}

	@Override
	public PseudoAlertDialogAPI toToast(int icon, int text, int buttonText, int duration) {
		return toToast(icon, context.getString(text), buttonText != 0 ? context.getString(buttonText) : null, duration);
	}

	@Override
	public PseudoAlertDialogAPI toToast(int message, int button) {
		return toToast(0, context.getString(message), button != 0 ? context.getString(button) : null, -1);
	}

	@Override
	public PseudoAlertDialogAPI toToast(int message, int buttonText, int duration) {
		return toToast(0, context.getString(message), buttonText != 0 ? context.getString(buttonText) : null, duration);
	}

	@Override
	public PseudoAlertDialogAPI toToast(String message) {
		final MsgBus msgBus = host.getBus();
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, 8, builder.mSerial, message);
		return this;
	}

	@Override
	public PseudoAlertDialogAPI toToast(int icon, String text, String buttonText, int duration) {
		final ToastInfo toastInfo = new ToastInfo();
		toastInfo.icon = icon;
		toastInfo.text = text;
		toastInfo.buttonText = buttonText;
		// Same mapping as in the API returned by getPseudoAlertDialog: 0 becomes 1000 and other
		// values pass through.
		toastInfo.duration = duration == 0 ? 1000 : duration;

		final MsgBus msgBus = host.getBus();
		msgBus.dispatch(this, R.id.msg_wish_alertDialog, 8, builder.mSerial, toastInfo);

		return this;
	}

	/**
	 * Accumulates the dialog description in an Intent aimed at AlertDialogActivity and keeps the
	 * listeners that ActivityDialogHost calls when events for this serial arrive.
	 */
	public static class Builder implements BuilderAPI {
		private Activity activity;
		Intent intent;
		/**
		 * Assigned once in the constructor and used as the key in every static map and in all bus
		 * messages for this dialog.
		 */
		public int mSerial;
		/**
		 * Set by create() and cleared by finishBuilder; non-null means the dialog counts as
		 * showing.
		 */
		PseudoAlertDialog dialog;
		// listeners
		OnClickListener negativeListener;
		OnClickListener neutralListener;
		OnClickListener positiveListener;
		OnClickListener itemsListener;
		private AdapterView.OnItemSelectedListener itemSelectedListener;
		OnClickListener toastListener;
		DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
		DialogInterface.OnDismissListener dismissListener;
		OnCancelListener cancelListener;
		OnMultiChoiceClickListener dontShowAgainListener;
		OnActivityResultListener activityResultListener;
		OnRequestPermissionsResultListener permissionListener;
		DialogInterface.OnShowListener showListener;

		public <T extends Activity & AlertDialogSupport> Builder(T activity) {
			this(activity, null);
		}

		/**
		 * Takes either a typed host activity or an unchecked one (BuilderFactory passes null plus
		 * the activity). When both are given, activity wins and checkedActivity is not consulted.
		 * An unchecked activity without AlertDialogSupport is rejected.
		 */
		public <T extends Activity & AlertDialogSupport> Builder(T activity, Activity checkedActivity) {
			if(activity == null && checkedActivity == null) {
				throw new IllegalArgumentException();
			}

			if(activity == null) {
				if(!(checkedActivity instanceof AlertDialogSupport)) {
					throw new IllegalArgumentException("checkedActivity=" + checkedActivity);
				}
				activity = (T) checkedActivity;
			}
			
			this.activity = activity;
			intent = new Intent();
			// The explicit component in the host's own package makes the intent start
			// AlertDialogActivity directly.
			intent.setComponent(new ComponentName(activity.getPackageName(), AlertDialogActivity.class.getName()));
			IntentUtils.prepareIntent(activity, intent);
			// The serial is fixed at construction rather than at show, so the weak-map setters
			// below can key their entries before the dialog exists.
			mSerial = nextSerial++;
			// The dialog activity receives the serial through this extra.
			intent.putExtra("EXTRA_SERIAL", mSerial);
		}
		
		@Override
		public Context getContext() {
			return activity;
		}
		
		@Override
		public Builder setTitle(int titleId) {
			intent.putExtra("EXTRA_TITLE", activity.getText(titleId));
			return this;
		}

		@Override
		public Builder setTitle(CharSequence title) {
			intent.putExtra("EXTRA_TITLE", title);
			return this;
		}

		public Builder setCustomTitle(View customTitleView) {
			// Custom title views are not supported by this builder and always raise
			// AssertionError.
			throw new AssertionError();
		}

		@Override
		public Builder setMessage(int messageId) {
			intent.putExtra("EXTRA_MESSAGE", activity.getText(messageId));
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message) {
			intent.putExtra("EXTRA_MESSAGE", message);
			// A Spanned message also goes into the weak map, alongside the extra.
			if(message instanceof Spanned) {
				messages.put(mSerial, new WeakReference<Spanned>((Spanned) message));
			}
			return this;
		}

		public Builder setCustomNoPadding(boolean customNoPadding) {
			intent.putExtra("EXTRA_CUSTOM_NO_PADDING", customNoPadding);
			return this;
		}

		@Override
		public Builder setIcon(int iconId) {
			intent.putExtra("EXTRA_ICON", iconId);
			return this;
		}

		@Override
		public Builder setIcon(Drawable icon) {
			drawables.put(mSerial, new WeakReference<Drawable>(icon));
			// The flag tells the dialog side to fetch the icon from the weak map by serial instead
			// of a resource id.
			intent.putExtra("EXTRA_HAS_WEAK_MAP_ICON", true);
			return this;
		}

		@Override
		public Builder setIconAttribute(int attrId) {
			TypedValue tv = new TypedValue();
			// The theme attribute is resolved to a resource id, following references because
			// resolveRefs is true, and stored as an ordinary icon extra.
			activity.getTheme().resolveAttribute(attrId, tv, true);
			intent.putExtra("EXTRA_ICON", tv.resourceId);
			return this;
		}

		@Override
		public Builder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			this.itemsListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
			// Choice mode tells the dialog activity which list behaviour to use; setItems leaves
			// it unset.
			intent.putExtra("EXTRA_CHOICE_MODE", AbsListView.CHOICE_MODE_SINGLE);
			return this;
		}

		@Override
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			this.itemsListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
			intent.putExtra("EXTRA_CHOICE_MODE", AbsListView.CHOICE_MODE_SINGLE);
			return this;
		}

		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			multiChoiceListener = listener;
			// Initial checked states travel as a boolean array parallel to EXTRA_ITEMS.
			intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
			intent.putExtra("EXTRA_CHOICE_MODE", AbsListView.CHOICE_MODE_MULTIPLE);
			return this;
		}

		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			multiChoiceListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
			intent.putExtra("EXTRA_CHOICE_MODE", AbsListView.CHOICE_MODE_MULTIPLE);
			return this;
		}

		@Override
		public Builder setItems(int itemsId, OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			itemsListener = listener;
			return this;
		}

		@Override
		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			itemsListener = listener;
			return this;
		}

		@Override
		public Builder setView(int layoutId) {
			intent.putExtra("EXTRA_VIEW", layoutId);
			return this;
		}

		@Override
		public Builder setView(View view) {
			// A non-null view is stored weakly and flagged; null removes any stored view for this
			// serial.
			if(view != null) {
				views.put(mSerial, new WeakReference<View>(view));
				intent.putExtra("EXTRA_HAS_WEAK_MAP_VIEW", true);
			} else {
				views.remove(mSerial);
			}
			return this;
		}

		@Override
		public Builder setOnCancelListener(OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		@Override
		public Builder setOnDismissListener(OnDismissListener listener) {
			dismissListener = listener;
			return this;
		}

		@Override
		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			itemSelectedListener = listener;
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence positiveButtonText, OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", positiveButtonText);
			positiveListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence negativeButtonText, OnClickListener listener) {
			intent.putExtra("EXTRA_NEGATIVE_BUTTON", negativeButtonText);
			negativeListener = listener;
			return this;
		}

		@Override
		public Builder setNeutralButton(CharSequence neutralButtonText, OnClickListener listener) {
			intent.putExtra("EXTRA_NEUTRAL_BUTTON", neutralButtonText);
			neutralListener = listener;
			return this;
		}

		@Override
		public Builder setPositiveButton(int positiveButtonTextId, OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", activity.getText(positiveButtonTextId));
			positiveListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(int negativeButtonTextId, OnClickListener listener) {
			intent.putExtra("EXTRA_NEGATIVE_BUTTON", activity.getText(negativeButtonTextId));
			negativeListener = listener;
			return this;
		}

		@Override
		public Builder setNeutralButton(int neutralButtonTextId, OnClickListener listener) {
			intent.putExtra("EXTRA_NEUTRAL_BUTTON", activity.getText(neutralButtonTextId));
			neutralListener = listener;
			return this;
		}

		@Override
		public Builder setCancelable(boolean cancelable) {
			intent.putExtra("EXTRA_CANCELABLE", cancelable);
			return this;
		}

		@Override
		public Builder setPreferVerticalButtons(boolean preferVerticalButtons) {
			intent.putExtra("EXTRA_PREFER_VERTICAL_BUTTONS", preferVerticalButtons);
			return this;
		}

		public Builder setPreferGravity(int gravity) {
			intent.putExtra("EXTRA_PREFER_GRAVITY", gravity);
			return this;
		}

		public Builder setOnActivityRequestPermissionResultListener(OnRequestPermissionsResultListener listener) {
			permissionListener = listener;
			return this;
		}

		public Builder setOnActivityResultListener(OnActivityResultListener listener) {
			activityResultListener = listener;
			return this;
		}

		public Builder setOnShowListener(DialogInterface.OnShowListener listener) {
			showListener = listener;
			return this;
		}

		@Override
		public PseudoAlertDialog create() {
			// Each call builds a new PseudoAlertDialog and replaces the builder's dialog reference
			// with it.
			return (dialog = new PseudoAlertDialog(activity, this));
		}

		@Override
		public PseudoAlertDialog show() {
			// create() followed by show(), which hands the dialog to the host activity's
			// DialogHost.
			PseudoAlertDialog alertDialog = create();
			alertDialog.show();
			return alertDialog;
		}

		@Override
		public Builder setToastButton(int iconId, int textId, OnClickListener listener) {
			intent.putExtra("EXTRA_TOAST_BUTTON_ICON", iconId);
			intent.putExtra("EXTRA_TOAST_BUTTON_TEXT", activity.getText(textId));
			toastListener = listener;
			return this;
		}

		@Override
		public Builder setDismissOnNeutral(boolean dismiss) {
			intent.putExtra("EXTRA_DISMISS_ON_NEUTRAL", dismiss);
			return this;
		}

		@Override
		public Builder setDismissOnNegative(boolean dismiss) {
			intent.putExtra("EXTRA_DISMISS_ON_NEGATIVE", dismiss);
			return this;
		}

		@Override
		public Builder setDismissOnPositive(boolean dismiss) {
			intent.putExtra("EXTRA_DISMISS_ON_POSITIVE", dismiss);
			return this;
		}

		@Override
		public Builder setDontShowAgain(int messageId, OnMultiChoiceClickListener listener) {
			// The checkbox label is resolved now; toggles come back as code 9 events with a
			// Boolean.
			intent.putExtra("EXTRA_DONT_SHOW_AGAIN", activity.getText(messageId));
			dontShowAgainListener = listener;
			return this;
		}

		@Override
		public Builder setDontShowAgain(CharSequence message, OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_DONT_SHOW_AGAIN", message);
			dontShowAgainListener = listener;
			return this;
		}
	}

	public static class BuilderFactory implements PseudoAlertDialogAPI.BuilderFactory {
		/**
		 * Returns a Builder when the activity implements AlertDialogSupport, otherwise null, so
		 * callers must check the result.
		 */
		@Override
		public Builder newBuilder(Activity activity) {
			// null for hosts without AlertDialogSupport
			return isCompatibleHost(activity) ? new Builder(null, activity) : null;
		}
	}
}
